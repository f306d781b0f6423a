/*
 * Collects the fields of a rental listing through setters and uploads them with the pictures as
 * one multipart request. Choosing a district looks up its stored coordinate and starts a reverse
 * geocode on a search object created on first use; the geocode callback fills m_addr. The
 * m_pending_geocodes counter lets only the answer for the latest district count. submit builds the
 * JSON form from the fields and starts an UploadTask, and onTaskFinish parses the created house,
 * records it under the app user and tells the listener. The two share-text getters use the house
 * type and location saved from that reply.
 */
package cn.cydevex.zufang.model;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.UploadTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHousePublisher;

import com.baidu.mapapi.BMapManager;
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

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class HousePublisher implements IHousePublisher, HttpTask.Listener
{
	private int m_rental_type;
	private int m_share_type;
	private int m_bedroom_count;
	private int m_hall_count;
	private int m_washroom_count;
	private int m_rent;
	private File []m_pics;
	private String m_district_name;
	private String m_addr;
	private int m_area;
	private String m_description;
	private String m_phone_number;
	private Listener m_listener;
	private HttpTask m_task;
	private Coordinate m_coordinate;
	private MKSearch m_mk_search;
	/**
	 * Count of reverse geocodes asked for but not yet answered; the callback decrements it and
	 * uses an answer only when it reaches zero.
	 */
	private int m_pending_geocodes;
	
	/**
	 * Filled only from the server reply after a successful submit; the share texts read this field
	 * and m_location.
	 */
	String m_house_type;
	String m_location;
	
	@Override
	public void setDistrictName(String name)
	{
		LogEx.v("name: " + name);
		m_district_name = name;
		CoordinateManager coordinate_mgr = ZufangApplication.instance().getCoordinateManager();
		// A district with no known coordinate stops here: no geocode is started and m_addr keeps
		// whatever it held before.
		m_coordinate = coordinate_mgr.getCoordinate(m_district_name);
		if(null == m_coordinate) {
			LogEx.e("can't find coordinate, district_name: " + m_district_name);
			return;
		}
		if(null == m_mk_search) {
			initMKSearch();
		}
		// Cleared so that a submit made before the answer arrives does not carry the address of
		// the district picked earlier.
		m_addr = null;
		// Example: picking district A and then B before A's answer raises the count to 2; A's
		// answer drops it to 1 and is ignored, and B's drops it to 0 and is used.
		++m_pending_geocodes;
		m_mk_search.reverseGeocode(m_coordinate);
	}
	
	/**
	 * Registers a listener in which only the address callback does anything; the route, POI,
	 * suggestion and bus callbacks are left empty.
	 */
	private void initMKSearch()
	{
		m_mk_search = new MKSearch();
		BMapManager map_mgr = ZufangApplication.instance().getBMapManager();
		m_mk_search.init(map_mgr, new MKSearchListener(){

			@Override
			public void onGetWalkingRouteResult(
					MKWalkingRouteResult walking_route_result, int error_code) {}

			@Override
			public void onGetTransitRouteResult(
					MKTransitRouteResult transit_route_result, int error_code) {}

			@Override
			public void onGetSuggestionResult(
					MKSuggestionResult suggestion_result, int error_code) {}

			@Override
			public void onGetPoiResult(MKPoiResult poi_result, int type,
					int error_code) {}

			@Override
			public void onGetDrivingRouteResult(
					MKDrivingRouteResult driving_route_result, int error_code) {}

			@Override
			public void onGetBusDetailResult(MKBusLineResult bus_line_result,
					int error_code) {}

			@Override
			public void onGetAddrResult(MKAddrInfo addr, int error) {
				// Answers come in the order asked; one for a district picked before the current
				// one is dropped.
				if(0 != --m_pending_geocodes) {
					LogEx.w("answer for an earlier district");
				} else if(0 != error) {
					LogEx.w("error: " + error);
				} else {
					MKGeocoderAddressComponent addr_components = addr.addressComponents;
					// The address starts with the district, then adds the street and street number
					// when present, or else the first comma-separated business area. Example: a
					// null street and business "X,Y" give the district followed by "X".
					m_addr = addr_components.district;
					if(null != addr_components.street) {
						m_addr += addr_components.street;
						if(null != addr_components.streetNumber) {
							m_addr += addr_components.streetNumber;
						}
					} else if(null != addr.strBusiness) {
						String []businesses = addr.strBusiness.split(",");
						if(businesses.length > 0) {
							m_addr += businesses[0];
						}
					}
					LogEx.i("addr: " + m_addr);
				}
			}
			
		});
	}

	@Override
	public void setRentalType(int type)
	{
		m_rental_type = type;
	}

	@Override
	public void setRoomCount(int bedroom_count, int hall_count,
			int washroom_count)
	{
		m_bedroom_count = bedroom_count;
		m_hall_count = hall_count;
		m_washroom_count = washroom_count;
	}
	
	@Override
	public void setShareType(int type)
	{
		m_share_type = type;
	}

	@Override
	public void setArea(int area) {m_area = area;}

	@Override
	public void setRent(int rent) {m_rent = rent;}

	@Override
	public void setDescription(String description) {m_description = description;}
	
	@Override
	public void setPhoneNumber(String phone_number) {m_phone_number = phone_number;}

	@Override
	public void setPictures(File[] pics) {m_pics = pics;}
	
	@Override
	public void submit()
	{
		Nearby nearby = ZufangApplication.instance().getNearby();
		String city = nearby.getCity();
		// Pictures, a nonzero rental type and a known city are all required; if any is missing the
		// listener hears of failure at once and no request is made.
		if(null == m_pics || 0 == m_rental_type || null == city)
		{
			notifyFinish(false);
			return;
		}
		
		JSONObject post_args = new JSONObject();
		try
		{
			post_args.put("city", city);
			post_args.put("dn", m_district_name);
			// Coordinate and address are sent together and are left out entirely when the district
			// had no coordinate.
			if(null != m_coordinate)
			{
				post_args.put("lng", m_coordinate.lng());
				post_args.put("lat", m_coordinate.lat());
				post_args.put("loc", m_addr);
			}
			post_args.put("rent_type", m_rental_type);
			// A whole flat sends room counts; any other type sends the share type instead.
			if(RENTAL_ENTIRETY == m_rental_type)
			{
				post_args.put("bedroom", m_bedroom_count);
				post_args.put("hall", m_hall_count);
				post_args.put("washroom", m_washroom_count);
			}
			else
			{
				post_args.put("share_type", m_share_type);
			}
			post_args.put("area", m_area);
			post_args.put("mr", m_rent);
			post_args.put("desc", m_description);
			post_args.put("ct", ZufangApplication.instance().getAppUser().name());
			post_args.put("phone", m_phone_number);
		}
		catch(JSONException e) {}
		
		// Each picture becomes one file part under the same field name "pic[]", in the order of
		// the array.
		HttpEngine.UploadFile []upload_files = new HttpEngine.UploadFile[m_pics.length];
		for(int i = 0; i < m_pics.length; ++i)
		{
			upload_files[i] = new HttpEngine.UploadFile(m_pics[i], "pic[]");
		}
		// Kept so that onTaskFinish can ignore replies from any task except the latest one.
		m_task = new UploadTask("http://wap.rental.example:8080/publish_house.php", 
				ZufangApplication.instance().getHttpEngine(), 
				upload_files, post_args, this);
		m_task.execute();
	}
	
	@Override
	public void setListener(Listener listener) {m_listener = listener;}
	
	@Override
	public void onTaskFinish(HttpTask task)
	{
		// A reply for a task that a later submit has replaced is dropped without notifying anyone.
		if(m_task == task)
		{
			m_task = null;
			// Only HTTP status 200 counts as success; the reply object becomes a House in the
			// user's published houses, and its type and location are kept for sharing.
			if(200 == task.m_result._status)
			{
				House house = new House();
				house.parse(task.m_result._obj);
				ZufangApplication.instance().getAppUser().getPublishHouses().put(house);
				m_house_type = house.houseType();
				m_location = house.location();
			}
			notifyFinish(200 == task.m_result._status);
		}
	}
	
	private void notifyFinish(boolean succ)
	{
		// With no listener set, the result is simply lost.
		if(null != m_listener) {m_listener.onFinish(succ);}
	}
	
	@Override
	public String getSinaShareText()
	{
		String share_text = "#安家助手# ";
		// Joins the rent, district name, house type and, if known, the location into fixed text;
		// type and location come only from a successful submit.
		share_text += String.valueOf(m_rent) + "元出租“" + m_district_name + " " + m_house_type + "”，";
		if(null != m_location) {share_text += "小区在" + m_location;}
		share_text += "，个人房源无中介费，求扩散@安家助手。";
		share_text += "有意者请留言或私信联系！http://www.rental.example";
		return share_text;
	}
	
	@Override
	public String getWXShareText()
	{
		// A shorter form carrying only the rent, district name and house type.
		String share_text = String.valueOf(m_rent) + "元出租" + m_district_name + m_house_type + "，需要的朋友请联系我！";
		return share_text;
	}
}
