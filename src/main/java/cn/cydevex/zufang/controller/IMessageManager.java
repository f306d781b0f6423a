/*
 * Keeps the message groups, reached by index or by uid, with a total unread count and listeners
 * for group and unread changes.
 */
package cn.cydevex.zufang.controller;

public interface IMessageManager {
	public static interface Listener{
		//消息列表有变化，包含多种情况，如创建等
		public void messageGroupsUpdate();	
		// 新消息数目变化，仅指新消息
		public void unreadMessageUpdate();	
	}
	
	public void registerListener(Listener l);
	public void unregisterListener(Listener l);	
	
	public int getUnreadMessageCount();
	public int getMessageGroupsCount();
	public IMessageGroup getMessageGroup(int index);
	public IMessageGroup getMessageGroupByUID(long uid, String name);
	public void deleteMessageGroupByUID(long uid);
}
