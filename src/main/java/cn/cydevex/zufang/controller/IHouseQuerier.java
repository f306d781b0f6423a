/*
 * A house collection with query, queryMore and clear, an editable filter, and an ORDER_BY code for
 * setOrderBy.
 */
package cn.cydevex.zufang.controller;

public interface IHouseQuerier extends IHouseCollection {
	public static final int ORDER_BY_TIME = 0;
	public static final int ORDER_BY_DISTANCE = 1;
	public static final int ORDER_BY_PRICE = 2;
	
	public static interface Listener{
		/**
		 * isQueryMore tells listeners whether the query that finished was the first one or a
		 * follow-up.
		 */
		public void onQueryFinish(boolean isQueryMore, boolean succ);
		public void onHouseListUpdate();
	}
	public void query();
	public void clear();
	public boolean hasMore();
	public void queryMore();
	
	public void registerListener(Listener l);
	public void unregisterListener(Listener l);	

	public IHouseFilter getFilter();
	
	public void setOrderBy(int type);
	public int getOrderBy();
}
