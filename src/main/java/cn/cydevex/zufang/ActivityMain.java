/*
 * Builds the app's tab host with five tabs, each hosting its own activity, and serves as a
 * process-wide hub through static members. The running instance is kept in a static field so that
 * tab activities can switch tabs, show or dismiss a shared waiting dialog and request exit without
 * holding a reference to it. It listens to the tracer so the trace tab can show a badge with the
 * count of new houses. On creation it starts the analytics, update and feedback services and
 * initialises the user module; on destruction it clears the listener and dialog and closes the
 * controller.
 */
package cn.cydevex.zufang;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.zufang.controller.ITracer;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

/**
 * Responsibility: Main activity for tabs.
 */
public class ActivityMain extends TabActivity implements ITracer.Listener {
	public static final String TAB_TAG = "tab_tag";
	public static final String TAG_TAB_NEARBY = "tag_nearby";
	public static final String TAG_TAB_SEARCH = "tag_search";
	public static final String TAG_TAB_PUBLISH = "tag_publish";
	public static final String TAG_TAB_HOUSE_TRACE = "tag_house_trace";
	public static final String TAG_TAB_USER_CENTER = "tag_user_center";
	
	/**
	 * Set first in onCreate and cleared in onDestroy; each static helper that uses it checks for
	 * null and does nothing without it.
	 */
	private static ActivityMain mainActivity = null;
	/**
	 * Becomes false once a double back press starts finishing, so showDlg stops opening dialogs
	 * during shutdown.
	 */
	private static boolean isValid = false;
	private static TaskWaitingDlg dlg = null;
	/**
	 * Time of the last press that only showed the exit hint; because it starts at 0, the first
	 * press always shows the hint.
	 */
	private static long lastBackPress = 0;

	private TextView textTraceHouseCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainActivity = this;
		super.onCreate(savedInstanceState);
		isValid = true;

		MobclickAgent.onError(this);
		UmengUpdateAgent.update(this);
		MobclickAgent.updateOnlineConfig(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);

		setContentView(R.layout.activity_main);
		initView();
		
		ZufangApplication.controller().getITracer().setListener(this);
		
		ZufangApplication.controller().getIUser().init();
	}

	/**
	 * Only intents carrying TAB_TAG change the tab; an open waiting dialog is dismissed first so
	 * it does not cover the new tab.
	 */
	private void setCurrentTab(Intent intent) {
		if (intent.hasExtra(TAB_TAG)) {
			dismissDlg();
			switchTabByTag(intent.getStringExtra(TAB_TAG));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the launch intent's tab is applied again each time the activity
		// becomes visible.
		setCurrentTab(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setCurrentTab(intent);
	}
	
	private void initView() {
		addTab(R.drawable.tab_selector_nearby, TAG_TAB_NEARBY, ActivityNearby.class,
				"附近");
		addTab(R.drawable.tab_selector_search, TAG_TAB_SEARCH, ActivitySearch.class,
				"搜索");
		addTab(R.drawable.tab_selector_publish, TAG_TAB_PUBLISH, ActivityPublish.class,
				"发布");
		addTab(TAG_TAB_HOUSE_TRACE, createTraceTabView(), ActivityHouseTrace.class);		
		addTab(R.drawable.tab_selector_user_center, TAG_TAB_USER_CENTER, ActivityUserCenter.class,
				"个人");
	}

	private View createTraceTabView() {
		View tab_page = View.inflate(this, R.layout.tab_page, null);
		((ImageView) tab_page.findViewById(R.id.tab_icon)).setBackgroundResource(R.drawable.tab_selector_trace);
		((TextView) tab_page.findViewById(R.id.tab_text)).setText("跟踪");
		// The badge field must be assigned before onNewHouseCountUpdate, which writes to it.
		textTraceHouseCount = (TextView) tab_page.findViewById(R.id.flagTabText);
		onNewHouseCountUpdate();

		return tab_page;
	}

	/**
	 * Overload for a ready-made indicator view, used by the trace tab that carries the badge.
	 */
	protected void addTab(String tag, View v, Class<?> tab_activity ) {
		final TabHost tab_host = getTabHost();

		Intent intent = new Intent(this, tab_activity);
		TabHost.TabSpec spec = tab_host.newTabSpec(tag).setIndicator(v)
				.setContent(intent);
		tab_host.addTab(spec);
	}
	
	protected void addTab(int tab_icon_id, String tag, Class<?> tab_activity,
			String text) {
		final TabHost tab_host = getTabHost();

		View tab_page = View.inflate(this, R.layout.tab_page, null);
		((ImageView) tab_page.findViewById(R.id.tab_icon))
				.setImageResource(tab_icon_id);
		((TextView) tab_page.findViewById(R.id.tab_text)).setText(text);
		Intent intent = new Intent(this, tab_activity);
		TabHost.TabSpec spec = tab_host.newTabSpec(tag).setIndicator(tab_page)
				.setContent(intent);
		tab_host.addTab(spec);
	}

	@Override
	protected void onDestroy() {
		// The tracer listener is removed together with the field, so no count update reaches the
		// nulled badge.
		textTraceHouseCount = null;
		ZufangApplication.controller().getITracer().setListener(null);
		
		super.onDestroy();

		if (dlg != null) {
			if (dlg.isShowing()) {
				dlg.dismiss();
			}
			dlg.clear();
			dlg = null;
		}

		mainActivity = null;

		ZufangApplication.controller().close();
	}

	public static void backPressed() {
		if (mainActivity != null) {
			long currentTime = System.currentTimeMillis();
			// Two presses less than 3000 ms apart exit. Example: after a hint at 10000 ms, a press
			// at 12500 ms finishes the activity, while a press at 13500 ms shows the hint again
			// and becomes the new reference time.
			if (currentTime - lastBackPress < 3000) {
				isValid = false;
				mainActivity.finish();
			} else {
				Toast.makeText(mainActivity, "再按一次返回键，退出程序", Toast.LENGTH_SHORT)
						.show();
				lastBackPress = currentTime;
			}
		}
	}

	public static void showDlg(String msg) {
		showDlg(msg, null);
	}

	/**
	 * Reuses one TaskWaitingDlg built on the main activity and hands it the new message and cancel
	 * listener on each call.
	 */
	public static void showDlg(String msg,
			TaskWaitingDlg.CancelTaskListener cancelListener) {
		if (isValid && (mainActivity != null)) {
			if (dlg == null) {
				dlg = new TaskWaitingDlg(mainActivity);
			}

			dlg.show(msg, cancelListener);
		}
	}

	public static void dismissDlg() {
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	public static boolean isDlgShowing() {
		return (dlg != null) ? dlg.isShowing() : false;
	}

	public static boolean switchTabByTag(String tabTag) {
		boolean bRet = false;
		if (mainActivity != null) {
			mainActivity.getTabHost().setCurrentTabByTag(tabTag);
			bRet = true;
		}
		
		return bRet;
	}

	@Override
	public void onNewHouseCountUpdate() {
		int count = ZufangApplication.controller().getITracer().getNewHouseCount();
		// A count of 0 hides the badge; any other value is shown as its decimal text.
		if (count != 0) {
			textTraceHouseCount.setText(Integer.valueOf(count).toString());
			textTraceHouseCount.setVisibility(View.VISIBLE);
		} else {
			textTraceHouseCount.setVisibility(View.INVISIBLE);
		}
	}
}
