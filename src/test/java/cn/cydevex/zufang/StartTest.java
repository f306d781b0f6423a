/*
 * Checks that ActivityMain, started against the reset rental service at TestEnv's fixed location,
 * comes up with its five labelled tabs and fills the Nearby tab with nearby houses.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.model.ZufangApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void mainComesUpWithFiveTabsAndTheNearbyHouses() {
		TestEnv.service();
		ActivityMain main = TestEnv.startMain().get();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		// Gathers the visible texts of the whole window, tab labels included; the list's string
		// becomes the failure message below.
		List<String> texts = TestEnv.texts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("附近", "搜索", "发布", "跟踪", "个人")));

		// The two seeded houses within 1000 m of the device, newest first, with their distance.
		IHouseQuerier houses = ZufangApplication.controller().getINearby().getHouseQuerier();
		assertEquals(2, houses.size());
		assertEquals("华清嘉园 2室1厅1卫", houses.getHouse(0).title());
		assertTrue(texts.contains("华清嘉园 2室1厅1卫"));
		assertTrue(texts.contains("海淀区中关村大街27号"));
		// The row shows the same distance string the querier reports.
		assertTrue(texts.contains(houses.getHouse(0).distance()));
	}
}
