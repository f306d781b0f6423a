/*
 * Holds the fields of a new house listing, set one by one, plus a submit call. The single listener
 * given to setListener learns through onFinish whether it succeeded. It also gives share texts.
 */
package cn.cydevex.zufang.controller;

import java.io.File;

public interface IHousePublisher {
	//出租方式
	public static final int RENTAL_ENTIRETY = 1;
	public static final int RENTAL_SHARE = 2;
	//合租方式
	public static final int SHARE_MASTER_BEEDROOM = 1;
	public static final int SHARE_SUBALTERN_ROOM = 2;
	public static final int SHARE_SEPARATE_ROOM = 3;
	public static final int SHARE_BED = 4;
	
	public static interface Listener{
		public void onFinish(boolean succ);
	}
	
	public void submit();
	public void setListener(Listener l);
	
	public void setDistrictName(String str);
	public void setRentalType(int type);
	public void setPhoneNumber(String phoneNumebr);
	public void setRoomCount(int bedroomCount, int guestroomCount, int bathroomCount);
	public void setRent(int rent);
	public void setArea(int area);
	public void setPictures(File[] pictures);
	public void setDescription(String description);
	public void setShareType(int type);
	
	public String getWXShareText();
	public String getSinaShareText();
	
}
