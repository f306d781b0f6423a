/*
 * Passes a house between screens as two int extras in an Intent, a source code and an index, and
 * turns them back into the house object. addHouseInfo writes the extras under the same keys that
 * getHouseFromIntent reads. getHouse picks the house collection for the source from the
 * application controller and asks it for the house at the index. For example, addHouseInfo(intent,
 * kHouseSearch, 3) later resolves to the search collection's getHouse(3).
 */
package cn.cydevex.zufang;

import android.content.Intent;

import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IHouseCollection;
import cn.cydevex.zufang.model.ZufangApplication;

public class TransData {
	public final static String kHouseSource	= "house_source";
	public final static String kHouseIndex = "house_id";
	
	/**
	 * Source codes; each value selects one case in getHouse.
	 */
	public final static int kHouseNearBy = 0;
	public final static int kHouseSearch = 1;
	public final static int kHouseMyFavorite = 2;
	public final static int kHouseMyRecentContact = 3;
	public final static int kHouseMyPublish = 4;
	public final static int kHouseTrace = 5;
	
	/**
	 * A missing source defaults to nearby and a missing index to -1, which is passed to the
	 * collection as is.
	 */
	public static IHouse getHouseFromIntent(Intent intent){
		return getHouse(intent.getIntExtra(kHouseSource, kHouseNearBy), 
				intent.getIntExtra(kHouseIndex, -1));
	}
	
	public static IHouse getHouse(int houseSource, int houseIndex){
		IHouseCollection	querier = null;
		switch (houseSource) {
		case kHouseNearBy:
			querier = ZufangApplication.controller().getINearby().getHouseQuerier();
			break;
		case kHouseSearch:
			querier = ZufangApplication.controller().getISearch().getHouseQuerier();
			break;
		case kHouseMyFavorite: {
			querier = ZufangApplication.controller().getIUser().getFavoriteHouseList();
			break;
		}
		case kHouseMyRecentContact: {
			querier = ZufangApplication.controller().getIUser().getContactHouseList();
			break;
		}
		case kHouseMyPublish: {
			querier = ZufangApplication.controller().getIUser().getPublishHouseList();
			break;
		}
		case kHouseTrace: {
			querier = ZufangApplication.controller().getITracer().getHouseQuerier();
			break;
		}
		// An unknown source code yields null without touching any collection.
		default:
			return null;
		}
		return querier.getHouse(houseIndex);
	}
	
	public static void addHouseInfo(Intent intent,int houseSource, int houseIndex){
		intent.putExtra(kHouseSource, houseSource);
		intent.putExtra(kHouseIndex, houseIndex);
	}
}
