/*
 * Presents one locally stored list of houses (favorites, contacted or published, chosen by the
 * constructor's type) through a database cursor that is opened lazily and whose column 0 holds
 * each house's JSON from House.toString. Houses are parsed on demand and cached by cursor
 * position. Every insert or delete closes the cursor, empties that cache and notifies registered
 * listeners, so the next read queries the table again.
 */
package cn.cydevex.zufang.model;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.widget.Toast;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.netlib.Util;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IHouseList;
import cn.cydevex.zufang.db.TableHouse;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseList implements IHouseList {
	/**
	 * Keyed by cursor position, so its entries are valid only for the current cursor, and it is
	 * cleared when that cursor closes.
	 */
	private SparseArray<House> m_cache = new SparseArray<House>();
    private HashSet<IHouseList.Listener> m_listeners = new HashSet<IHouseList.Listener>();
	private Cursor m_cursor;
	
	private int m_type;
	protected TableHouse m_table;
	
	public HouseList(int type) {
		m_type = type;
		switch (type) {
		case LIST_FAVORITE:
			m_table = new TableHouse(TableHouse.TABLE_FAVORITE);
			break;
		case LIST_CONTACT:
			m_table = new TableHouse(TableHouse.TABLE_CONTACT);
			break;
		case LIST_PUBLISH:
			m_table = new TableHouse(TableHouse.TABLE_PUBLISH);
			break;
		// Any other type leaves m_table null, which makes the list always empty and turns put,
		// remove and has into no-ops.
		default:
		}
	}
	
	@Override
	public int size() {
		Cursor cursor = getCursor();
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public IHouse getHouse(int index) {
		House house = m_cache.get(index);
		if (house == null) {
			Cursor cursor = getCursor();
			if (cursor != null && cursor.moveToPosition(index)) {
				String str_house = cursor.getString(0);
				// A row whose JSON fails to parse still yields a House with default fields. null
				// is returned only for an out-of-range index or a missing table.
				house = generateHouse(str_house);
				m_cache.put(index, house);
			} 
			else {
				LogEx.w("getHouse failed, index: " + index);
			}
		}
		
		return house;
	}
	
	@Override
	public void remove(int index) {
		House house = (House) getHouse(index);
		if (house != null) {
			remove(house);
		}
	}
	
	public void remove(House house) {
		if (m_table != null) {
			// Published houses are also deleted on the server. Without a network connection a
			// toast is shown and the local row is kept. With one, the server deletion is queued on
			// the user's task manager and the local row is removed without waiting for it.
			if (LIST_PUBLISH == m_type) {
				Context context = ZufangApplication.instance();
				if (Util.isNetWorkConnected(context)) {
					deleteHouseFromServer(house);
				}
				else {
					Toast.makeText(context, "网络错误，删除失败！", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			m_table.delete(house.id());
			closeCursor();
		}
	}
	
	public void put(House house) {
		// Ids already in the table are skipped, and publishTime is stored alongside the JSON.
		if (m_table != null && !m_table.has(house.id())) {
			m_table.insert(house.id(), house.toString(), house.publishTime());
			closeCursor();
		}
	}
	
	public boolean has(int house_id) {
		return m_table == null ? false : m_table.has(house_id);
	}
	
	/**
	 * closeCursor notifies listeners before they are cleared, so each registered listener gets one
	 * final update.
	 */
	public void close() {
		closeCursor();
		m_listeners.clear();
	}
	
	private Cursor getCursor() {
		if (m_cursor == null && m_table != null) {
			m_cursor = m_table.queryAllData();
		}
		
		return m_cursor;
	}

	protected void closeCursor() {
		if (m_cursor != null) {
			m_cursor.close();
			m_cache.clear();
			m_cursor = null;
		}
		
		// Listeners are notified even when no cursor was open, so each put or remove that reaches
		// the table triggers an update.
		for (IHouseList.Listener listener : m_listeners) {
			listener.onListUpdate(m_type);
		}
	}
	
	private House generateHouse(String str_house) {
		House house = new House();
		try {
			house.parse(new JSONObject(str_house));
		}
		catch (JSONException e) {
			LogEx.w(e.toString());
		}
		return house;
	}
	
	private void deleteHouseFromServer(House house) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", house.id());
		}
		catch (JSONException e) {
		}
		HttpEngine engine = ZufangApplication.instance().getHttpEngine();
		String url = "http://wap.rental-host.example:8080/delete_house.php";
    	PostTask task = new PostTask(url, engine, false, obj, null);
    	ZufangApplication.instance().getAppUser().m_task_manager.addTask(task);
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
