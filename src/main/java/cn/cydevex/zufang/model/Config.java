package cn.cydevex.zufang.model;

/**
 * Every member is a compile-time constant, so a changed value needs its callers rebuilt.
 */
public class Config {
	public static final String BAIDU_KEY = "baidu-map-key";
	public static final String WX_APP_ID = "wx-app-id";
	/**
	 * The reverse geocoder; "lat,lng" is appended.
	 */
	public static final String URL_BAIDU_GEO = "http://api.map.baidu.com/geocoder?output=json&location=";
}
