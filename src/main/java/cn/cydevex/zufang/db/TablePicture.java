package cn.cydevex.zufang.db;

import cn.cydevex.util.StrUtil;
import cn.cydevex.zufang.model.ZufangApplication;

public class TablePicture {
	/**
	 * The cache file of a picture's url, named from the url's MD5; never null.
	 */
	public static String getPath(String url) {
		// The same url always maps to the same file; no separator is put between the cache path
		// and the hash.
		return ZufangApplication.instance().getCachePath() + StrUtil.toMD5Hex(url);
	}
}
