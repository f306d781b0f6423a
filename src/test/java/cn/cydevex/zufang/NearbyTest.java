/*
 * Robolectric tests for the nearby tab: the sort and distance dialogs, the saved filter, paging
 * and pull-to-refresh, relocation, and the error row for a failed location or query. Most tests
 * call start() to open the main activity on that tab. The location-failure test builds the
 * activity without TestEnv.startMain and sets controller and nearby itself. @After destroys
 * whichever activity was started, so every test must set controller.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.cydevex.stubs.RentalService;
import cn.cydevex.zufang.controller.IHouseFilter;
import cn.cydevex.zufang.model.Nearby;
import cn.cydevex.zufang.ui.RefreshList;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	/**
	 * Each test instance calls TestEnv.service() before its body, and tests change its houses and
	 * failing flag directly.
	 */
	private final RentalService service = TestEnv.service();
	private ActivityController<ActivityMain> controller;
	private ActivityNearby nearby;

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	/**
	 * Must run before nearby is used; the tab is reached through the main activity's tab tag.
	 */
	private void start() {
		controller = TestEnv.startMain();
		nearby = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_NEARBY);
	}

	private TextView errorRow() {
		return (TextView) nearby.findViewById(R.id.bnErrorMsg);
	}

	@Test
	public void sortAndDistanceDialogsQueryAgain() {
		start();
		nearby.findViewById(R.id.bnNearbySortBy).performClick();
		// Choosing the third sort entry queries again. Sorted by price, the house renting for
		// 2200元 comes first, and the button takes the label of the chosen entry.
		TestEnv.chooseInDialog(2);
		assertTrue(TestEnv.idleUntil(() -> TestEnv.nearby().getHouse(0).rentShort().equals("2200元")));
		assertEquals("按价格", ((Button) nearby.findViewById(R.id.bnNearbySortBy)).getText().toString());

		nearby.findViewById(R.id.bnNearbyDistanceLimit).performClick();
		// The third distance entry, 5000 m, widens the query until four houses are found.
		TestEnv.chooseInDialog(2);
		assertTrue(TestEnv.idleUntil(() -> TestEnv.nearby().size() == 4));
		assertEquals("5000米", ((Button) nearby.findViewById(R.id.bnNearbyDistanceLimit)).getText().toString());
	}

	@Test
	public void filterChoicesPersistAndCheckTheFilterButton() {
		start();
		View bnFilter = nearby.findViewById(R.id.bnNearbyHeaderFilter);
		bnFilter.performClick();
		ActivityController<ActivityHouseFilter> filter = TestEnv.startNext(ActivityHouseFilter.class);
		filter.get().findViewById(R.id.rbShareRental).performClick();
		filter.get().findViewById(R.id.bnFilterOK).performClick();
		// OK saves the choice and finishes the filter screen.
		assertTrue(filter.get().isFinishing());

		// Pausing and resuming the main activity makes the tab query again with the saved filter,
		// which leaves one shared-rental house.
		controller.pause().resume();
		assertTrue(TestEnv.idleUntil(() -> TestEnv.nearby().size() == 1));
		assertEquals("中关村小区 主卧", TestEnv.nearby().getHouse(0).title());
		assertTrue(checked(bnFilter));
		// A new Nearby, as after a restart, reads the saved filter.
		assertEquals(IHouseFilter.RENTAL_SHARE, new Nearby().getHouseQuerier().getFilter().getRentalType());
	}

	/**
	 * Scans the view's drawable state for state_checked, which is where the filter button's
	 * checked look can be read.
	 */
	private static boolean checked(View v) {
		for (int state : v.getDrawableState())
			if (state == android.R.attr.state_checked)
				return true;
		return false;
	}

	@Test
	public void getMoreWhileMoreAndPullToRefresh() throws Exception {
		// Eleven copies of house 0, each with its own id and ptime, join the service's houses. The
		// first page holds ten, and get more loads the last three, thirteen in all.
		for (int i = 0; i < 11; ++i)
			service.houses.add(new JSONObject(service.houses.get(0).toString()).put("id", 100 + i).put("ptime", 1000 + i));
		start();
		assertEquals(10, TestEnv.nearby().size());
		assertTrue(TestEnv.nearby().hasMore());
		((View) nearby.findViewById(R.id.bnGetMore).getParent()).performClick();
		assertTrue(TestEnv.idleUntil(() -> TestEnv.nearby().size() == 13));
		assertFalse(TestEnv.nearby().hasMore());

		// The new house is dated now, so the refresh brings it to the top of the list.
		service.houses.add(new JSONObject(service.houses.get(1).toString()).put("id", 200).put("dn", "新房源")
				.put("ptime", System.currentTimeMillis() / 1000));
		RefreshList list = (RefreshList) nearby.findViewById(R.id.listHouses);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 600, 590 px down from the top of the list, followed by a release,
		// triggers pull-to-refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(TestEnv.idleUntil(() -> TestEnv.nearby().getHouse(0).districtName().equals("新房源")));
	}

	@Test
	public void relocateShowsTheWaitingDialog() {
		start();
		nearby.findViewById(R.id.bnNearbyHeaderReLocation).performClick();
		// The waiting dialog shows as soon as the button is pressed, before relocation finishes.
		assertTrue(ActivityMain.isDlgShowing());
		assertTrue(TestEnv.idleUntil(() -> !ActivityMain.isDlgShowing()));
		assertEquals(2, TestEnv.nearby().size());
	}

	@Test
	public void locationFailureShowsAnErrorRowThatRetries() {
		controller = org.robolectric.Robolectric.buildActivity(ActivityMain.class).setup();
		nearby = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_NEARBY);
		// Built without TestEnv.startMain, the activity ends up showing the location-failure text
		// in the error row.
		assertTrue(TestEnv.idleUntil(() -> errorRow().getVisibility() == View.VISIBLE));
		assertEquals(nearby.getString(R.string.bn_error_msg_loc_fail), errorRow().getText().toString());

		// Setting the location before clicking the row lets the retry succeed, which loads two
		// houses and hides the row.
		TestEnv.setLocation(TestEnv.LAT, TestEnv.LNG);
		errorRow().performClick();
		assertTrue(TestEnv.idleUntil(() -> TestEnv.nearby().size() == 2));
		assertEquals(View.GONE, errorRow().getVisibility());
	}

	@Test
	public void failedQueryShowsAnErrorRowThatRetries() {
		start();
		// With failing set, the query started by the sort dialog fails and the query-failure text
		// appears.
		service.failing = true;
		nearby.findViewById(R.id.bnNearbySortBy).performClick();
		TestEnv.chooseInDialog(2);
		assertTrue(TestEnv.idleUntil(() -> errorRow().getVisibility() == View.VISIBLE));
		assertEquals(nearby.getString(R.string.bn_error_msg_query_fail), errorRow().getText().toString());

		service.failing = false;
		// The retry repeats the price-sorted query, so the first house's rent is checked as well
		// as the hidden row.
		errorRow().performClick();
		assertTrue(TestEnv.idleUntil(() -> errorRow().getVisibility() == View.GONE && TestEnv.nearby().size() > 0
				&& "2200元".equals(TestEnv.nearby().getHouse(0).rentShort())));
	}
}
