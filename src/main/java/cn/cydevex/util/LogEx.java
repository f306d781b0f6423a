/*
 * Each level method prefixes the message through where(), which reads stack frame 2: frame 0 is
 * where(), frame 1 is the level method, and frame 2 is its caller. Adding another call layer
 * between them would shift which name is logged.
 */
package cn.cydevex.util;

import android.util.Log;

/**
 * Logs under one tag; each message is prefixed by the calling class and method.
 */
public class LogEx {
	private static final String TAG = "zufang";

	private static String where() {
		StackTraceElement e = new Throwable().getStackTrace()[2];
		String cls = e.getClassName();
		String method = e.getMethodName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + method.substring(method.lastIndexOf('$') + 1) + ": ";
	}

	public static void v(String msg) {
		Log.v(TAG, where() + msg);
	}

	public static void d(String msg) {
		Log.d(TAG, where() + msg);
	}

	public static void i(String msg) {
		Log.i(TAG, where() + msg);
	}

	public static void w(String msg) {
		Log.w(TAG, where() + msg);
	}

	public static void e(String msg) {
		Log.e(TAG, where() + msg);
	}
}
