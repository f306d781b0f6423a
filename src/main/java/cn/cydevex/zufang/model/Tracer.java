/*
 * Watches for new houses near a chosen coordinate in the background and alerts the user with a
 * system notification. The tracing flag, coordinate, filter and last-read publish time live in
 * shared preferences, and the constructor restores them. While tracing, this object listens to its
 * house querier, and TraceService is started. When a non-"more" query succeeds while the activity
 * is in the background, onQueryFinish counts the houses newer than the last-read time and notifies
 * when that count grows. When the activity resumes, setActivityState clears the count, marks
 * everything read and removes the notification.
 */
package cn.cydevex.zufang.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.Util;
import cn.cydevex.zufang.ActivityMain;
import cn.cydevex.zufang.R;
import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.controller.ITracer;
import cn.cydevex.zufang.service.TraceService;

import com.baidu.mapapi.GeoPoint;

public class Tracer implements ITracer, IHouseQuerier.Listener {

	private Coordinate m_coordinate;
	private boolean m_is_tracing;
	private int m_new_house_count;
	private ITracer.Listener m_listener;
	private boolean m_activity_is_resume;
	/**
	 * Publish time of the newest house the user has seen; only houses with a larger publish time
	 * count as new. startTrace resets it to 0, so every house counts.
	 */
	private long m_read_publish_t;
	private static final String SAVE_KEY_LAT = "tracer_lat";
	private static final String SAVE_KEY_LNG = "tracer_lng";
	private static final String SAVE_KEY_TRACING = "tracer_on";
	private static final String SAVE_KEY_READ = "tracer_read";
	private static final String SAVE_KEY_FILTER = "tracer_filter";
	
	private HouseQuerier m_house_querier;
	
	private HouseQuerier.FilterListener m_filter_listener = new HouseQuerier.FilterListener() {

		@Override
		public void onUpdate() {
			saveFilter();
		}
		
	};
	
	public Tracer()
	{
		// The filter listener is a field initializer, so it is set before this constructor passes
		// it in.
		m_house_querier = new HouseQuerier(m_filter_listener);
		SharedPreferences pf = ZufangApplication.instance().getPreferences();
		loadFilter(pf);
		
		m_is_tracing = pf.getBoolean(SAVE_KEY_TRACING, false);
		// The listener, read time, coordinate and service are restored only when the saved flag
		// says tracing was on.
		if (m_is_tracing) {
			m_house_querier.registerListener(this);
			
			m_read_publish_t = pf.getLong(SAVE_KEY_READ, 0);
			loadCoordinate(pf);
			m_house_querier.setCoordinate(m_coordinate);
			TraceService.start();
		}
	}
	
	public void query() {
		LogEx.v("enter");
		// m_coordinate stays null when the tracer was built with tracing off and setCoordinate has
		// not been called yet.
		if (m_coordinate == null) {
			LogEx.w("query when m_coordinate is null");
			return;
		}
		
		m_house_querier.autoQuery();
	}
	
	/**
	 * try close tracer, if is not tracing, close tracer and return true,
	 * if is tracing, return false
	 */
	public boolean close() {
		if (m_is_tracing) {
			return false;
		} else {
			// unregister listener so will not receive any new house info
			m_house_querier.unregisterListener(this);
			return true;
		}
	}
	
	private void loadCoordinate(SharedPreferences pf) {
		// Stored as E6 integers; missing keys give a coordinate of 0,0.
		int lng_e6 = pf.getInt(SAVE_KEY_LNG, 0);
		int lat_e6 = pf.getInt(SAVE_KEY_LAT, 0);
		m_coordinate = new Coordinate(lng_e6, lat_e6);
	}
	
	private void saveCoordinate() {
		SharedPreferences.Editor editor = ZufangApplication.instance().getPreferences().edit();
		editor.putInt(SAVE_KEY_LNG, m_coordinate.getLongitudeE6());
		editor.putInt(SAVE_KEY_LAT, m_coordinate.getLatitudeE6());
		editor.commit();
	}
	
