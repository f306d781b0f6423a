// Stand-in for the Weibo SDK (a sign-in and share service): authorize completes at once with a
// token and uid for this device and makes the session valid.
package com.weibo.net;

import android.app.Activity;
import android.provider.Settings;

public class Weibo {
	public static final String SERVER = "https://api.weibo.com/2/";

	public interface AuthListener {
		void onComplete(String token, String uid);
	}

	private static Weibo s_instance;
	private String m_token, m_uid;

	public static synchronized Weibo getInstance() {
		if (s_instance == null)
			s_instance = new Weibo();
		return s_instance;
	}

	public static String getAppKey() {
		return "app-key";
	}

	public boolean isSessionValid() {
		return m_token != null;
	}

	public void authorize(Activity activity, AuthListener listener) {
		String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		m_uid = "sina-" + device;
		m_token = "token-" + device;
		listener.onComplete(m_token, m_uid);
	}

	public String getUid() {
		return m_uid;
	}
}
