package cn.cydevex.zufang;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that replace Robolectric's stand-ins for the tab classes, so that TabActivity,
 * TabHost and their child activities run their real code (named in robolectric.properties).
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/**
	 * ActivityThread asks this whether a tab's activity belongs to the SDK sandbox: it never does.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// A tab's intent is never taken for a sandbox activity, so it starts as an ordinary
			// activity.
			return false;
		}
	}

	/**
	 * TabActivity extends ActivityGroup, whose LocalActivityManager hosts the tab activities, so
	 * that class runs its real code too.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}
}
