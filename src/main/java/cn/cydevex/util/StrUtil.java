package cn.cydevex.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StrUtil {
	/**
	 * Lower-case hex of the MD5 of the string's UTF-8 bytes.
	 */
	public static String toMD5Hex(String str) {
		try {
			// A null str throws inside the try, so it returns null like any other failure.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDateTimeStr(long ms) {
		// A new formatter is built on each call and uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/**
	 * The age of a moment: under a minute "刚刚", then minutes, hours and days.
	 */
	public static String getTimeIntervalUpToNow(long ms) {
		// Integer division truncates: 59 s ago gives 0, so 刚刚, and 90 min gives 1小时前. Future times
		// also give 刚刚.
		long min = (System.currentTimeMillis() - ms) / 60000;
		if (min < 1)
			return "刚刚";
		if (min < 60)
			return min + "分钟前";
		if (min < 24 * 60)
			return min / 60 + "小时前";
		return min / (24 * 60) + "天前";
	}

	/**
	 * The device's own number, or null when it is not known.
	 */
	public static String getPhoneNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			// A missing permission also ends in null through the catch.
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean checkPhoneNum(String num) {
		// matches needs the whole string: 12345678901 passes, while a leading +86 or a space
		// fails.
		return num != null && num.matches("1\\d{10}");
	}
}
