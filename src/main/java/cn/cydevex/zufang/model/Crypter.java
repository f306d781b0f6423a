package cn.cydevex.zufang.model;

import android.util.Base64;

public class Crypter {
	/**
	 * The phone number field "p" is Base64 of the number's UTF-8 bytes; null when it can't be read.
	 */
	public static String decrypt(String str) {
		try {
			// Any failure in decoding, including input that is not Base64, gives null rather than
			// an exception.
			return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
