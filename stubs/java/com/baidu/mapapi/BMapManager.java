// Stand-in for the Baidu map SDK's manager: holds the device location manager stand-in.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	final Context m_context;
	private MKLocationManager m_location_mgr;

	public BMapManager(Context context) {
		m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Key and listener are ignored, unlike the Baidu SDK, which checks the key.
	 */
	public boolean init(String key, MKGeneralListener listener) {
		m_location_mgr = new MKLocationManager(m_context);
		return true;
	}

	public MKLocationManager getLocationManager() {
		return m_location_mgr;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
		m_location_mgr = null;
	}
}
