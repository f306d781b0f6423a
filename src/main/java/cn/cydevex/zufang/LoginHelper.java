/*
 * login stores the type and makes this object the user's listener. It then starts the SINA login
 * directly, or runs the TencentAuth flow and passes its tokens to the user. onLoginStateChange
 * ignores the LOGGING state; any other state detaches the listener and reports true only for
 * STATE_HAS_LOGIN.
 */
package cn.cydevex.zufang;

import android.app.Activity;

import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.model.ZufangApplication;

import com.tencent.tauth.TencentAuth;

/**
 * Runs the chosen sign-in, then the user's login, and tells the listener how it ended.
 */
public class LoginHelper implements IUser.Listener {
	public enum LoginType {
		SINA, TENCENT
	}

	public interface OnLoginListener {
		void onLoginResult(boolean result, LoginType type);
	}

	private final Activity activity;
	private final OnLoginListener listener;
	private final IUser user = ZufangApplication.controller().getIUser();
	private LoginType type;

	public LoginHelper(Activity activity, OnLoginListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void login(LoginType type) {
		this.type = type;
		user.setListener(this);
		if (type == LoginType.SINA) {
			user.sinaLogin(activity);
		} else {
			TencentAuth.login(activity, new TencentAuth.Listener() {
				@Override
				public void onComplete(String openid, String access_token, String expires_in, String pay_token) {
					user.tencentLogin(openid, access_token, expires_in, pay_token);
				}
			});
		}
	}

	@Override
	public void onLoginStateChange() {
		int state = user.getLoginState();
		if (state != IUser.STATE_LOGGING) {
			// Cleared first so that one login reports once; later state changes of the user are no
			// longer forwarded here.
			user.setListener(null);
			listener.onLoginResult(state == IUser.STATE_HAS_LOGIN, type);
		}
	}

	@Override
	public void onSinaAuthSucc() {
	}
}
