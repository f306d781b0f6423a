/*
 * Read-only view of one house listing, with its text fields, pictures, location and distance. It
 * also has actions to mark it as a favorite, record a contact and report it.
 */
package cn.cydevex.zufang.controller;

import com.baidu.mapapi.GeoPoint;

public interface IHouse {
	/**
	 * Contact methods numbered 0 to 2, of the kind addRecentContact takes.
	 */
	public static final int CONTACT_BY_MESSAGE = 0;
	public static final int CONTACT_BY_CALL = 1;
	public static final int CONTACT_BY_SMS = 2;
	
	/**
	 * Report reasons numbered 0 to 2, of the kind report takes.
	 */
	public static final int REPORT_AGENT = 0;	//中介
	public static final int REPORT_NOT_EXIST = 1; //不存在
	public static final int REPORT_EXIST = 2; //已存在
	
	/**
	 * The publisher's account, whom a message goes to; 0 when there is none.
	 */
	public long uid();
	public String title();
	public String description();
	public String houseType();
	public String floor();
	public String area();
	public String location();
	public String rentShort();
	public String rentLong();
	public String contact();
	public String phoneNumber();
	public String publishTimeStr();
	
	public IPicture getCoverPicture();
	public IPicture getLocMapPic();
	public IPicture[] getPictures();
	public IPicture[] getThumbnails();
	
	public void setFavorite(boolean favor);
	public boolean isFavorite();
	public String distance();
	public GeoPoint getGeoPoint();
	public String districtName();
	
	public void addRecentContact(int contactMethod);
	
	public void report(int reportType);
}
