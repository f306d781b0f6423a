/*
 * Robolectric tests for the user center's favourites and recent-contacts lists. Each test marks
 * the first two nearby houses, and the shared helper then opens the list from the user tab, opens
 * one row's detail and removes another row by long-press. @Before sets up the service and starts
 * the main activity through TestEnv. @After takes that activity down, so each test begins with a
 * fresh one.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.cydevex.zufang.controller.IHouseList;
import cn.cydevex.zufang.model.ZufangApplication;

@RunWith(RobolectricTestRunner.class)
public class HousesTest {
	private ActivityController<ActivityMain> controller;

	@Before
	public void start() {
		TestEnv.service();
		controller = TestEnv.startMain();
	}

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	/**
	 * Opens the user tab's list, checks that it lists the house and opens it, then removes it by
	 * long-press.
	 */
	private void listOpenAndRemove(int button, String title, IHouseList houses) {
		ActivityUserCenter center = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_USER_CENTER);
		center.findViewById(button).performClick();
		ActivityHouses activity = TestEnv.startNext(ActivityHouses.class).get();
		assertEquals(title, ((TextView) activity.findViewById(R.id.textHousesTitle)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.listHouses);
		// The adapter's count includes header views, so they are subtracted to get the number of
		// house rows.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// Adapter positions count headers as well; this click opens the house whose detail title
		// is checked next.
		list.performItemClick(null, 1, 1);
		ActivityHouseInfo info = TestEnv.startNext(ActivityHouseInfo.class).get();
		assertEquals("华清嘉园", ((TextView) info.findViewById(R.id.houseInfoTitle)).getText().toString());

		// Long-pressing position 2 and choosing the dialog's first entry removes the other house.
		// This leaves one house, named as below, in both the controller's list and the adapter.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		TestEnv.chooseInDialog(0);
		assertEquals(1, houses.size());
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("华清嘉园", houses.getHouse(0).districtName());
	}

	@Test
	public void favouritesListOpenAndRemove() {
		TestEnv.nearby().getHouse(0).setFavorite(true);
		TestEnv.nearby().getHouse(1).setFavorite(true);
		listOpenAndRemove(R.id.bnMyFavorite, "我的收藏", ZufangApplication.controller().getIUser().getFavoriteHouseList());
	}

	@Test
	public void recentContactsListOpenAndRemove() {
		TestEnv.nearby().getHouse(0).addRecentContact(1);
		TestEnv.nearby().getHouse(1).addRecentContact(2);
		listOpenAndRemove(R.id.bnRecentContact, "最近联系", ZufangApplication.controller().getIUser().getContactHouseList());
	}
}
