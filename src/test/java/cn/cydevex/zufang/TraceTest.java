/*
 * Robolectric tests of ActivityMain's house-trace tab. They cover choosing the location, the
 * condition and the distance limit, starting and stopping a trace, and TraceService finding new
 * houses. When new houses appear, the tests check the tab badge, the notification and the
 * rescheduled alarm. They also check that tracing state outlives a fresh Tracer and that a
 * connectivity broadcast starts the service again. Field initializers run in declaration order, so
 * the rental service is reset before the tracer is fetched and before start opens the trace tab.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.cydevex.stubs.RentalService;
import cn.cydevex.zufang.controller.ITracer;
import cn.cydevex.zufang.model.Tracer;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.service.TraceService;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
	private final RentalService service = TestEnv.service();
	private ActivityController<ActivityMain> controller;
	private ActivityHouseTrace trace;
	private final ITracer tracer = ZufangApplication.controller().getITracer();

	@Before
	public void start() {
		controller = TestEnv.startMain();
		trace = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_HOUSE_TRACE);
	}

	@After
	public void leave() {
		// Tracing is stopped first, because a newly built Tracer reads the tracing state back and
		// would carry it into the next test.
		tracer.stopTrace();
		controller.pause().stop().destroy();
	}

	/**
	 * The trace settings buttons are compound views whose label is the child twoTextBnText.
	 */
	private String text(int id) {
		return ((TextView) trace.findViewById(id).findViewById(R.id.twoTextBnText)).getText().toString();
	}

	private void startTrace() {
		trace.findViewById(R.id.bnOk).performClick();
		// With the default settings, tracing finds the two seeded houses near the device.
		assertTrue(TestEnv.idleUntil(() -> tracer.getHouseQuerier().size() == 2));
	}

	@Test
	public void theLocationIsPickedOnTheMapBySearchOrIsTheCurrentOne() {
		assertEquals("当前位置", text(R.id.bnTraceLoc));
		trace.findViewById(R.id.bnTraceLoc).performClick();
		ActivityController<ActivitySelectLocation> select = TestEnv.startNext(ActivitySelectLocation.class);
		((EditText) select.get().findViewById(R.id.editSearchKey)).setText("成府");
		select.get().findViewById(R.id.bnDoSearch).performClick();
		ListView names = (ListView) select.get().findViewById(R.id.listLocSearch);
		assertTrue(TestEnv.idleUntil(() -> names.getCount() == 1));
		assertEquals("海淀区成府路", names.getItemAtPosition(0));
		names.performItemClick(null, 0, 0);
		select.get().findViewById(R.id.bnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select.get()).getResultCode());

		// The selection screen was built on its own, so its result is passed to the tab by hand
		// with request code 13.
		trace.onActivityResult(13, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());
		assertEquals("已选择", text(R.id.bnTraceLoc));
		startTrace();
		// Coordinates are kept in E6 form: 39.987 degrees becomes 39987000, and 116.32 degrees
		// becomes 116320000.
		assertEquals(39987000, tracer.getCoordinate().getLatitudeE6());
		assertEquals(116320000, tracer.getCoordinate().getLongitudeE6());
	}

	@Test
	public void theConditionAndTheDistanceLimitApply() {
		trace.findViewById(R.id.bnTraceCondition).performClick();
		ActivityController<ActivityHouseFilter> filter = TestEnv.startNext(ActivityHouseFilter.class);
		filter.get().findViewById(R.id.rbShareRental).performClick();
		filter.get().findViewById(R.id.bnFilterOK).performClick();
		// The label shows 合租 even with RESULT_CANCELED and no data, so the tab reads the condition
		// from something other than a result intent.
		trace.onActivityResult(14, Activity.RESULT_CANCELED, null);
		assertEquals("合租", text(R.id.bnTraceCondition));

		trace.findViewById(R.id.bnTraceDistanceLimit).performClick();
		// Item 2 of the distance dialog is the 5000 m limit.
		TestEnv.chooseInDialog(2);
		assertEquals("5000米", ((Button) trace.findViewById(R.id.bnTraceDistanceLimit)).getText().toString());
		trace.findViewById(R.id.bnOk).performClick();
		// The two share rooms within 5000 m.
		assertTrue(TestEnv.idleUntil(() -> tracer.getHouseQuerier().size() == 2));
		assertEquals("五道口公寓 床位", tracer.getHouseQuerier().getHouse(1).title());
	}

	@Test
	public void startingListsTheTracedHousesAndStoppingReturnsToTheSettings() {
		startTrace();
		assertEquals(View.VISIBLE, trace.findViewById(R.id.viewGroupHouseTrace).getVisibility());
		assertTrue(TestEnv.texts(trace.findViewById(R.id.listHouses)).contains("华清嘉园 2室1厅1卫"));
		// Starting a trace also starts TraceService.
		Intent started = shadowOf(TestEnv.app()).getNextStartedService();
		assertEquals(TraceService.class.getName(), started.getComponent().getClassName());

		trace.findViewById(R.id.bnResetTraceCondition).performClick();
		assertFalse(tracer.isTracing());
		assertEquals(View.VISIBLE, trace.findViewById(R.id.viewGroupHouseTraceSetting).getVisibility());
	}

	@Test
	public void newHousesWhileAwayCountIntoTheBadgeAndANotificationByTheAlarm() throws Exception {
		startTrace();
		// Leaving the trace tab lets houses found now count as new and unseen.
		TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_NEARBY);
		// Copies the first house with id 300, the name 新房源, and a publish time 60 s (ptime is in
		// seconds) after now, so it is newer than any traced house.
		service.houses.add(new JSONObject(service.houses.get(0).toString()).put("id", 300).put("dn", "新房源")
				.put("ptime", System.currentTimeMillis() / 1000 + 60));

		// Runs the service by hand, as its alarm would, with flags 0 and start id 1.
		Robolectric.buildService(TraceService.class).create().startCommand(0, 1);
		assertTrue(TestEnv.idleUntil(() -> tracer.getNewHouseCount() == 1));
		assertEquals("新房源", tracer.getHouseQuerier().getHouse(0).districtName());
		// Two traced houses plus the new one, which is listed first.
		assertEquals(3, tracer.getHouseQuerier().size());
		AlarmManager alarms = (AlarmManager) TestEnv.app().getSystemService(Context.ALARM_SERVICE);
		// The service sets an alarm whose PendingIntent starts TraceService again.
		assertEquals(TraceService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// Tab index 3 is the trace tab (跟踪 is the fourth label).
		TextView badge = (TextView) controller.get().getTabHost().getTabWidget().getChildTabViewAt(3)
				.findViewById(R.id.flagTabText);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		NotificationManager nm = (NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivityMain.TAG_TAB_HOUSE_TRACE, open.getStringExtra(ActivityMain.TAB_TAG));

		// Delivering the notification's intent switches to the trace tab; seeing it clears the
		// count and makes the badge INVISIBLE, not GONE.
		controller.newIntent(open);
		assertEquals(ActivityMain.TAG_TAB_HOUSE_TRACE, controller.get().getTabHost().getCurrentTabTag());
		assertTrue(TestEnv.idleUntil(() -> tracer.getNewHouseCount() == 0));
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void tracingSurvivesARestartAndTheNetworkReceiverRestartsTheService() {
		startTrace();
		// Built afresh as after a restart, it reports tracing and the same coordinate.
		Tracer restarted = new Tracer();
		assertTrue(restarted.isTracing());
		assertEquals(tracer.getCoordinate().getLatitudeE6(), restarted.getCoordinate().getLatitudeE6());

		// Drains the services started so far, so the next one is the one the broadcast starts.
		while (shadowOf(TestEnv.app()).getNextStartedService() != null)
			;
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to its receiver.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(TestEnv.app()).getNextStartedService();
		assertNotNull(started);
		assertEquals(TraceService.class.getName(), started.getComponent().getClassName());
	}
}
