/*
 * A conversation with one uid and name. It holds indexed messages and an unread count, supports
 * sending and resending, and has listeners for message, unread and per-message status changes.
 */
package cn.cydevex.zufang.controller;

public interface IMessageGroup {
	public static interface Listener{
		public void onMessagesUpdate();
		public void onUnreadMessageUpdate();
		public void onMessageStatusUpdate(int msgIndex);
	}
	
	public void registerListener(Listener l);
	public void unregisterListener(Listener l);
	
	public long uid();
	public String name();
	public int getMessageCount();
	public IMessage getMessage(int index);
	public int getUnreadMessageCount();
	public void setMessagesRead();
	public void reSendMessage(int index);
	public IMessage lastMessage();
	
	public void sendMessage(String text);
}
