// Stand-in for the Baidu map SDK's location service (a device): asks Android's LocationManager
// for the last known location and hands it, or null, to the listener on the main thread.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

public class MKLocationManager {
	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final HashSet<LocationListener> m_listeners = new HashSet<LocationListener>();

	MKLocationManager(Context context) {
		m_context = context;
	}

	public void setNotifyInternal(int max_sec, int min_sec) {
	}

	public void requestLocationUpdates(final LocationListener listener) {
		m_listeners.add(listener);
		// Posts a single callback; the SDK keeps sending updates until removeUpdates.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_listeners.contains(listener))
					listener.onLocationChanged(lastKnownLocation());
			}
		});
	}

	public void removeUpdates(LocationListener listener) {
		m_listeners.remove(listener);
	}

	Location lastKnownLocation() {
		LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}
}