	private void loadFilter(SharedPreferences pf) {
		String filter_str = pf.getString(SAVE_KEY_FILTER, null);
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
	
	@Override
	public boolean isTracing() {
		return m_is_tracing;
	}

	@Override
	public void startTrace() {
		// The flag is saved before the listener is registered. The read time is zeroed and saved
		// before the querier is cleared and the service starts.
		m_is_tracing = true;
		saveTraceState();
		
		m_house_querier.registerListener(this);
		m_read_publish_t = 0;
		saveReadPublishTime();
		m_house_querier.clear();
		
		TraceService.start();
	}

	@Override
	public void stopTrace() {
		m_is_tracing = false;
		saveTraceState();
		// unregister listener so will not receive any new house info
		m_house_querier.unregisterListener(this);
	}

	private void saveTraceState() {
		SharedPreferences.Editor editor = ZufangApplication.instance().getPreferences().edit();
		editor.putBoolean(SAVE_KEY_TRACING, m_is_tracing);
		editor.commit();
	}
	
	@Override
	public GeoPoint getCoordinate() {
		// Hides the coordinate while tracing is off, even if one was set.
		return m_is_tracing ? m_coordinate : null;
	}

	@Override
	public void setCoordinate(GeoPoint geo_point) {
		m_coordinate = new Coordinate(geo_point);
		m_house_querier.setCoordinate(m_coordinate);
		// save coordinate
		saveCoordinate();
	}

	@Override
	public IHouseQuerier getHouseQuerier() {
		return m_house_querier;
	}

	@Override
	public int getNewHouseCount() {
		return m_new_house_count;
	}

	@Override
	public void setActivityState(boolean is_resume) {
		// Acts only on a change of state. On resume, the count is zeroed (the listener is told),
		// the newest house is marked read, and the notification is cancelled.
		if (m_activity_is_resume != is_resume)
		{
			m_activity_is_resume = is_resume;
			if (is_resume) {
				setNewHouseCount(0);
				// user is viewing trace house info, 
				// refresh last read publish time
				refreshReadPublishTime();
				cancelSystemNotify();
			}
		}
	}

	@Override
	public void setListener(ITracer.Listener listener) {
		m_listener = listener;
	}

	@Override
	public void onHouseListUpdate() {
		
	}

	@Override
	public void onQueryFinish(boolean is_query_more, boolean succ) {
		// is query more do not affect tracer
		if (!is_query_more && succ) {
			if (m_activity_is_resume) { // user is viewing the houses
				refreshReadPublishTime();
			} else { // user is not viewing the houses traced
				// The loop stops at the first house not newer than the read time, so only the
				// leading run is counted. Example: read time 100 and publish times
				// [130,120,100,90] give 2. If the previous count was 1, a notification is sent; if
				// it was 2, none is sent.
				int new_house_count = 0;
				for (int i = 0; i < m_house_querier.size(); ++i) {
					House house = (House) m_house_querier.getHouse(i);
					if (house.publishTime() <= m_read_publish_t) {
						break;
					}
					new_house_count++;
				}
				
				boolean should_notify = (new_house_count > m_new_house_count);
				setNewHouseCount(new_house_count);
				if (should_notify) {
					sendSystemNotify();
				}
			}
		}
	}

	/**
	 * An empty list leaves the read time unchanged.
	 */
	void refreshReadPublishTime()
	{
		if (m_house_querier.size() == 0)
			return;
		
		House house = (House) m_house_querier.getHouse(0);
		m_read_publish_t = house.publishTime();
		saveReadPublishTime();
	}
	
	private void saveReadPublishTime()
	{
		SharedPreferences.Editor editor = ZufangApplication.instance().getPreferences().edit();
		editor.putLong(SAVE_KEY_READ, m_read_publish_t);
		editor.commit();
	}
	
	private void setNewHouseCount(int new_house_count)
	{
		// The listener fires only when the count really changes.
		if (m_new_house_count == new_house_count)
			return;
		
		m_new_house_count = new_house_count;
		if (m_listener != null)
			m_listener.onNewHouseCountUpdate();
	}
	
	private static final int NOTIFICATION_ID = 19860330;
	/**
	 * Vibration is added only when Util.inRestTime() is false. Tapping opens ActivityMain on the
	 * trace tab. The one NOTIFICATION_ID serves as the PendingIntent request code and the notify
	 * id, so a newer notification replaces the older one, and cancelSystemNotify removes it.
	 */
	private void sendSystemNotify()
	{
		LogEx.v("enter");
		String text = "跟踪到" + m_new_house_count + "条新房源";
		Notification notification = new Notification(R.drawable.app_icon, 
				text, System.currentTimeMillis());
		
		if (!Util.inRestTime())
			notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.flags = Notification.FLAG_AUTO_CANCEL |
							Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 500;
		notification.ledOffMS = 1000;
		
		Context context = ZufangApplication.instance();
		Intent intent = new Intent(context, ActivityMain.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(ActivityMain.TAB_TAG, ActivityMain.TAG_TAB_HOUSE_TRACE);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				            NOTIFICATION_ID,
				            intent,
				            PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context, 
				context.getString(R.string.app_name), text, contentIntent);
		
		NotificationManager notification_mgr =
			(NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		notification_mgr.notify(NOTIFICATION_ID, notification);
	}
	
	private void cancelSystemNotify()
	{
		LogEx.v("enter");
		ZufangApplication app = ZufangApplication.instance();
		NotificationManager notification_mgr =
				(NotificationManager) app.
					getSystemService(Context.NOTIFICATION_SERVICE);
		notification_mgr.cancel(NOTIFICATION_ID);
	}
}
