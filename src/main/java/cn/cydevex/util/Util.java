package cn.cydevex.util;

import java.util.Calendar;

public class Util {
	/**
	 * True at night, from 22:00 to 8:00, when no sound or vibration is wanted.
	 */
	public static boolean inRestTime() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The range wraps midnight: hours 22, 23 and 0 to 7 count, and 8:00 no longer does.
		return hour >= 22 || hour < 8;
	}
}
