/*
 * The login state moves from STATE_NO_LOGIN to STATE_LOGGING when a Sina or Tencent token is
 * posted. It reaches STATE_HAS_LOGIN after the engine's LoginTask succeeds, or when init finds a
 * saved uid and password. Both network steps report to onTaskFinish, which tells them apart by
 * task type: a PostTask result carries the uid, password and name, and any other task means the
 * engine login finished. Reaching the logged-in state always notifies the listener, starts
 * MessageService and refreshes the published houses. The three house lists and the message manager
 * are created lazily on first access.
 */
package cn.cydevex.zufang.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.HttpTaskManager;
import cn.cydevex.netlib.LoginTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.zufang.controller.IHouseList;
import cn.cydevex.zufang.controller.IMessageManager;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.service.MessageService;

import com.weibo.net.Weibo;

/**
 * The account: signs in through Sina or Tencent, then the rental service's login.php, then the
 * engine's nonce and auth; keeps the login in preferences and the user's house lists and messages.
 */
public class User implements IUser, HttpTask.Listener {
	private static final String URL_LOGIN = "http://api.zufang.example:8080/login.php";
	private static final String URL_NONCE = "http://api.zufang.example:8080/nonce.php";
	private static final String URL_AUTH = "http://api.zufang.example:8080/auth.php";
	private static final String URL_MSG_QUERY = "http://api.zufang.example:8080/msg_query.php";
	private static final String SAVE_KEY_UID = "user_uid";
	private static final String SAVE_KEY_PASSWORD = "user_password";
	private static final String SAVE_KEY_NAME = "user_name";
	private static final int QUERY_MESSAGE_INTERVAL_SEC = 30;

	HttpTaskManager m_task_manager = new HttpTaskManager(1);
	private int m_state = STATE_NO_LOGIN;
	private long m_uid;
	private String m_password, m_name;
	private boolean m_sina_login;
	private Listener m_listener;
	private HouseList m_favorite_houses, m_contact_houses;
	private PublishHouseList m_publish_houses;
	private MessageManager m_msg_mgr;

	/**
	 * Restores a saved login.
	 */
	@Override
	public void init() {
		// Runs only from the logged-out state, so a call made during or after a login leaves the
		// current session alone.
		if (m_state != STATE_NO_LOGIN)
			return;
		SharedPreferences pf = ZufangApplication.instance().getPreferences();
		m_uid = pf.getLong(SAVE_KEY_UID, 0);
		m_password = pf.getString(SAVE_KEY_PASSWORD, null);
		m_name = pf.getString(SAVE_KEY_NAME, null);
		// Both a nonzero uid and a password are needed; if either is missing the user stays logged
		// out. The saved credentials are handed to the engine with setInfo instead of running a
		// LoginTask.
		if (m_uid != 0 && m_password != null) {
			ZufangApplication.instance().getHttpEngine().setInfo(URL_NONCE, URL_AUTH, m_uid, m_password, null);
			onLogin();
		}
	}

	/**
	 * Refuses while logged in, as the tracer does while tracing.
	 */
	public boolean close() {
		// When not logged in, the task manager is always closed, and each list or manager is
		// closed only if it was ever created; ones never requested stay null.
		if (m_state == STATE_HAS_LOGIN)
			return false;
		m_task_manager.close();
		if (m_favorite_houses != null)
			m_favorite_houses.close();
		if (m_contact_houses != null)
			m_contact_houses.close();
		if (m_publish_houses != null)
			m_publish_houses.close();
		if (m_msg_mgr != null)
			m_msg_mgr.close();
		return true;
	}

	@Override
	public int getLoginState() {
		return m_state;
	}

	@Override
	public void setListener(Listener listener) {
		m_listener = listener;
	}

	@Override
	public void tencentLogin(String openid, String access_token, String expires_in, String pay_token) {
		m_sina_login = false;
		login("tencent", openid, access_token);
	}

	@Override
	public void sinaLogin(Activity a) {
		Weibo.getInstance().authorize(a, new Weibo.AuthListener() {
			@Override
			public void onComplete(String token, String uid) {
				m_sina_login = true;
				login("sina", uid, token);
			}
		});
	}

