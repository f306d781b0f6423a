/*
 * The user's session: two login methods, a login state among the three STATE codes, and the user's
 * messages plus publish, favorite and contact house lists. One listener hears login state changes
 * and authorization success.
 */
package cn.cydevex.zufang.controller;

import android.app.Activity;

public interface IUser {
	public static final int STATE_NO_LOGIN = 0;
	public static final int STATE_LOGGING = 1;
	public static final int STATE_HAS_LOGIN = 2;
	
	public static interface Listener{
		public void onLoginStateChange();
		public void onSinaAuthSucc();
	}

	public void init();
	
	public int getLoginState();
	
	public void setListener(Listener l);
	//QQ登陆回调
	public void tencentLogin(String openid, String access_token, String expires_in, String pay_token);
	public void sinaLogin(Activity a);
	public void refresh();
	
	public String name();
	public IMessageManager getIMessageManager();
	public IHouseList getPublishHouseList();
	public IHouseList getFavoriteHouseList();
	public IHouseList getContactHouseList();
}
