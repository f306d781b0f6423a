// Stand-in for the Baidu map SDK's GeoPoint: a point in degrees times one million.
package com.baidu.mapapi;

public class GeoPoint {
	private final int m_lat_e6, m_lng_e6;

	public GeoPoint(int lat_e6, int lng_e6) {
		m_lat_e6 = lat_e6;
		m_lng_e6 = lng_e6;
	}

	public int getLatitudeE6() {
		return m_lat_e6;
	}

	public int getLongitudeE6() {
		return m_lng_e6;
	}
}
