/*
 * A house collection that tells each registered listener about updates, passing an int type.
 */
package cn.cydevex.zufang.controller;

public interface IHouseList extends IHouseCollection {
	public static final int LIST_FAVORITE = 1;
	public static final int LIST_CONTACT = 2;
	public static final int LIST_PUBLISH = 3;
	
	public static interface Listener{
		public void onListUpdate(int type);
	}
	
	public void registerListener(Listener l);
	public void unregisterListener(Listener l);
}
