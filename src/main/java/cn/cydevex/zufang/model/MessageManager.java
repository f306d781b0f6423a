/*
 * Keeps the in-memory list of message conversations, one MessageGroup per sender uid, along with
 * the running unread-message total. Both are seeded from the message table when the object is
 * constructed. parseMessages is the entry point for incoming server messages: each one is checked
 * against the table and stored through its group, and all their ids are acknowledged in one
 * batched post. Listeners then hear of group and unread changes, and a system notification is
 * raised. Groups looked up by uid that hold no messages wait in a side map until a message arrives
 * or is sent, and only then join the visible list.
 */
package cn.cydevex.zufang.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.Util;
import cn.cydevex.zufang.ActivityMessages;
import cn.cydevex.zufang.R;
import cn.cydevex.zufang.controller.IMessage;
import cn.cydevex.zufang.controller.IMessageGroup;
import cn.cydevex.zufang.controller.IMessageManager;
import cn.cydevex.zufang.db.TableMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager implements IMessageManager {

	/**
	 * Total unread count across all groups. parseMessage raises it, while subUnreadMessageCount
	 * and group deletion lower it, never below zero.
	 */
	private int m_unread_msg_count;
	
	private ArrayList<MessageGroup> m_msg_groups = new ArrayList<MessageGroup>();
	/**
	 * Holds groups created by getMessageGroupByUID that are not yet in m_msg_groups. They are
	 * keyed by uid, so repeated lookups return the same instance.
	 */
	private HashMap<Long, MessageGroup> m_waitting_groups = new HashMap<Long, MessageGroup>();// 等待添加到MessageList列表中的Group
	private HashSet<Listener> m_listeners = new HashSet<Listener>();
	
	public MessageManager() {
		initUnreadMessageCount();
		initMessageGroups();
	}
	
	public void close() {
		m_msg_groups.clear();
		m_waitting_groups.clear();
	}
	
	// 初始化未读消息数量
	private void initUnreadMessageCount() {
		SQLiteDatabase db = ZufangApplication.instance().getDB();
		// parseMessage stores new messages as unread too.
		String selection = TableMessage.COL_STATUS + "=" + IMessage.STATUS_UNREAD;
		// Only the row count is used, so no columns are requested.
		Cursor cursor = db.query(TableMessage.TABLE_NAME, new String[0], selection, null, null, null, null);
		m_unread_msg_count = cursor.getCount();
		LogEx.v("m_unread_msg_count: " + m_unread_msg_count);
		cursor.close();
	}
	
	// 初始化MessageGroup列表
	private void initMessageGroups() {
		SQLiteDatabase db = ZufangApplication.instance().getDB();	
		String[] colums = {TableMessage.COL_UID};
		// A distinct query over the uid column yields one row per sender, so the list starts with
		// no two groups for one uid.
		Cursor cursor = db.query(true, TableMessage.TABLE_NAME, colums, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			long uid = cursor.getLong(0);
			MessageGroup group = new MessageGroup(uid, this);
			m_msg_groups.add(group);
		}
		
		cursor.close();
		// Orders groups by MessageGroup's natural ordering; parseMessages sorts again after new
		// arrivals.
		Collections.sort(m_msg_groups);
	}
	
	@Override
	public int getUnreadMessageCount() {
		return m_unread_msg_count;
	}

	@Override
	public int getMessageGroupsCount() {
		return m_msg_groups.size();
	}

	@Override
	public IMessageGroup getMessageGroup(int idx) {
		return m_msg_groups.get(idx);
	}

	// 删除MessageGroup
	@Override
	public void deleteMessageGroupByUID(long uid) {
		LogEx.v("uid: " + uid);
		// Table rows are deleted first. If the uid has no group in the list, only the table
		// changes and listeners are not told.
		TableMessage.deleteMessages(uid);
		
		for (int i = 0; i < m_msg_groups.size(); ++i) {
			MessageGroup group = m_msg_groups.get(i);
			if (group.uid() == uid) {
				// The group's unread messages leave the total before the group is dropped, so the
				// count and the system notification stay in step.
				if (group.getUnreadMessageCount() > 0) {
					subUnreadMessageCount(group.getUnreadMessageCount());
				}
				
				m_msg_groups.remove(i);
				notifyMessageGroupsUpdate();
				break;
			}
		}
	}

	// 根据uid获取对应的MessageGroup, 如果不存在且name不为null, 则创建
	@Override
	public IMessageGroup getMessageGroupByUID(long uid, String name) {
		// 根据uid在MessageList中查找
		for (MessageGroup group : m_msg_groups) {
			if (group.uid() == uid) {
				return group;
			}
		}
		
		// 根据uid在待添加的MessageGroup列表中查找
		MessageGroup group = m_waitting_groups.get(uid);
		// With a null name, an unknown uid yields null. parseMessage reads the name with
		// optString, which gives "" rather than null, so its lookups return a group.
		if (group == null && name != null) {
			group = new MessageGroup(uid, this);
			group.setName(name);
			m_waitting_groups.put(uid, group);
		}
		
		return group;
	}

	@Override
	public void registerListener(Listener listener) {
		m_listeners.add(listener);
	}

	@Override
	public void unregisterListener(Listener listener) {
		m_listeners.remove(listener);
	}
	
	public void subUnreadMessageCount(int value) {
		// Clamps at zero: with 3 unread, subtracting 5 leaves 0 rather than -2, and reaching 0
		// also cancels the notification.
		m_unread_msg_count = m_unread_msg_count > value ? m_unread_msg_count - value : 0;
		notifyUnreadMessageUpdate();
		
		if (m_unread_msg_count == 0) {
			cancelSystemNotify();
		}
	}
	
	public void onGroupSendMessage(MessageGroup group) {
		// Removing the group and inserting it at index 0 moves it to the top. Taking it out of the
		// waiting map makes a group created by lookup visible once the user sends in it.
		m_msg_groups.remove(group);
		m_waitting_groups.remove(group.uid());
		m_msg_groups.add(0, group);
		
		notifyMessageGroupsUpdate();
	}
	
	private void notifyUnreadMessageUpdate() {
		LogEx.v("m_unread_msg_count: " + m_unread_msg_count);
		for (Listener listener : m_listeners) {
			listener.unreadMessageUpdate();
		}
	}
	
	private void notifyMessageGroupsUpdate() {
		for (Listener listener : m_listeners) {
			listener.messageGroupsUpdate();
		}
	}
	
	/**
	 * Shared by sendSystemNotify and cancelSystemNotify, so each new notification replaces the
	 * earlier one and a single cancel clears it.
	 */
	private static final int NOTIFICATION_ID = 274106087;
	
	public void parseMessages(JSONArray msgs) {
		if (msgs == null || msgs.length() == 0) {
			return;
		}
		
		final String URL_MESSAGE_ACK = "http://api.zufang.example:8080/msg_ack.php";
		JSONArray acks = new JSONArray();
		
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < msgs.length(); ++i) {
				// Duplicates still return their id, so every received message is acknowledged, not
				// only the newly stored ones.
				String ack = parseMessage(msgs.getJSONObject(i));
				acks.put(ack);	
			}
			obj.put("acks", acks);
		} catch (JSONException e) {}
		
		// All acks go out in one post queued on the user's task manager. No listener is attached,
		// so the reply is not read.
		PostTask task = new PostTask(URL_MESSAGE_ACK, ZufangApplication.instance().getHttpEngine(), false, obj, null);
		ZufangApplication.instance().getAppUser().m_task_manager.addTask(task);
		
		Collections.sort(m_msg_groups);
		notifyMessageGroupsUpdate();
		notifyUnreadMessageUpdate();
		
		// Checks the overall total, so a batch made only of duplicates still notifies if older
		// messages remain unread.
		if (m_unread_msg_count == 0) {
			return;
		}
		
		sendSystemNotify();
	}
	
	private String parseMessage(final JSONObject obj) {		
		String id = obj.optString("id");
		
		// 重复消息不保存
		if (TableMessage.hasMessage(id)) {
			LogEx.w("ignore msg has recved");
		}
		else {
			// Counted here, once per newly stored message, before the message is added to its
			// group.
			++m_unread_msg_count;
			LogEx.v("m_unread_msg_count: " + m_unread_msg_count);
			long time = obj.optLong("time");
			String name = obj.optString("name");
			String data = obj.optString("data");
			long uid = obj.optLong("from");

			MessageGroup group = (MessageGroup)getMessageGroupByUID(uid, name);
			group.addMessage(data, IMessage.STATUS_UNREAD, name, id, time);
			
			// A newly created group sits in the waiting map. Its first stored message moves it
			// into the visible list, at the end until parseMessages sorts the list.
			if (!m_msg_groups.contains(group)) {
				m_msg_groups.add(group);
				m_waitting_groups.remove(group.uid());
			}
		}
		
		return id;
	}
	
	private void sendSystemNotify() {
		LogEx.v("m_unread_msg_count: " + m_unread_msg_count);
		String show_text = "您有新的未读消息";
		Notification notifycation = new Notification(R.drawable.app_icon, show_text, System.currentTimeMillis());
		// Sound and vibration are added only when Util.inRestTime() returns false; the lights and
		// icon show either way.
		if (!Util.inRestTime()) {
			notifycation.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		}
		notifycation.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		notifycation.ledARGB = Color.GREEN;
		notifycation.ledOnMS = 500; 
		notifycation.ledOffMS = 1000;
		
		Context context = ZufangApplication.instance();
		Intent intent = new Intent(context, ActivityMessages.class);
		// SINGLE_TOP reuses an ActivityMessages already at the top of the stack instead of
		// starting another.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,	intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifycation.setLatestEventInfo(context, context.getString(R.string.app_name), show_text, pendingIntent);
		NotificationManager notification_mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification_mgr.notify(NOTIFICATION_ID, notifycation);
	}
	
	private void cancelSystemNotify() {
		LogEx.v("enter");
		NotificationManager notification_mgr = (NotificationManager)ZufangApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
	    notification_mgr.cancel(NOTIFICATION_ID);
	}

}
