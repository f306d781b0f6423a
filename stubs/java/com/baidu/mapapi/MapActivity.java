// Stand-in for the Baidu map SDK's map activity: a plain Activity.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager mgr) {
		return mgr != null;
	}

	protected abstract boolean isRouteDisplayed();
}
