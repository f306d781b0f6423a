/*
 * Filter settings for house searches: rental type, share type, bedroom count, and indexes for
 * price and distance, with hasChange and isEmpty to check them.
 */
package cn.cydevex.zufang.controller;

public interface IHouseFilter {
	/**
	 * NO_LIMIT is 0, so it never matches a rental or share code, which start at 1.
	 */
	public static final int NO_LIMIT = 0;
	
	public static final int RENTAL_ENTIRETY = 1;
	public static final int RENTAL_SHARE = 2;
	
	public static final int SHARE_MASTER_BEEDROOM = 1;
	public static final int SHARE_SUBALTERN_ROOM = 2;
	public static final int SHARE_SEPARATE_ROOM = 3;
	public static final int SHARE_BED = 4;

	public static final int BEDROOM_COUNT_MAX = 5;
	
	/**
	 * These tables are built by the static methods below when the interface is first initialized.
	 */
	public static final int ENTIRETY_PRICE_POINTS[] = createEntiretyPricePoints();
	public static final int SHARE_PRICE_POINTS[] = createSharePricePoints();
	public static final int DISTANCE_POINTS[] = {1000, 2000, 5000};

	public static int[] createEntiretyPricePoints(){
		int[] p = new int[5];
		p[0] = 0;
		p[1] = 1500;
		p[2] = 3000;
		p[3] = 5000;
		p[4] = 8000;
		
		return p;
	}
	
	public static int[] createSharePricePoints(){
		// The array length comes from SHARE_BED, which is 4, so there are four points: 0, 800,
		// 1500 and 2500.
		int[] p = new int[SHARE_BED];
		p[0] = 0;
		p[1] = 800;
		p[2] = 1500;
		p[3] = 2500;
		return p;
	}
	
	public boolean isEmpty();
	public boolean hasChange();
	
	public boolean setRentalType(int type);
	public int getRentalType();
	
	//BEDROOM_COUNT_MAX表示更高
	public boolean setBedroomCount(int count);
	public int getBedroomCount();
	
	public boolean setShareType(int type);
	public int getShareType();
	
	public boolean setEntiretyPriceIndex(int newLevel);
	public int getEntiretyPriceIndex();
	
	public boolean setSharePriceIndex(int newLevel);
	public int getSharePriceIndex();
	
	public boolean setDistanceLimitIndex(int newLimit);
	public int getDistanceLimitIndex();
}
