// Stand-in for the WeChat SDK's factory: WeChat counts as installed when the device has package
// com.tencent.mm, and sendReq hands the text and the scene to that package with an Intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	public static final String WX_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND = "com.tencent.mm.action.SEND";

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled())
					return false;
				// Text only: other media objects throw here; the SDK sends them too.
				SendMessageToWX.Req r = (SendMessageToWX.Req) req;
				Intent intent = new Intent(ACTION_SEND).setPackage(WX_PACKAGE)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("transaction", r.transaction).putExtra("scene", r.scene)
						.putExtra(Intent.EXTRA_TEXT, ((WXTextObject) r.message.mediaObject).text);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
