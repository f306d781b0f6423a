/*
 * Holds the conversation with one other user, keyed by uid, both in memory and in the local
 * message table. The constructor loads the stored rows in time order. Incoming messages arrive
 * through addMessage, and outgoing ones through sendMessage or reSendMessage, both of which pass
 * through doSend. doSend posts each message and maps its task to the message, so that onTaskFinish
 * can set the delivery status. Listeners hear of list, status and unread changes, and the owning
 * manager is told of sends and read counts.
 */
package cn.cydevex.zufang.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IMessage;
import cn.cydevex.zufang.controller.IMessageGroup;
import cn.cydevex.zufang.db.TableMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageGroup implements IMessageGroup, Comparable<MessageGroup>, HttpTask.Listener
{
	/**
	 * The column order here must match the COL_INDEX_ constants below.
	 */
	private static final String []COLUMNS =
	{
		TableMessage.COL_ID,
		TableMessage.COL_DATA,
		TableMessage.COL_STATUS,
		TableMessage.COL_NAME,
		TableMessage.COL_TIME
	};
	
	private static final int COL_INDEX_ID = 0;
	private static final int COL_INDEX_DATA = 1;
	private static final int COL_INDEX_STATUS = 2;
	private static final int COL_INDEX_NAME = 3;
	private static final int COL_INDEX_TIME = 4;
	
	private final long m_uid;
	private final MessageManager m_manager;
	private final ArrayList<MessageInfo> m_messages = new ArrayList<MessageInfo>();
	private final HashMap<PostTask, MessageInfo> m_sending_msgs = new HashMap<PostTask, MessageInfo>();
	private final HashSet<Listener> m_listeners = new HashSet<Listener>();
	private long m_last_msg_time;
	private String m_name;
	private int m_unread_msg_count;
	
	public MessageGroup(long uid, MessageManager manager)
	{
		m_uid = uid;
		m_manager = manager;
		initMessages();
	}
	
	private void initMessages()
	{
		SQLiteDatabase db = ZufangApplication.instance().getDB();
		// Rows come back sorted by time, so the last row read is the newest.
		String selection = TableMessage.COL_UID + "=" + m_uid;
		Cursor cursor = db.query(TableMessage.TABLE_NAME, COLUMNS, selection, 
				null, null, null, TableMessage.COL_TIME);
		while(cursor.moveToNext())
		{
			int id = cursor.getInt(COL_INDEX_ID);
			String data = cursor.getString(COL_INDEX_DATA);
			int status = cursor.getInt(COL_INDEX_STATUS);
			String name = cursor.getString(COL_INDEX_NAME);
			long time = cursor.getLong(COL_INDEX_TIME);
			if(IMessage.STATUS_UNREAD == status) {++m_unread_msg_count;}
			MessageInfo message = new MessageInfo(id, data, status, time);
			m_messages.add(message);
			// Each row overwrites the name, so the group ends up with the name stored on its
			// newest message.
			m_name = name;
		}
		cursor.close();
		if(0 != m_messages.size())
		{
			// An empty history leaves the last time at 0, which sorts the group after groups that
			// have messages.
			m_last_msg_time = m_messages.get(m_messages.size() - 1).time();
		}
	}
	
	public void addMessage(String data, int status, String name, String sid, long time)
	{
		// Only this group's unread count rises here; this method leaves the manager's total
		// unchanged.
		if(IMessage.STATUS_UNREAD == status) {++m_unread_msg_count;}
		int db_id = TableMessage.insert(data, status, m_uid, name, sid, time);
		MessageInfo msg = new MessageInfo(db_id, data, status, time);
		m_messages.add(msg);
		m_last_msg_time = time;
		notifyMessagesUpdate();
		notifyUnreadMessageUpdate();
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	@Override
	public IMessage lastMessage()
	{
		return (0 == m_messages.size()) ? null : 
			m_messages.get(m_messages.size() - 1);
	}

	@Override
	public long uid() {return m_uid;}

	@Override
	public String name() {return m_name;}

	@Override
	public void sendMessage(String text)
	{
		// A new message takes the current time in seconds and starts in memory with the sending
		// status.
		MessageInfo msg = new MessageInfo();
		msg.setText(text);
		String data = msg.getData();
		// stored as failed until the server confirms delivery
		int id = TableMessage.insert(data, IMessage.STATUS_SEND_FAIL, m_uid, m_name, 
				null, msg.time());
		// The table row id is kept so that later status updates can find the row.
		msg.setID(id);
		doSend(msg);
	}
	
	@Override
	public void registerListener(Listener listener)
	{
		m_listeners.add(listener);
	}
	
	@Override
	public void unregisterListener(Listener listener)
	{
		m_listeners.remove(listener);
	}

	@Override
	public int compareTo(MessageGroup another)
	{
		if(m_last_msg_time == another.lastMessageTime())
		{
			// Groups with the latest message come first; on equal times the higher uid comes
			// first. The longs are compared whole, as a difference cast to int could wrap.
			return Long.compare(another.uid(), m_uid);
		}
		return Long.compare(another.lastMessageTime(), m_last_msg_time);
	}

	@Override
	public int getMessageCount() {return m_messages.size();}

	@Override
	public IMessage getMessage(int index) {return m_messages.get(index);}

	@Override
	public void reSendMessage(int index)
	{
		if(index < 0 || index >= m_messages.size())
		{
			LogEx.e("invalid index: " + index);
			return;
		}
		
		// The message is taken out of its place, and doSend appends it again with a fresh time, so
		// a resent message moves to the end of the list.
		MessageInfo msg = m_messages.remove(index);
		if(IMessage.STATUS_SEND_FAIL != msg.status())
		{
			LogEx.e("can't resend, status: " + msg.status());
		}
		
		msg.resetTime();
		doSend(msg);
	}
	
	public long lastMessageTime()
	{
		return m_last_msg_time;
	}
	
	@Override
	public void onTaskFinish(HttpTask task)
	{
		// Each task is removed from the map when it finishes, so a second report for the same task
		// is ignored.
		MessageInfo msg = m_sending_msgs.remove(task);
		if(null == msg)
		{
			LogEx.w("can't find msg in m_sending_msgs");
			return;
		}
		
		// MessageInfo has no equals method of its own, so this finds the same object; a message no
		// longer in the list is skipped.
		int index = m_messages.indexOf(msg);
		if(-1 == index)
		{
			LogEx.w("can't find msg in m_messages");
			return;
		}
		
		LogEx.v("id: " + msg.id() + ", http status: " + task.m_result._status);
		if(200 == task.m_result._status)
		{
			// Delivered: the server id and time are saved with the status.
			msg.setStatus(IMessage.STATUS_SEND_SUCC);
			for(Listener listener : m_listeners)
			{
				listener.onMessageStatusUpdate(index);
			}
			// The server id and time are written only to the table; the in-memory time keeps the
			// local send time.
			String sid = task.m_result._obj.optString("id");
			long time = task.m_result._obj.optLong("time");
			TableMessage.updateMessage(msg.id(), IMessage.STATUS_SEND_SUCC, sid, time);
		}
		else
		{
			// The table row already holds the failed status from sendMessage, so only memory and
			// listeners change here.
			msg.setStatus(IMessage.STATUS_SEND_FAIL);
			for(Listener listener : m_listeners)
			{
				listener.onMessageStatusUpdate(index);
			}
		}
	}

	@Override
	public int getUnreadMessageCount()
	{
		return m_unread_msg_count;
	}

	@Override
	public void setMessagesRead()
	{
		// With nothing unread, neither the listeners nor the manager are called.
		if(0 == m_unread_msg_count) {return;}
		
		for(int i = 0; i < m_messages.size(); ++i)
		{
			MessageInfo msg = m_messages.get(i);
			if(IMessage.STATUS_UNREAD == msg.status())
			{
				setMessageStatus(i, msg, IMessage.STATUS_READ, true);
			}
		}
		// The manager's total is lowered by this group's count before the count is set to zero.
		m_manager.subUnreadMessageCount(m_unread_msg_count);
		m_unread_msg_count = 0;
		notifyUnreadMessageUpdate();
	}
	
	/**
	 * Sets the status, saves it to the table when asked, and tells listeners that the row at index
	 * changed.
	 */
	private void setMessageStatus(int index, MessageInfo msg, int status, boolean update_db)
	{
		msg.setStatus(status);
		if(update_db)
		{
			TableMessage.updateMessageStatus(msg.id(), status);
		}
		for(Listener listener : m_listeners)
		{
			listener.onMessageStatusUpdate(index);
		}
	}
	
	private void doSend(MessageInfo msg)
	{
		// The message is shown before it is sent, and m_last_msg_time moves to its time before the
		// manager is told of the send.
		m_messages.add(msg);
		notifyMessagesUpdate();
		m_last_msg_time = msg.time();
		m_manager.onGroupSendMessage(this);
		
		JSONObject post_args = new JSONObject();
		try
		{
			post_args.put("to", m_uid);
			post_args.put("name", ZufangApplication.instance().getAppUser().name());
			post_args.put("data", msg.getData());
		}
		catch(JSONException e)
		{
			LogEx.w(e.toString());
		}
		PostTask task = new PostTask("http://wap.rental.example:8080/msg_send.php", 
				ZufangApplication.instance().getHttpEngine(), false, post_args, this);
		// The task must be in the map before it runs so that onTaskFinish can find its message;
		// the user's task manager runs it.
		m_sending_msgs.put(task, msg);
		ZufangApplication.instance().getAppUser().m_task_manager.addTask(task);
	}
	
	private void notifyUnreadMessageUpdate()
	{
		for(Listener listener : m_listeners)
		{
			listener.onUnreadMessageUpdate();
		}
	}
	
	private void notifyMessagesUpdate()
	{
		for(Listener listener : m_listeners)
		{
			listener.onMessagesUpdate();
		}
	}
}
