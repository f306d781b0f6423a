// Stand-in for the Baidu map SDK's map view (a renderer): draws a plain background and its
// overlays over a flat projection.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints one flat colour and the overlays, where the Baidu MapView shows map tiles;
 * setBuiltInZoomControls does nothing here.
 */
public class MapView extends View {
	GeoPoint m_center = new GeoPoint(0, 0);
	int m_zoom = 12;
	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private final MapController m_controller = new MapController(this);
	private final Projection m_projection = new Projection(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return m_controller;
	}

	public List<Overlay> getOverlays() {
		return m_overlays;
	}

	public Projection getProjection() {
		return m_projection;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xe8, 0xe4, 0xd8));
		for (Overlay overlay : m_overlays)
			overlay.draw(canvas, this, false);
	}
}
