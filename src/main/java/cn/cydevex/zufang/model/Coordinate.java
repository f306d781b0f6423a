/*
 * Swaps GeoPoint's argument order, since GeoPoint takes latitude first, and stores micro-degrees.
 * Degrees are multiplied by 1e6 and rounded, so lng 116.3 is kept as 116300000 and read back as
 * 116.3.
 */
package cn.cydevex.zufang.model;

import com.baidu.mapapi.GeoPoint;

/**
 * A GeoPoint built and read in (longitude, latitude) order.
 */
public class Coordinate extends GeoPoint {
	public Coordinate(double lng, double lat) {
		super((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}

	public Coordinate(int lng_e6, int lat_e6) {
		super(lat_e6, lng_e6);
	}

	public Coordinate(GeoPoint point) {
		super(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public double lng() {
		return getLongitudeE6() / 1e6;
	}

	public double lat() {
		return getLatitudeE6() / 1e6;
	}
}
