// Stand-in for the Baidu map SDK's projection: flat, around the map's centre at its zoom
// (256 pixels a tile, 2^zoom tiles around the world).
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView m_view;

	Projection(MapView view) {
		m_view = view;
	}

	private double pixelsPerE6() {
		return 256.0 * (1 << m_view.m_zoom) / 360e6;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null)
			out = new Point();
		double k = pixelsPerE6();
		out.x = (int) (m_view.getWidth() / 2 + (point.getLongitudeE6() - m_view.m_center.getLongitudeE6()) * k);
		out.y = (int) (m_view.getHeight() / 2 - (point.getLatitudeE6() - m_view.m_center.getLatitudeE6()) * k);
		return out;
	}
}
