/*
 * Each query call takes the next id from a counter and returns that id at once. It posts the
 * current city and either a search key or the nearby point to the district service. When a status
 * 200 answer arrives, parseDistricts stores every returned district under its lower-cased name. It
 * then passes the names to a snapshot of the listeners, so callers match answers to calls by id.
 * getCoordinate and addCoordinate work on the same lower-cased map.
 */
package cn.cydevex.zufang.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.zufang.controller.ICoordinateManager;

import com.baidu.mapapi.GeoPoint;

/**
 * Knows the point of each district or location name, in any case; names found by a query are added with their
 * points, and listeners get them with the id that the query call returned.
 */
public class CoordinateManager implements ICoordinateManager {
	private static final String URL_QUERY_DISTRICT = "http://wap.rental.example:8080/query_district.php";

	private HashMap<String, Coordinate> m_coordinates = new HashMap<String, Coordinate>();
	private HashSet<Listener> m_listeners = new HashSet<Listener>();
	private int m_last_query_id;

	public Coordinate getCoordinate(String name) {
		return m_coordinates.get(name.toLowerCase());
	}

	@Override
	public void addCoordinate(String name, GeoPoint point) {
		m_coordinates.put(name.toLowerCase(), new Coordinate(point));
	}

	@Override
	public int querySimilarDistrictOrLocation(String name) {
		return query("key", name, true);
	}

	@Override
	public int querySimilarDistrict(String name) {
		return query("key", name, false);
	}

	@Override
	public int queryNearby() {
		return query(null, null, false);
	}

	private int query(String key, String name, boolean with_location) {
		// Pre-increment makes the first id 1, so 0 is never returned; the callback below captures
		// this id as a final local.
		final int id = ++m_last_query_id;
		Nearby nearby = ZufangApplication.instance().getNearby();
		JSONObject post_args = new JSONObject();
		try {
			post_args.put("city", nearby.getCity());
			// A null key is the nearby query: it sends lng and lat only when the nearby coordinate
			// is known, and otherwise only the city.
			if (key != null) {
				post_args.put(key, name);
				if (with_location)
					post_args.put("loc", true);
			} else if (nearby.getCoordinate() != null) {
				post_args.put("lng", nearby.getCoordinate().lng());
				post_args.put("lat", nearby.getCoordinate().lat());
			}
		} catch (JSONException e) {
		}
		PostTask task = new PostTask(URL_QUERY_DISTRICT, ZufangApplication.instance().getHttpEngine(),
				true, post_args, new HttpTask.Listener() {
					@Override
					public void onTaskFinish(HttpTask task) {
						if (200 == task.m_result._status)
							parseDistricts(id, task.m_result._obj.optJSONArray("districts"));
					}
				});
		task.execute();
		return id;
	}

	private void parseDistricts(int id, JSONArray districts) {
		// A missing districts array gives zero names, so listeners are still told that the query
		// finished, with an empty array.
		int count = districts == null ? 0 : districts.length();
		String[] names = new String[count];
		for (int i = 0; i < count; ++i) {
			JSONObject d = districts.optJSONObject(i);
			names[i] = d.optString("name");
			m_coordinates.put(names[i].toLowerCase(), new Coordinate(d.optDouble("lng"), d.optDouble("lat")));
		}
		// Iterates over a copy so a listener may register or unregister during the callback
		// without a ConcurrentModificationException.
		for (Listener listener : new HashSet<Listener>(m_listeners))
			listener.onQuerySucc(id, names);
	}

	@Override
	public void registerListener(Listener listener) {
		m_listeners.add(listener);
	}

	@Override
	public void unregisterListener(Listener listener) {
		m_listeners.remove(listener);
	}
}
