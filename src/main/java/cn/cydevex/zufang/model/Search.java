/*
 * Keeps the search keyword history and a house querier for searches, and saves both to the app's
 * shared preferences. The constructor builds the querier with a filter listener, so every filter
 * update is written back, then restores the filter and the history. Restoring the history also
 * hands each stored coordinate to the app's coordinate manager. That way setKeyword can look the
 * coordinate up when it gives the querier a keyword and its coordinate. setKeyword then moves the
 * keyword to the front of the history and saves the list with its coordinates.
 */
package cn.cydevex.zufang.model;

import android.content.SharedPreferences;

import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.controller.ISearch;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search implements ISearch {

	private static final int MAX_HISTORY_NUM = 10;
	/**
	 * Newest entry first, with no duplicates and at most MAX_HISTORY_NUM entries.
	 */
	private LinkedList<String> m_history = new LinkedList<String>();
	
	private HouseQuerier m_house_querier; 
	
	/**
	 * The field initializer runs before the constructor body, so this listener already exists when
	 * it is passed to the HouseQuerier.
	 */
	private HouseQuerier.FilterListener m_filter_listener = new HouseQuerier.FilterListener() {
		@Override
		public void onUpdate() {
			saveFilter();
		}
	};
	
	public Search() {
		m_house_querier = new HouseQuerier(m_filter_listener);
		loadFilter();
		loadHistory();
	}

	@Override
	public String[] getHistory() {
		return m_history.toArray(new String[m_history.size()]);
	}

	@Override
	public void setKeyword(String keyword) {
		// save to history;
		String s = keyword.trim().toLowerCase();
		// The keyword is trimmed and lowercased first, so " Foo " and "foo" share one history
		// entry and one coordinate lookup.
		CoordinateManager coordinate_mgr = ZufangApplication.instance().getCoordinateManager(); 
		m_house_querier.setKeyword(s);
		m_house_querier.setCoordinate(coordinate_mgr.getCoordinate(s));
		
		// Example: with history [a,b,c] and keyword b, b is removed and re-added to give [b,a,c].
		// With keyword a, nothing changes and nothing is saved. An 11th entry drops the oldest.
		if (m_history.isEmpty() || !m_history.getFirst().equals(s)) {
			m_history.remove(s);
			m_history.addFirst(s); // the most recent history at first
			if (m_history.size() > MAX_HISTORY_NUM) {
				m_history.removeLast();
			}
			saveHistory();
		}
	}

	@Override
	public IHouseQuerier getHouseQuerier() {
		return m_house_querier;
	}

	private static final String SAVE_KEY_HISTORY = "search_history";
	private static final String SAVE_KEY_FILTER = "search_filter";
	/**
	 * With no saved string, the querier keeps its default filter.
	 */
	private void loadFilter() {
		String filter_str = ZufangApplication.instance().getPreferences()
			.getString(SAVE_KEY_FILTER, null);
		if (filter_str != null)
			m_house_querier.getFilter().loadFromStr(filter_str);
	}
	
	private void saveFilter() {
		String filter_str = m_house_querier.getFilter().saveToStr();
		if (filter_str != null) {
			SharedPreferences.Editor editor = ZufangApplication.instance().getPreferences().edit();
			editor.putString(SAVE_KEY_FILTER, filter_str);
			editor.commit();
		}
	}
	
	private void loadHistory() {
		String history_str = ZufangApplication.instance().getPreferences()
								.getString(SAVE_KEY_HISTORY, null);
		if (history_str != null) {
			try {
				JSONArray array = new JSONArray(history_str);
				CoordinateManager coordinate_mgr = 
						ZufangApplication.instance().getCoordinateManager();
				// Reads at most MAX_HISTORY_NUM entries. A JSONException stops reading at the bad
				// entry, and keys already added stay in the history.
				for (int i = 0; i < array.length() && i < MAX_HISTORY_NUM; ++i) {
					JSONObject obj = array.getJSONObject(i);
					String key = obj.getString("key");
					m_history.add(key);
					// load corresponding coordinate
					if (obj.has("lng")) {
						Coordinate coordinate = new Coordinate(
							obj.getDouble("lng"), obj.getDouble("lat"));
						coordinate_mgr.addCoordinate(key, coordinate);
					}
				}
				
				
			} catch (JSONException e) {
				LogEx.w(e.toString());
			}
		}
	}
	
	/**
	 * Each entry is stored as an object with "key", plus "lng"/"lat" when the coordinate manager
	 * knows a coordinate for it. After a JSONException, the partly built array is still saved.
	 */
	private void saveHistory() {
		JSONArray array = new JSONArray();
		
		try {
			CoordinateManager coordinate_mgr = 
					ZufangApplication.instance().getCoordinateManager();
			for (int i = 0; i < m_history.size(); ++i) {
				JSONObject obj = new JSONObject();
				String key = m_history.get(i);
				obj.put("key", key);
				
				// save corresponding coordinate also
				Coordinate coordinate = coordinate_mgr.getCoordinate(key);
				if (coordinate != null) {
					obj.put("lng", coordinate.lng());
					obj.put("lat", coordinate.lat());
				}
				
				array.put(obj);
			}
		} catch (JSONException e) {
		}
		SharedPreferences.Editor editor = ZufangApplication.instance().getPreferences().edit();
		editor.putString(SAVE_KEY_HISTORY, array.toString());
		editor.commit();
	}
}
