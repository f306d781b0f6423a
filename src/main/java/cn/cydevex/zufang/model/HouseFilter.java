/*
 * Holds the user's search filter as small indices: rental type, a price bucket for whole or shared
 * rentals, share type, bedroom count and a distance bucket. Setters accept only values that are
 * valid and different from the current one, and each change raises a flag that stays set until
 * clearChangeFlag. The state takes three forms: saveToStr and loadFromStr persist it as compact
 * JSON, getFilterJson turns the indices into price, room and distance bounds for a request, and
 * toString builds a short label. In each form the rental type decides whether "price_index" and
 * the secondary field refer to the shared or the whole-rental settings.
 */
package cn.cydevex.zufang.model;

import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHouseFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseFilter implements IHouseFilter {
	/**
	 * Set by any setter that changes a value and cleared only by clearChangeFlag. loadFromStr
	 * never touches it, so restoring saved state does not count as a change.
	 */
	private boolean   m_has_change;
	private static final int DEFAULT_DISTANCE_LIMIT_INDEX = 0;
	
	private int m_rental_type = 0;// 0不限，1整租，2合租
	private int m_entirety_price_index = 0;//整租租金0全部，1<1500，2 1500-3000，3 3000-5000，4 5000-8000，5>8000
	private int m_share_price_index = 0;//合租租金0全部，1<800，2 800-1500，3 1500-2500，4>2500
	private int m_share_type = 0;//0全部，1主卧，2次卧，3隔断间，4床位
	private int m_bedroom_count = 0;//0整租，1一居，2两居
	private int m_distince_limit_index = DEFAULT_DISTANCE_LIMIT_INDEX;
	
	/**
	 * Returns true only when this call changed the value. An equal or invalid argument leaves both
	 * the field and m_has_change untouched. The other setters follow the same pattern.
	 */
	public boolean setRentalType(int rental_type) {
		boolean has_change = false;
		LogEx.v("m_rental_type: " + m_rental_type + ", type: " + rental_type);
		if (m_rental_type != rental_type && isValidRentalType(rental_type)) {
			m_rental_type = rental_type;
			has_change = true;
			m_has_change = true;
		}
		
		return has_change;
	}
	private boolean isValidRentalType(int rental_type) {
		return NO_LIMIT == rental_type || RENTAL_ENTIRETY == rental_type || RENTAL_SHARE == rental_type;
	}
	public int getRentalType() {
		return m_rental_type;
	}

	public boolean setEntiretyPriceIndex(int price_index) {
		boolean has_change = false;
		LogEx.v("m_entirety_price_index: " + m_entirety_price_index + ", index: " + price_index);
		if (m_entirety_price_index != price_index && isValidEntiretyPriceIndex(price_index)) {
			m_entirety_price_index = price_index;
			has_change = true;
			m_has_change = true;
		}
		return has_change;
	}
	private boolean isValidEntiretyPriceIndex(int price_index) {
		// Price index k reads points[k-1] as its lower bound and points[k] as its upper bound in
		// getFilterJson, so the accepted range reaches the array length itself, the index that has
		// only a lower bound. Index 0 means no price limit.
		return price_index >= 0 && price_index <= ENTIRETY_PRICE_POINTS.length; 
	}
	public int getEntiretyPriceIndex() {
		return m_entirety_price_index;
	}

	public boolean setSharePriceIndex(int price_index) {
		boolean has_change = false;
		LogEx.v("m_share_price_index: " + m_share_price_index + ", index: " + price_index);
		if (m_share_price_index != price_index && isValidSharePriceIndex(price_index)) {
			m_share_price_index = price_index;
			has_change = true;
			m_has_change = true;
		}
		return has_change;
	}
	private boolean isValidSharePriceIndex(int price_index) {
		return price_index >= 0 && price_index <= SHARE_PRICE_POINTS.length; 
	}
	
	public int getSharePriceIndex() {
		LogEx.v("share_price_index: " + m_share_price_index);
		return m_share_price_index;
	}

	public boolean setShareType(int share_type) {
		boolean has_change = false;
		LogEx.v("m_single_room_type: " + m_share_type + ", type: " + share_type);
		if (m_share_type != share_type && isValidShareType(share_type)) {
			m_share_type = share_type;
			has_change = true;
			m_has_change = true;
		}
		return has_change;
	}
	private boolean isValidShareType(int share_type) {
		return NO_LIMIT == share_type || SHARE_MASTER_BEEDROOM == share_type || SHARE_SUBALTERN_ROOM == share_type
				|| SHARE_SEPARATE_ROOM == share_type || SHARE_BED == share_type;
	}
	public int getShareType() {
		LogEx.v("share_type: " + m_share_type);
		return m_share_type;
	}	

	public boolean setBedroomCount(int bedroomCount) {
		boolean has_change = false;
		LogEx.v("m_bedroom_count: " + m_bedroom_count + ", bedroomCount: " + bedroomCount);
		if (m_bedroom_count != bedroomCount && isValidBedroomCount(bedroomCount)) {
			m_bedroom_count = bedroomCount;
			has_change = true;
			m_has_change = true;
		}
		return has_change;
	}
	private boolean isValidBedroomCount(int bedroomCount) {
		return bedroomCount >= 0 && bedroomCount <= BEDROOM_COUNT_MAX;
	}
	public int getBedroomCount() {
		return m_bedroom_count;
	}

	public boolean setDistanceLimitIndex(int limit_index) {
		boolean has_change = false;
		LogEx.v("m_distince_limit_index: " + m_distince_limit_index + ", index: " + limit_index);
		if (m_distince_limit_index != limit_index && isValidDistanceLimitIndex(limit_index)) {
			m_distince_limit_index = limit_index;
			has_change = true;
			m_has_change = true;
		}
		return has_change;
	}
	private boolean isValidDistanceLimitIndex(int limit_index) {
		// Unlike the price indices, this bound is strict because getFilterJson indexes
		// DISTANCE_POINTS with this value directly.
		return limit_index >= 0 && limit_index < DISTANCE_POINTS.length;
	}
	public int getDistanceLimitIndex() {
		return m_distince_limit_index;
	}
	
	public boolean hasChange() {
		return m_has_change;
	}
	
	public boolean isEmpty() {
		// True when the rental type is NO_LIMIT and the whole-rental price index is 0. The share
		// fields, bedroom count and distance are not checked.
		return NO_LIMIT == m_rental_type && 0 == m_entirety_price_index;
	}

	@Override
	public String toString() {
		// Builds the label only from the fields that belong to the current rental type and ignores
		// the rest. For example, a whole rental with bedroom count 0 yields "整租" followed by any
		// price band.
		StringBuffer sb = new StringBuffer();
		if (RENTAL_ENTIRETY == m_rental_type) {
			switch (m_bedroom_count) {
			case 0:
				sb.append("整租");
				break;
			case 1:
				sb.append("一居");
				break;
			case 2:
				sb.append("两居");
				break;
			case 3:
				sb.append("三居");
				break;
			case 4:
				sb.append("四居");
				break;
			// BEDROOM_COUNT_MAX must be a compile-time constant that differs from 0 to 4, because
			// duplicate case labels would not compile. Any count that matches no case appends no
			// room label.
			case BEDROOM_COUNT_MAX:
				sb.append("四居以上");
				break;
			default:
				break;
			}
			switch (m_entirety_price_index) {
			case 1:
				sb.append("1500以下");
				break;
			case 2:
				sb.append("1500-3000");
				break;
			case 3:
				sb.append("3000-5000");
				break;
			case 4:
				sb.append("5000-8000");
				break;
			case 5:
				sb.append("8000以上");
				break;
			default:
				break;
			}
		}
		else if (RENTAL_SHARE == m_rental_type) {
			switch (m_share_type) {
			case NO_LIMIT:
				sb.append("合租");
				break;
			case SHARE_MASTER_BEEDROOM:
				sb.append("主卧");
				break;
			case SHARE_SUBALTERN_ROOM:
				sb.append("次卧");
				break;
			case SHARE_SEPARATE_ROOM:
				sb.append("隔断间");
				break;
			case SHARE_BED: 
				sb.append("床位");
				break;
			default:
				break;
			}
			switch (m_share_price_index) {
			case 1:
				sb.append("800以下");
				break;
			case 2:
				sb.append("800-1500");
				break;
			case 3:
				sb.append("1500-2500");
				break;
			case 4:
				sb.append("2500以上");
				break; 
			default:
				break;
			}
		}
		else {
			// With no rental type, only the whole-rental price index is shown, and index 0 gives
			// the "no filter" text.
			switch (m_entirety_price_index) {
			case 0:
				sb.append("无筛选条件");
				break;
			case 1:
				sb.append("1500以下");
				break;
			case 2:
				sb.append("1500-3000");
				break;
			case 3:
				sb.append("3000-5000");
				break;
			case 4:
				sb.append("5000-8000");
				break;
			case 5:
				sb.append("8000以上");
				break;
			default:
				break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Keys missing from the string fall back to the current field values, so loading keeps
	 * existing settings instead of resetting them. A string that cannot be parsed changes nothing.
	 */
	public void loadFromStr(String json_str) {
		JSONObject obj = null;
		
		try {
			obj = new JSONObject(json_str);
		} catch (JSONException e) {
			LogEx.w(e.toString());
			return;
		}
		
		// The rental type is read first because it decides which price field "price_index" goes to
		// and which secondary key is read. An invalid stored value keeps the current type, and
		// that type still drives the choice.
		int rental_type = obj.optInt("rental_type", m_rental_type);
		if (isValidRentalType(rental_type)) {
			m_rental_type = rental_type;
		}
		if (RENTAL_SHARE == m_rental_type){//合租
			int price_index = obj.optInt("price_index", m_share_price_index);
			if (isValidSharePriceIndex(price_index)) {
				m_share_price_index = price_index;
			}
			
			int share_type = obj.optInt("share_type", m_share_type);
			if (isValidShareType(share_type)) {
				m_share_type = share_type;
			}
		}
		else {//整租
			// NO_LIMIT also takes this branch, so a saved "price_index" with no "rental_type"
			// restores the whole-rental price.
			int price_index = obj.optInt("price_index", m_entirety_price_index);
			if (isValidEntiretyPriceIndex(price_index)) {
				m_entirety_price_index = price_index;
			}
			
			int bedroom_count = obj.optInt("bedroom_count", m_bedroom_count);
			if (isValidBedroomCount(bedroom_count)) {
				m_bedroom_count = bedroom_count;
			}
		}
		int distance_index = obj.optInt("dis_index", m_distince_limit_index);
		if (isValidDistanceLimitIndex(distance_index)) {
			m_distince_limit_index = distance_index;
		}
	}
	/**
	 * Writes only values that differ from their defaults, and never writes the fields of the other
	 * rental type. For example, a shared filter with price index 2, no share type and distance
	 * index 0 saves just "rental_type" and "price_index".
	 */
	public String saveToStr() {
		JSONObject obj = new JSONObject();
		try {
			if (m_rental_type != NO_LIMIT) {
				obj.put("rental_type", m_rental_type);
			}
			if (RENTAL_SHARE == m_rental_type) {//合租
				if (m_share_price_index != 0) {
					obj.put("price_index", m_share_price_index);	
				}
				if (m_share_type != NO_LIMIT) {
					obj.put("share_type", m_share_type);
				}
			}
			else {//整租
				if (m_entirety_price_index != 0) {
					obj.put("price_index", m_entirety_price_index);
				}
				if (m_bedroom_count != 0) {
					obj.put("bedroom_count", m_bedroom_count);	
				}
			}
			if (m_distince_limit_index != 0) {
				obj.put("dis_index", m_distince_limit_index);
			}
		} catch (JSONException e) {
			LogEx.w(e.toString());
		}

		return obj.toString();
	}
	
	public void clearChangeFlag() {
		m_has_change = false;
	}
	
	/**
	 * The request body uses the key "rent_type", not the "rental_type" of saveToStr. It always
	 * includes "distance_max", so the default distance index 0 still sends DISTANCE_POINTS[0].
	 */
	public JSONObject getFilterJson() {
		JSONObject obj = new JSONObject();				
		try {
			if (NO_LIMIT != m_rental_type) {
				obj.put("rent_type", m_rental_type);
			}	
			
			if(RENTAL_SHARE == m_rental_type){//合租
				fillRentalShareJson(obj);
			}
			else{//整租
				fillRentalEntiretyPriceJson(obj);
				// With NO_LIMIT the whole-rental price bounds are still sent, but bedroom limits
				// go out only when whole rental is chosen explicitly.
				if(RENTAL_ENTIRETY == m_rental_type){//整租时按居室筛选
					fillBedroomCountJson(obj);
				}
			}
			obj.put("distance_max", DISTANCE_POINTS[m_distince_limit_index]);

		} catch (JSONException e) {
		}
		
		return obj;
	}
	/**
	 * Price index k sends price_min from point k-1 when k > 1, and price_max from point k when k
	 * is below the array length. So k = 2 sends points 1 and 2, k = 1 sends only a maximum, the
	 * top index sends only a minimum, and 0 sends neither.
	 */
	private void fillRentalShareJson(JSONObject obj) throws JSONException {
		if (1 < m_share_price_index && m_share_price_index <= SHARE_PRICE_POINTS.length) {
			obj.put("price_min", SHARE_PRICE_POINTS[m_share_price_index - 1]);
		}
		if (1 <= m_share_price_index && m_share_price_index < SHARE_PRICE_POINTS.length) {
			obj.put("price_max", SHARE_PRICE_POINTS[m_share_price_index]);
		}
		if (NO_LIMIT != m_share_type) {
			obj.put("share_type", m_share_type);
		}
	}
	/**
	 * Uses the same bounds rule as fillRentalShareJson, applied to ENTIRETY_PRICE_POINTS.
	 */
	private void fillRentalEntiretyPriceJson(JSONObject obj) throws JSONException {
		if (1 < m_entirety_price_index && m_entirety_price_index <= ENTIRETY_PRICE_POINTS.length) {
			obj.put("price_min", ENTIRETY_PRICE_POINTS[m_entirety_price_index - 1]);
		}
		if (1 <= m_entirety_price_index && m_entirety_price_index < ENTIRETY_PRICE_POINTS.length) {
			obj.put("price_max", ENTIRETY_PRICE_POINTS[m_entirety_price_index]);
		}
	}
	private void fillBedroomCountJson(JSONObject obj) throws JSONException {
		// A count at or above BEDROOM_COUNT_MAX becomes an open-ended "room_min". Any other
		// nonzero count is sent as an exact "room_count", and 0 sends no room limit.
		if (BEDROOM_COUNT_MAX <= m_bedroom_count) {
			obj.put("room_min", BEDROOM_COUNT_MAX);
		} else if (0 != m_bedroom_count){
			obj.put("room_count", m_bedroom_count);
		}
	}
}
