package cn.cydevex.zufang.controller;

import com.baidu.mapapi.GeoPoint;

//保存发布房屋时输入名称对应的坐标
public interface ICoordinateManager {
	/**
	 * The queryId passed to onQuerySucc is the value returned by the query call that produced the
	 * result.
	 */
	public static interface Listener {
		public void onQuerySucc(int queryId, String names[]);
	}
	
	public void addCoordinate(String name, GeoPoint point);
	
	//查询相似地址或位置
	public int querySimilarDistrictOrLocation(String name);
	public int querySimilarDistrict(String name);
	public int queryNearby();
	
	public void registerListener(Listener l);
	public void unregisterListener(Listener l);
}
