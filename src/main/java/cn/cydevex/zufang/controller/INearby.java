/*
 * Runs locate and exposes the resulting address, city and point, plus a house querier. One
 * listener gets the updates.
 */
package cn.cydevex.zufang.controller;

import com.baidu.mapapi.GeoPoint;

public interface INearby {
	public static interface Listener{
		public void onAddressUpdate();
		public void onLocateFinish(boolean success);
	}
	
	public void setListener(Listener lsnr);
	public void locate();
	public String getAddress();
	public String getCity();
	public GeoPoint getGeoPoint();
	public IHouseQuerier getHouseQuerier();
}
