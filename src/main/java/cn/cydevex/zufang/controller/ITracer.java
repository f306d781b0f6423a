/*
 * Traces around a set coordinate between startTrace and stopTrace and reports new-house count
 * changes to one listener. The app passes its activity state in through setActivityState.
 */
package cn.cydevex.zufang.controller;

import com.baidu.mapapi.GeoPoint;

public interface ITracer {
	public static interface Listener{
		public void onNewHouseCountUpdate();
	}
	
	public void setActivityState(boolean isActive);
	public void setListener(Listener l);
	public void setCoordinate(GeoPoint coor);
	public GeoPoint getCoordinate();
	public void startTrace();
	public void stopTrace();
	public boolean isTracing();
	//trace停止后才能得到房屋列表
	public int getNewHouseCount();
	public IHouseQuerier getHouseQuerier();
}
