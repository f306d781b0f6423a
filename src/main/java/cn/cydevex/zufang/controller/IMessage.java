/*
 * One chat message with its time text, body, direction and status.
 */
package cn.cydevex.zufang.controller;

public interface IMessage {
	public static final int STATUS_ME_MSG_BEGIN = 0; //所有我发送的消息状态大于此值
	/**
	 * Received messages use negative statuses: -1 is unread and -2 is read.
	 */
	public static final int STATUS_UNREAD = -1;	
	public static final int STATUS_READ = -2;	
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SEND_FAIL = 2;
	public static final int STATUS_SEND_SUCC = 3;
	
	public String timeStr();
	public String text();
	public boolean isMe();
	public int status();
}
