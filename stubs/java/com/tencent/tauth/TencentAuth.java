// Stand-in for the Tencent sign-in SDK (a sign-in service): completes at once with openid,
// access_token, expires_in and pay_token for this device.
package com.tencent.tauth;

import android.app.Activity;
import android.provider.Settings;

public class TencentAuth {
	public interface Listener {
		void onComplete(String openid, String access_token, String expires_in, String pay_token);
	}

	public static void login(Activity activity, Listener listener) {
		String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		listener.onComplete("qq-" + device, "token-" + device, "7776000", "pay-" + device);
	}
}
