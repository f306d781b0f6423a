/*
 * Gets one device position per locate call, turns it into a city and a street-level address, and
 * passes the coordinate to the house querier it owns. Each fix starts the map SDK's reverse
 * geocode, plus an HTTP geocode request while no address is known, and both feed handleAddress.
 * The city and the querier's filter persist in shared preferences and are loaded at construction,
 * so a cached city lets success be reported before any lookup returns. A single listener receives
 * locate-finished and address-updated events.
 */
package cn.cydevex.zufang.model;

import android.content.SharedPreferences;
import android.location.Location;

import cn.cydevex.netlib.GetTask;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.controller.INearby;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Nearby implements INearby {
	private static final String SAVE_KEY_CITY = "nearby_city";
	private static final String SAVE_KEY_FILTER = "nearby_filter";
	
	private static final String DEFAULT_ADDR = "附近";

	private Coordinate m_coordinate;

	private String m_city;
	private String m_addr;

	private Listener m_listener;
	private MKSearch m_mk_search;

	/**
	 * If init throws, the failure is only logged and the object is still built, with preferences
	 * loaded afterwards.
	 */
	public Nearby() {
		BMapManager bmap_mgr = ZufangApplication.instance().getBMapManager();
		m_mk_search = new MKSearch();
		try {
			m_mk_search.init(bmap_mgr, new MKSearchListener() {

				@Override
				public void onGetWalkingRouteResult(MKWalkingRouteResult result,
						int error) {
				}

				@Override
				public void onGetTransitRouteResult(MKTransitRouteResult result,
						int error) {
				}

				@Override
				public void onGetSuggestionResult(MKSuggestionResult result,
						int error) {
				}

				@Override
				public void onGetPoiResult(MKPoiResult result, int type,
						int error) {
				}

				@Override
				public void onGetDrivingRouteResult(
						MKDrivingRouteResult result, int error) {
				}

				@Override
				public void onGetBusDetailResult(MKBusLineResult result,
						int error) {
				}

				@Override
				public void onGetAddrResult(MKAddrInfo addr, int error) {
					LogEx.v("error: " + error);
					// A failed reverse geocode reports failure only when no city is known at all;
					// with a cached or HTTP-found city, the earlier success stands.
					if (error != 0 || addr == null || addr.addressComponents == null) {
						if (m_city == null) {
							notifyLocationFinish(false);
						}
					}
					else {
						MKGeocoderAddressComponent c = addr.addressComponents;
						handleAddress(c.city, c.district, c.street, c.streetNumber);
					}
				}
			});
		} catch (Exception e) {
			LogEx.e(e.toString());
		}

		loadData();
	}

	private LocationListener m_location_listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location l) {
			BMapManager bmap_mgr = ZufangApplication.instance().getBMapManager();
			// Unregistering on the first callback means each locate call produces a single fix.
			bmap_mgr.getLocationManager().removeUpdates(m_location_listener);
			if (l == null) {
				notifyLocationFinish(false);
			} else {
				m_coordinate = new Coordinate(l.getLongitude(), l.getLatitude());
				m_querier.setCoordinate(m_coordinate);
				LogEx.v("lng_e6: " + m_coordinate.getLongitudeE6()
						+ ", lat_e6: " + m_coordinate.getLatitudeE6());
				
				m_mk_search.reverseGeocode(m_coordinate);
				
				// A city loaded from preferences lets callers proceed at once. If a later lookup
				// finds a different city, handleAddress reports success again.
				if (m_city != null) {
					notifyLocationFinish(true);
				}
				
				// Once an address is known, later fixes rely on the SDK reverse geocode alone.
				if (m_addr == null) {
					queryAddress(l);
				}
				
			}
		}
	};
	
	private void queryAddress(Location l) {
		HttpTask.Listener lis = new HttpTask.Listener() {
			
			@Override
			public void onTaskFinish(HttpTask task) {
				// Non-200 replies and JSON without a city are dropped with only a log line,
				// leaving the SDK result to fill the address.
				if (200 == task.m_result._status) {
					try {
						JSONObject component = task.m_result._obj.getJSONObject("result").getJSONObject("addressComponent");
						String city = component.getString("city");
						String district = component.optString("district");
						String street = component.optString("street");
						String street_number = component.optString("street_number");
						
						handleAddress(city, district, street, street_number);
					} catch (JSONException e) {
						LogEx.w(e.toString());
					}
				}
			}
		};
		
		// The query appends latitude first, then longitude, separated by a comma.
		String url = Config.URL_BAIDU_GEO + l.getLatitude() + "," + l.getLongitude();
		GetTask task = new GetTask(url, ZufangApplication.instance().getHttpEngine(), lis);
		task.execute();
	}
	
	private void handleAddress(String city, String district, String street, String street_number) {
		// optString yields "" for absent keys, so on the HTTP path these pieces are never null.
		// With district "A", street "B" and number "5", the address becomes "AB5". A null district
		// leaves the previous address in place.
		if (district != null) {
			m_addr = district;
			if (street != null) {
				m_addr += street;
				if (street_number != null) {
					m_addr += street_number;
				}
			}
		}
		
		LogEx.v("city: " + city + ", addr: " + m_addr);
		
		// The compare ignores case. Only a new or changed city is saved and reported, so repeated
		// lookups for the same city do not report locate success again.
		if (m_city == null || !m_city.equalsIgnoreCase(city)) {
			m_city = city;
			saveLocationInfo();
			
			notifyLocationFinish(true);
		}
		
		// Address listeners are told after every lookup, even when the address is unchanged.
		notifyAddressUpdate();
	}

	private HouseQuerier.FilterListener m_filter_listener = new HouseQuerier.FilterListener() {

		@Override
		public void onUpdate() {
			saveFilter();
		}
	};

	/**
	 * Field initialisers run in textual order before the constructor body. m_filter_listener must
	 * therefore stay declared above this line, or the querier would receive null.
	 */
	private HouseQuerier m_querier = new HouseQuerier(m_filter_listener);

	private void loadData() {
		SharedPreferences pf = ZufangApplication.instance().getPreferences();
		loadFilter(pf);
		loadLocationInfo(pf);
	}

	@Override
	public void locate() {
		LogEx.v("enter");
		ZufangApplication.instance().checkNetwork(true);
		BMapManager bmap_mgr = ZufangApplication.instance().getBMapManager();
		bmap_mgr.getLocationManager().requestLocationUpdates(m_location_listener);
	}

	@Override
	public String getAddress() {
		return m_addr == null ? DEFAULT_ADDR : m_addr;
	}

	@Override
	public IHouseQuerier getHouseQuerier() {
		return m_querier;
	}

	@Override
	public void setListener(Listener listener) {
		m_listener = listener;
	}

	@Override
	public GeoPoint getGeoPoint() {
		// Callers get no point until a city exists, even if a coordinate has already been stored.
		return m_city == null ? null : m_coordinate;
	}
	
	public Coordinate getCoordinate() {
		return m_coordinate;
	}
	
	@Override
	public String getCity() {
		return m_city;
	}

	private void notifyLocationFinish(boolean succ) {
		LogEx.v("m_listener: " + m_listener + ", succ: " + succ);
		if (m_listener != null)
			m_listener.onLocateFinish(succ);
	}
	
	private void notifyAddressUpdate() {
		LogEx.v("m_addr: " + m_addr);
		if (m_listener != null)
			m_listener.onAddressUpdate();
	}

	private void loadFilter(SharedPreferences pf) {
		String str = pf.getString(SAVE_KEY_FILTER, null);
		if (str != null) {
			// Restores the querier's filter so saved choices survive restarts; each later filter
			// change is written back through m_filter_listener.
			m_querier.getFilter().loadFromStr(str);
		}
	}

	private void saveFilter() {
		String str = m_querier.getFilter().saveToStr();
		if (str != null) {
			SharedPreferences pf = ZufangApplication.instance().getPreferences();
			SharedPreferences.Editor editor = pf.edit();
			editor.putString(SAVE_KEY_FILTER, str);
			editor.commit();
		}
	}

	private void loadLocationInfo(SharedPreferences pf) {
		m_city = pf.getString(SAVE_KEY_CITY, null);
	}

	private void saveLocationInfo() {
		SharedPreferences pf = ZufangApplication.instance().getPreferences();
		SharedPreferences.Editor editor = pf.edit();
		editor.putString(SAVE_KEY_CITY, m_city);
		editor.commit();
	}
}
