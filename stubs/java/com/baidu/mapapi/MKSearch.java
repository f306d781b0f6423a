// Stand-in for the Baidu map SDK's search: reverseGeocode asks the map web service
// (http://api.map.baidu.com/geocoder, served here by the stand-in in stubs/server) and answers on
// the main thread with MKAddrInfo, or with a non-zero error code when that fails.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers only reverse geocoding, where the Baidu MKSearch also searches places and routes;
 * reverseGeocode always returns 0, and every failure reaches the listener as error 2.
 */
public class MKSearch {
	public static final String GEOCODER_URL = "http://api.map.baidu.com/geocoder?output=json&location=";
	private static final int ERROR_NETWORK = 2;

	private MKSearchListener m_listener;
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager mgr, MKSearchListener listener) {
		m_listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MKAddrInfo info = null;
				try {
					info = query(point);
				} catch (Exception e) {
				}
				final MKAddrInfo result = info;
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_listener != null)
							m_listener.onGetAddrResult(result, result == null ? ERROR_NETWORK : 0);
					}
				});
			}
		}).start();
		return 0;
	}

	private static MKAddrInfo query(GeoPoint p) throws Exception {
		URL url = new URL(GEOCODER_URL + p.getLatitudeE6() / 1e6 + "," + p.getLongitudeE6() / 1e6);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			os.write(buf, 0, n);
		is.close();
		JSONObject obj = new JSONObject(os.toString("UTF-8"));
		if (obj.optInt("status", -1) != 0)
			return null;
		JSONObject c = obj.getJSONObject("result").getJSONObject("addressComponent");
		MKAddrInfo info = new MKAddrInfo();
		info.addressComponents = new MKGeocoderAddressComponent();
		info.addressComponents.city = c.optString("city", null);
		info.addressComponents.district = c.optString("district", null);
		info.addressComponents.street = c.optString("street", null);
		info.addressComponents.streetNumber = c.optString("street_number", null);
		info.strBusiness = obj.getJSONObject("result").optString("business", null);
		return info;
	}
}
