/*
 * Holds one chat message: a table row id, a status, its text and a time in whole seconds. Its
 * stored form is a JSON object with a single "text" field, which getData writes and parseData
 * reads back.
 */
package cn.cydevex.zufang.model;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.StrUtil;
import cn.cydevex.zufang.controller.IMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfo implements IMessage, Comparable<MessageInfo>
{
	private int m_id;
	private int m_status = STATUS_SENDING;
	private String m_text;
	private long m_time;
	
	public MessageInfo()
	{
		// New messages take the current time in seconds, not in milliseconds.
		m_time = System.currentTimeMillis() / 1000;
	}
	
	public MessageInfo(int id, String data, int status, long time)
	{
		m_id = id;
		m_status = status;
		m_time = time;
		// Bad stored data does not throw; the text is set to "parse error" instead.
		parseData(data);
	}
	
	public int id() {return m_id;}
	public void setID(int id) {m_id = id;}
	
	public void setText(String text) {m_text = text;}
	public void setStatus(int status) {m_status = status;}
	public void resetTime() {m_time = System.currentTimeMillis() / 1000;}
	
	public String getData()
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("text", m_text);
		}
		catch(JSONException e){}
		return data.toString();
	}
	
	private void parseData(String str)
	{
		try {
			JSONObject data = new JSONObject(str);
			m_text = data.getString("text");
		} catch (JSONException e) {
			LogEx.w(e.toString());
			m_text = "parse error";
		}
	}
	
	public long time() {return m_time;}

	@Override
	public int status() {return m_status;}

	@Override
	public String text() {return m_text;}

	@Override
	public String timeStr() {
		// Time is kept in seconds, so it is scaled to milliseconds for formatting.
		return StrUtil.getDateTimeStr(m_time * 1000);
	}

	// statuses above STATUS_ME_MSG_BEGIN belong to messages sent by the local user
	@Override
	public boolean isMe() {return m_status > STATUS_ME_MSG_BEGIN;}

	@Override
	public int compareTo(MessageInfo another)
	{
		// Orders by time, then by table id for messages sent in the same second.
		if(m_time == another.m_time)
		{
			return m_id - another.m_id;
		}
		else
		{
			return (int)(m_time - another.m_time);
		}
	}
}
