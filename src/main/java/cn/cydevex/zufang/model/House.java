/*
 * Parses a rental listing from server JSON into fields, formats them for display, and serializes
 * it back to JSON through toString so the HouseList tables can store it and parse it again later.
 * Favorite and contact state are not held here; they are read and written through the current app
 * user's HouseList objects, keyed by id. Reporting and contact recording post small JSON bodies
 * through the application's HttpEngine, and a static map image URL is built lazily from the
 * coordinate.
 */
package cn.cydevex.zufang.model;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.StrUtil;
import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IPicture;

import com.baidu.mapapi.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class House implements IHouse {
	private int m_id;
	private String m_city;
	private long m_uid;
	private String m_district_name;
	private String m_house_type;
	private String m_phone_number;
	/**
	 * -1 marks an unknown distance, for which distance() returns null. parse restores this default
	 * when "d" is absent.
	 */
	private int m_distance = -1;
	private long m_publish_t;
	private int m_rent;
	private String m_location;
	private int   m_area;
	private String m_floor;
	private String m_description;
	private String m_contact;
	
	private Picture[] m_thumbnails;
	private Picture[] m_pictures;
	private Coordinate m_coordinate;
	private Picture m_locMapPic;
	
	public int id() {
		return m_id;
	}
	
	public String city() {
		return m_city;
	}
	
	@Override
	public long uid() {
		return m_uid;
	}
	
	public String title() {
		return m_district_name + " " + m_house_type;
	}
	
	public String distance() {
		return m_distance < 0 ? null : m_distance + "米";
	}
	
	public String publishTimeStr() {
		// The stored value is multiplied by 1000 before formatting, so a ptime of 90 reaches
		// StrUtil as 90000. publishTime returns the raw, unscaled value.
		return StrUtil.getTimeIntervalUpToNow(1000 * m_publish_t);
	}
	
	public long publishTime() {
		return m_publish_t;
	}
	
	/**
	 * Zero or negative rent means negotiable ("面议"), so 0 yields that text while 2500 yields
	 * "2500元".
	 */
	public String rentShort() {
		return m_rent <= 0 ? "面议" : m_rent + "元";
	}
	
	public String rentLong() {
		return m_rent <= 0 ? "租金面议" : m_rent + "元/月"; 
	}
	
	public String districtName() {
		return m_district_name;
	}
	
	public String houseType() {
		return m_house_type;
	}
	
	public String location() {
		return m_location;
	}
	
	public String area() {
		// A non-positive area returns null instead of a "0平米" string, as distance does for -1.
		return m_area <= 0 ? null : m_area + "平米";
	}
	
	public String floor() {
		return m_floor;
	}
	
	public String description() {
		return m_description;
	}
	
	public String contact() {
		return m_contact;
	}
	
	public String phoneNumber() {
		return m_phone_number;
	}
	
	public IPicture getCoverPicture() {
		// The first thumbnail serves as the cover. The result is null when the house has no
		// pictures or was parsed without a "pics" array.
		return m_thumbnails == null || 0 == m_thumbnails.length ? null: m_thumbnails[0];
	}
	
	public IPicture[] getThumbnails() {
		return m_thumbnails;
	}
	
	public IPicture[] getPictures() {
		return m_pictures;
	}
	
	public GeoPoint getGeoPoint() {
		return m_coordinate;
	}
	
	/**
	 * Missing string keys become empty strings and missing numbers become 0, except "d" (which
	 * becomes -1) and the phone, which stays null unless "phone" or "p" is present. The coordinate
	 * is set only when "lng" exists; if "lat" is then absent, optDouble gives NaN.
	 */
	public void parse(JSONObject obj_house) {
		m_id = obj_house.optInt("id");
		m_city = obj_house.optString("city");
		m_district_name = obj_house.optString("dn");
		m_house_type = obj_house.optString("ht");
		m_distance = obj_house.optInt("d", -1);
        m_publish_t = obj_house.optLong("ptime");
        m_rent = obj_house.optInt("mr");
        m_location = obj_house.optString("loc");
        if (obj_house.has("lng")) {
        	m_coordinate = new Coordinate(obj_house.optDouble("lng"), obj_house.optDouble("lat"));
        }
        m_area = obj_house.optInt("area");
        m_floor = obj_house.optString("floor");
        m_description = obj_house.optString("desc");
        m_contact = obj_house.optString("ct");
        m_uid = obj_house.optLong("uid");
        
        m_phone_number = obj_house.optString("phone", null);
        if (null == m_phone_number) {
        	String p = obj_house.optString("p", null);//没有明文号码时解密 p 字段
        	if (null != p) {
        		m_phone_number = Crypter.decrypt(p);
        	}	
        }

        // The thumbnail and full-picture arrays have the same length and are filled index by
        // index, and toString relies on this when it pairs m_thumbnails[i] with m_pictures[i].
        JSONArray pictures = obj_house.optJSONArray("pics");
        if (null != pictures) {
            // pic_host is prefixed verbatim to each "s" and "l" path. If it is absent, optString
            // gives "" and the URLs are the bare paths.
            String pic_host = obj_house.optString("pic_host");
        	m_thumbnails = new Picture[pictures.length()];
        	m_pictures = new Picture[pictures.length()];
        	for (int i = 0; i < pictures.length(); ++i) {
        		JSONObject pic = pictures.optJSONObject(i);

        		m_thumbnails[i] = new Picture(pic_host + pic.optString("s"));
        		m_pictures[i] = new Picture(pic_host + pic.optString("l"));
        	}	
        }
	}
	
	/**
	 * Centers a 400x200 image at zoom 16 on the house and puts a marker at the same lng,lat. The
	 * values are appended with Java's default double formatting.
	 */
	private String getBaiduStaticMapUri(double lng, double lat) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://api.map.baidu.com/staticimage?");
		sb.append("center=");
		sb.append(lng);
		sb.append(',');
		sb.append(lat);
		sb.append("&width=400&height=200&zoom=16");
		sb.append("&markers=");//标注点坐标
		sb.append(lng);
		sb.append(',');
		sb.append(lat);
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Writes the same keys parse reads, except "d", so a house rebuilt from this string
		// reports no distance. The phone is written in plain form under "phone", so parsing it
		// again never needs "p". The picture URLs are already complete and no "pic_host" is
		// written, so parse prefixes "" and keeps them intact.
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", m_id);
			obj.put("city", m_city);
			obj.put("dn", m_district_name);
			obj.put("ht", m_house_type);
			obj.put("ptime", m_publish_t);
			obj.put("mr", m_rent);
			obj.put("loc", m_location);
			if (null != m_coordinate) {
				obj.put("lng", m_coordinate.lng());
				obj.put("lat", m_coordinate.lat());
			}
			obj.put("area", m_area);
			obj.put("floor", m_floor);
			obj.put("desc", m_description);
			obj.put("ct", m_contact);
			obj.put("uid", m_uid);
			obj.put("phone", m_phone_number);
			
	        if (null != m_thumbnails) {
	        	JSONArray pics = new JSONArray();
	        	for (int i = 0; i < m_thumbnails.length; ++i) {
	        		JSONObject pic = new JSONObject();
	        		pic.put("s", m_thumbnails[i].m_url);
	        		pic.put("l", m_pictures[i].m_url);
	        		pics.put(pic);
	        	}
	        	obj.put("pics", pics);
	        }
		} catch (JSONException e) {
			// A JSON failure stops filling at that point, and the keys already put are still
			// returned.
			LogEx.w(e.toString());
		}
		return obj.toString();
	}
	
	public boolean isFavorite() {
		// Favorite state lives in the app user's favorite HouseList table and is looked up by
		// m_id, so two House objects with the same id share it.
		HouseList favorite_houses = ZufangApplication.instance().getAppUser().getFavoriteHouses();
		return favorite_houses.has(m_id);
	}
	
	public void setFavorite(boolean isFavorite) {
		HouseList favorite_houses = ZufangApplication.instance().getAppUser().getFavoriteHouses();
		if (isFavorite) {
			// HouseList.put skips ids already stored, so marking a house as favorite twice adds
			// only one row.
			favorite_houses.put(this);
		} 
		else {
			favorite_houses.remove(this);
		}
	}
	
	public void addRecentContact(int contact_type) {
		// The house is stored in the contact list first, then the contact event is posted. A JSON
		// failure below is swallowed and the partial body is still sent.
		HouseList contact_houses = ZufangApplication.instance().getAppUser().getContactHouses();
		contact_houses.put(this);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", contact_type);
			obj.put("id", m_id);
			obj.put("city", m_city);
			obj.put("device_id", ZufangApplication.instance().getAppDeviceId());
		} catch (JSONException e) {
		}
		HttpEngine engine = ZufangApplication.instance().getHttpEngine();
		String url = "http://wap.rental-host.example:8080/contact_house.php";
		PostTask task = new PostTask(url, engine, true, obj, null);
		task.execute();
	}

	public IPicture getLocMapPic() {
		// The map picture is built on the first call and reused after that. Without a parsed
		// coordinate, this returns null on every call.
		if (null == m_locMapPic && null != m_coordinate) {
			m_locMapPic = new Picture(getBaiduStaticMapUri(m_coordinate.lng(), m_coordinate.lat()));
		}
		return m_locMapPic;
	}
	
	/**
	 * Sends the same body shape as addRecentContact (type, id, city, device id) to a separate
	 * report endpoint, and changes no local list.
	 */
	public void report(int type) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("id", m_id);
			obj.put("city", m_city);
			obj.put("device_id", ZufangApplication.instance().getAppDeviceId());
		} catch (JSONException e) {
		}
		
		HttpEngine engine = ZufangApplication.instance().getHttpEngine();
		String url = "http://wap.rental-host.example:8080/report_house.php";
		PostTask task = new PostTask(url, engine, true, obj, null);
		task.execute();
	}
}
