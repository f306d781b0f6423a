/*
 * On the broadcast it receives, creates a WeChat API object without an app id and then registers
 * the configured app id with it.
 */
package cn.cydevex.zufang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.cydevex.zufang.model.Config;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXRegisterReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp(Config.WX_APP_ID);
	}

}
