// Stand-in for the Umeng analytics SDK: does nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;

/**
 * Every method is empty here, while the Umeng SDK records and reports these sessions and events.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void onEvent(Context context, String event, HashMap<String, String> values) {
	}
}
