/*
 * Keeps the locally stored list of the user's published houses in step with the server. refresh
 * posts the ids held in the table, and the reply lists ids to delete and house records to insert.
 * onTaskFinish applies both, then resets the list's cursor. Only one request runs at a time.
 */
package cn.cydevex.zufang.model;

import android.database.Cursor;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishHouseList extends HouseList implements HttpTask.Listener {
	private PostTask m_task;

	public PublishHouseList() {
		super(LIST_PUBLISH);
	}

	public void refresh() {
		if (m_task != null) { // 有在处理的任务
			return;
		}

		JSONArray local = new JSONArray();
		JSONObject obj = new JSONObject();

		// Every local id is sent, so the server's reply can name the ones to delete.
		Cursor c = m_table.queryAllId();
		while (c.moveToNext()) {
			int id = c.getInt(0);
			local.put(id);
		}
		c.close();

		// With an empty table, the post carries an empty object.
		if (local.length() != 0) { // 本地有数据, 则传同步数据到服务器
			try {
				obj.put("local", local);
			} catch (JSONException e) {
			}
		}

		HttpEngine engine = ZufangApplication.instance().getHttpEngine();

		m_task = new PostTask("http://api.zufang.example:8080/query_published_house.php", engine, false, obj, this);
		ZufangApplication.instance().getAppUser().m_task_manager.addTask(m_task);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// Cleared first so that any reply, failed or not, allows the next refresh.
		m_task = null;
		if (200 == task.m_result._status) {
			JSONArray deleted = task.m_result._obj.optJSONArray("deleted");
			if (deleted != null) {
				for (int i = 0; i < deleted.length(); ++i) {
					int id = deleted.optInt(i);
					m_table.delete(id);
				}
			}

			JSONArray houses = task.m_result._obj.optJSONArray("houses");
			if (houses != null) {
				for (int i = 0; i < houses.length(); ++i) {
					JSONObject obj = houses.optJSONObject(i);
					if (obj == null) {
						LogEx.w("invalid houses data");
					} else {
						House h = new House();
						h.parse(obj);
						// Each record is parsed into a House only to get its id and publish time;
						// the table stores the raw JSON text.
						m_table.insert(h.id(), obj.toString(), h.publishTime());
					}
				}
			}
			
			if (deleted != null || houses != null) { // 有数据更新
				closeCursor(); // 更新Cursor
			}
		}
	}
}
