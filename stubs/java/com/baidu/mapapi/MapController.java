// Stand-in for the Baidu map SDK's map controller: moves the centre and the zoom of a MapView.
package com.baidu.mapapi;

public class MapController {
	private final MapView m_view;

	MapController(MapView view) {
		m_view = view;
	}

	public void setCenter(GeoPoint point) {
		m_view.m_center = point;
		m_view.invalidate();
	}

	public int setZoom(int zoom) {
		m_view.m_zoom = zoom;
		m_view.invalidate();
		return zoom;
	}
}
