/*
 * Central access point that hands out the app's feature managers and also covers network checks,
 * the cache path, sharing and map setup.
 */
package cn.cydevex.zufang.controller;

import com.baidu.mapapi.BMapManager;

public interface IController {
	/**
	 * Three share kinds numbered 0 to 2, of the kind wxShare takes as its int type.
	 */
	public static final int WX_SHARE_APP = 0;
	public static final int WX_SHARE_HOUSE = 1;
	public static final int WX_SHARE_PUBLISH = 2;
	
	public boolean isFirstLaunch();
	
	public ICoordinateManager getICoordinateManager();
	public IUser getIUser();
	public IHousePublisher getIHousePublisher();
	public ITracer getITracer();
	public INearby getINearby();
	public ISearch getISearch();
	public IPictureManager getIPictureManager();
	
	public boolean checkNetwork(boolean showTip);
	
	/**
	 * 获得缓存路径
	 */
	public String getCachePath();
	public void wxShare(String address, int type);
	public void sinaShare(String address);
	public boolean isWXAppInstalled();

	public BMapManager getBMapManager();
	
	public void close();
}
