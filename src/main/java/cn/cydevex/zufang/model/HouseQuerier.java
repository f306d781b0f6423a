/*
 * Fetches pages of rental listings for the current city, searching either around a coordinate or
 * by keyword, and sends the filter and sort order with each request. query starts again from the
 * first page, queryMore asks for the next page starting at the list size, and autoQuery asks only
 * for listings newer than the first one held. All three go through doQuery, which posts the
 * request; onTaskFinish merges the reply into m_houses and tells the registered listeners.
 * m_query_task marks a request in flight, and only the reply to the latest request is used.
 */
package cn.cydevex.zufang.model;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IHouseQuerier;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseQuerier implements IHouseQuerier, HttpTask.Listener
{
	/**
	 * Told when query finds a changed filter, before the old list is cleared.
	 */
	public interface FilterListener
	{
		public void onUpdate();
	}
	
	public static final int DEFAULT_ORDER = 0;
	
	public static final int QUERY_BY_LOCATION = 0;
	public static final int QUERY_BY_KEYWORD = 1;
	
	private Coordinate m_coordinate;
	private String m_keyword;
	private int m_order_by = DEFAULT_ORDER;
	private HouseFilter m_filter = new HouseFilter();
	/**
	 * Index of the first listing asked for; a nonzero value marks a "more" request, which
	 * notifyQueryFinish reports to listeners.
	 */
	private int m_offset;
	/**
	 * Publish time of the newest held listing during an auto query, else 0; onTaskFinish uses it
	 * to choose how the reply is merged.
	 */
	private long m_publish_offset;
	/**
	 * Total match count reported by the server; hasMore compares the list size against it.
	 */
	private int m_total_num;
	private ArrayList<House> m_houses = new ArrayList<House>();
	private HashSet<IHouseQuerier.Listener> m_listeners = new HashSet<IHouseQuerier.Listener>();
	private HttpTask m_query_task;
	private final FilterListener m_filter_listener;
	
	public HouseQuerier(FilterListener filter_listener)
	{
		m_filter_listener = filter_listener;
	}

	@Override
	public void setOrderBy(int order_by) {m_order_by = order_by;}

	@Override
	public int getOrderBy() {return m_order_by;}

	@Override
	public void query()
	{
		LogEx.v("enter");
		// A changed filter empties the list and tells listeners at once, so stale listings are not
		// shown while the new request runs.
		if(m_filter.hasChange())
		{
			m_filter.clearChangeFlag();
			m_filter_listener.onUpdate();
			m_houses.clear();
			notifyHouseListUpdate();
		}
		
		m_offset = 0;
		m_publish_offset = 0;
		doQuery();
	}
	
	@Override
	public void queryMore()
	{
		LogEx.v("enter");
		// Example: with 20 listings held, the request sends offset 20.
		m_offset = m_houses.size();
		m_publish_offset = 0;
		doQuery();
	}
	
	public void autoQuery()
	{
		LogEx.v("enter");
		// A manual request in flight takes priority; the auto query is skipped rather than
		// replacing it.
		if(null != m_query_task)
		{
			LogEx.v("user doing manual query, ignore this");
			return;
		}
		
		m_offset = 0;
		// An empty list gives 0 here, which turns the auto query into a plain first-page query.
		m_publish_offset = (0 == m_houses.size()) ? 0 : m_houses.get(0).publishTime();
		doQuery();
	}
	
	private void doQuery()
	{
		LogEx.v("m_offset: " + m_offset + ", m_publish_offset: " + m_publish_offset);
		Nearby nearby = ZufangApplication.instance().getNearby();
		String city = nearby.getCity();
		if(null == city)
		{
			notifyQueryFinish(false);
			return;
		}
		
		JSONObject post_args = new JSONObject();
		try
		{
			post_args.put("city", city);
			// A coordinate, when one is set, wins over the keyword.
			if(null != m_coordinate)
			{
				post_args.put("type", QUERY_BY_LOCATION);
				post_args.put("lng", m_coordinate.lng());
				post_args.put("lat", m_coordinate.lat());
			}
			else
			{
				post_args.put("type", QUERY_BY_KEYWORD);
				post_args.put("key", m_keyword);
			}
			post_args.put("filter", m_filter.getFilterJson());
			// The default order, a zero offset and a zero publish offset are all left out of the
			// request.
			if(DEFAULT_ORDER != m_order_by)
			{
				post_args.put("order", m_order_by);
			}
			if(0 != m_offset)
			{
				post_args.put("offset", m_offset);
			}
			if(0 != m_publish_offset)
			{
				post_args.put("publish_offset", m_publish_offset);
			}
		}
		catch(JSONException e){}
		
		m_query_task = new PostTask("http://wap.rental.example:8080/query_house.php", 
				ZufangApplication.instance().getHttpEngine(), true, 
				post_args, this);
		m_query_task.execute();
	}

	@Override
	public HouseFilter getFilter() {return m_filter;}

	@Override
	public void registerListener(Listener listener) {m_listeners.add(listener);}

	@Override
	public void unregisterListener(Listener listener) {m_listeners.remove(listener);}

	public void setCoordinate(Coordinate coordinate) {m_coordinate = coordinate;}
	
	public void setKeyword(String keyword) {m_keyword = keyword;}

	@Override
	public void onTaskFinish(HttpTask task) {
		if(m_query_task != task)
		{
			return;
		}
		// Cleared so that autoQuery can run again.
		m_query_task = null;
		
		if(200 != task.m_result._status)
		{
			// A failed request that carried a publish offset reports nothing; failure is reported
			// only for the other requests.
			if(0 == m_publish_offset)
			{
				notifyQueryFinish(false);
			}
		}
		else
		{
			if(0 == m_publish_offset)
			{
				parseQueryResult(task.m_result._obj);
			}
			else
			{
				parseAutoQueryResult(task.m_result._obj);
			}
			notifyQueryFinish(true);
		}
	}
	
	private void parseQueryResult(JSONObject result)
	{
		// Keeps the previous total if the reply has none; a first page (offset 0) replaces the
		// list, and a later page appends to it.
		m_total_num = result.optInt("total", m_total_num);
		LogEx.v("m_total_num: " + m_total_num);
		if(0 == m_offset) {m_houses.clear();}
		
		JSONArray houses = result.optJSONArray("houses");
		if(null == houses || 0 == houses.length()) {return;}
		
		for(int i = 0; i < houses.length(); ++i)
		{
			House house = new House();
			house.parse(houses.optJSONObject(i));
			m_houses.add(house);
		}
	}
	
	private void parseAutoQueryResult(JSONObject result)
	{
		int total_num = result.optInt("total", 0);
		LogEx.v("total_num: " + total_num);
		
		JSONArray houses = result.optJSONArray("houses");
		if(null == houses || 0 == houses.length()) {return;}
		
		ArrayList<House> tmp_houses = new ArrayList<House>(houses.length());
		for(int i = 0; i < houses.length(); ++i)
		{
			House house = new House();
			house.parse(houses.optJSONObject(i));
			tmp_houses.add(house);
		}
		
		// Fewer new listings than the reported total means some newer ones were missed, so this
		// batch replaces the list; otherwise it goes in front and the total grows. Example: 3
		// returned of 3 are prepended, while 10 returned of 25 replace the list and set the total
		// to 25.
		if(houses.length() < total_num)
		{
			m_houses = tmp_houses;
			m_total_num = total_num;
		}
		else
		{
			m_houses.addAll(0, tmp_houses);
			m_total_num += total_num;
		}
	}
	
	private void notifyHouseListUpdate()
	{
		for(Listener listener : m_listeners)
		{
			listener.onHouseListUpdate();
		}
	}
	
	private void notifyQueryFinish(boolean succ)
	{
		// Any nonzero offset marks the result as a "more" request.
		boolean is_query_more = (0 != m_offset);
		LogEx.v("is_query_more: " + is_query_more + ", succ: " + succ);
		for(Listener listener : m_listeners)
		{
			listener.onQueryFinish(is_query_more, succ);
		}
	}

	@Override
	public IHouse getHouse(int index) {
		// An index out of range gives null rather than throwing.
		if(index < 0 || index >= m_houses.size()) {return null;}
		return m_houses.get(index);
	}

	@Override
	public int size() {
		return m_houses.size();
	}

	@Override
	public void remove(int index) {}

	@Override
	public boolean hasMore() {return m_houses.size() < m_total_num;}

	@Override
	public void clear()
	{
		// Resets paging so the next reply starts a fresh list; listeners are not told.
		m_houses.clear();
		m_offset = 0;
		m_total_num = 0;
		m_publish_offset = 0;
	}
}
