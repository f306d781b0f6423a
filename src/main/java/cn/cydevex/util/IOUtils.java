package cn.cydevex.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	/**
	 * Reads until len bytes are in buf or the stream ends; returns the count read.
	 */
	public static int read(InputStream is, byte[] buf, int len) throws IOException {
		int total = 0;
		while (total < len) {
			// read may return fewer bytes than asked, so this loops. A total below len means the
			// stream ended early.
			int n = is.read(buf, total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}
}