	private void login(String type, String openid, String token) {
		m_state = STATE_LOGGING;
		notifyLoginStateChange();
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("openid", openid);
			obj.put("token", token);
		} catch (JSONException e) {
		}
		new PostTask(URL_LOGIN, ZufangApplication.instance().getHttpEngine(), true, obj, this).execute();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// Any non-200 status, from either the login post or the engine login, resets the state to
		// STATE_NO_LOGIN and shows the failure toast.
		if (200 != task.m_result._status) {
			m_state = STATE_NO_LOGIN;
			Toast.makeText(ZufangApplication.instance(), "登录失败", Toast.LENGTH_SHORT).show();
			notifyLoginStateChange();
		} else if (task instanceof PostTask) {
			// optLong and optString give 0 and empty strings for missing fields instead of
			// throwing; these values are held in fields and saved only after the engine login
			// succeeds.
			JSONObject obj = task.m_result._obj;
			m_uid = obj.optLong("uid");
			m_password = obj.optString("password");
			m_name = obj.optString("name");
			new LoginTask(URL_NONCE, URL_AUTH, ZufangApplication.instance().getHttpEngine(), m_uid,
					m_password, this).execute();
		} else {
			// Saving happens only after the engine login succeeds, so init on a later start
			// restores only a login that worked.
			SharedPreferences.Editor editor = ZufangApplication.instance().getPreferences().edit();
			editor.putLong(SAVE_KEY_UID, m_uid);
			editor.putString(SAVE_KEY_PASSWORD, m_password);
			editor.putString(SAVE_KEY_NAME, m_name);
			editor.commit();
			onLogin();
			// Only the Sina path sets m_sina_login to true, so a Tencent login never calls
			// onSinaAuthSucc.
			if (m_sina_login && m_listener != null)
				m_listener.onSinaAuthSucc();
		}
	}

	private void onLogin() {
		m_state = STATE_HAS_LOGIN;
		notifyLoginStateChange();
		MessageService.start();
		refresh();
	}

	private void notifyLoginStateChange() {
		if (m_listener != null)
			m_listener.onLoginStateChange();
	}

	/**
	 * Syncs the published houses with the service.
	 */
	@Override
	public void refresh() {
		if (m_state == STATE_HAS_LOGIN)
			getPublishHouses().refresh();
	}

	public int queryMessageIntervalSec() {
		return QUERY_MESSAGE_INTERVAL_SEC;
	}

	/**
	 * Queued on m_task_manager rather than executed directly. A 200 answer passes its msgs array
	 * to the message manager, which is created here if needed.
	 */
	public void queryMessage() {
		m_task_manager.addTask(new PostTask(URL_MSG_QUERY, ZufangApplication.instance().getHttpEngine(),
				false, new JSONObject(), new HttpTask.Listener() {
					@Override
					public void onTaskFinish(HttpTask task) {
						if (200 == task.m_result._status)
							getMessageManager().parseMessages(task.m_result._obj.optJSONArray("msgs"));
					}
				}));
	}

	@Override
	public String name() {
		return m_name;
	}

	public MessageManager getMessageManager() {
		if (m_msg_mgr == null)
			m_msg_mgr = new MessageManager();
		return m_msg_mgr;
	}

	@Override
	public IMessageManager getIMessageManager() {
		return getMessageManager();
	}

	public HouseList getFavoriteHouses() {
		if (m_favorite_houses == null)
			m_favorite_houses = new HouseList(IHouseList.LIST_FAVORITE);
		return m_favorite_houses;
	}

	public HouseList getContactHouses() {
		if (m_contact_houses == null)
			m_contact_houses = new HouseList(IHouseList.LIST_CONTACT);
		return m_contact_houses;
	}

	public PublishHouseList getPublishHouses() {
		if (m_publish_houses == null)
			m_publish_houses = new PublishHouseList();
		return m_publish_houses;
	}

	@Override
	public IHouseList getPublishHouseList() {
		return getPublishHouses();
	}

	@Override
	public IHouseList getFavoriteHouseList() {
		return getFavoriteHouses();
	}

	@Override
	public IHouseList getContactHouseList() {
		return getContactHouses();
	}
}
