// Stand-in for the Baidu map SDK's "my location" overlay: marks the device's last known location.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/**
 * Compass calls do nothing here, unlike the Baidu overlay, and the mark is a blue circle at the
 * last known fix.
 */
public class MyLocationOverlay extends Overlay {
	private final MKLocationManager m_location_mgr;
	private final Paint m_paint = new Paint();
	private boolean m_enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		m_location_mgr = new MKLocationManager(context.getApplicationContext());
		m_paint.setColor(Color.BLUE);
	}

	public boolean enableMyLocation() {
		m_enabled = true;
		return true;
	}

	public void disableMyLocation() {
		m_enabled = false;
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location l = m_enabled ? m_location_mgr.lastKnownLocation() : null;
		if (l != null) {
			GeoPoint p = new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6));
			Point r = mapView.getProjection().toPixels(p, null);
			canvas.drawCircle(r.x, r.y, 8, m_paint);
		}
	}
}
