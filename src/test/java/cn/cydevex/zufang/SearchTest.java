package cn.cydevex.zufang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.cydevex.zufang.controller.IHouseFilter;
import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.controller.ISearch;
import cn.cydevex.zufang.model.ZufangApplication;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private ActivityController<ActivityMain> controller;
	private ActivitySearch search;

	@Before
	public void start() {
		// Must come first: startMain waits for the Nearby tab's houses, which come from the reset
		// service.
		TestEnv.service();
		controller = TestEnv.startMain();
		// Selecting the tab makes the LocalActivityManager create its activity, so the views can
		// be found.
		search = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_SEARCH);
	}

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	/**
	 * Shared through the application controller, so it reflects searches started from the UI and
	 * through ISearch alike.
	 */
	private static IHouseQuerier found() {
		return ZufangApplication.controller().getISearch().getHouseQuerier();
	}

	private void type(String text) {
		((EditText) search.findViewById(R.id.editSearchKeyWord)).setText(text);
	}

	/**
	 * Shows the search history while the keyword is empty, and matching names while a keyword is
	 * typed.
	 */
	private ListView names() {
		return (ListView) search.findViewById(R.id.listSearchHistoryAndResult);
	}

	@Test
	public void keywordSearchListsMatchesAndBackReturnsToTheKeyword() {
		type("近地铁");
		search.findViewById(R.id.bnStartSearch).performClick();
		assertTrue(TestEnv.idleUntil(() -> found().size() == 1));
		assertEquals("华清嘉园 2室1厅1卫", found().getHouse(0).title());
		assertEquals("近地铁", ((TextView) search.findViewById(R.id.searchHeadertext)).getText().toString());
		assertTrue(TestEnv.texts(search.getWindow().getDecorView()).contains("华清嘉园 2室1厅1卫"));

		search.findViewById(R.id.bnSearchHeaderBack).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.viewGroupSearchCondition).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.viewGroupSearchResult).getVisibility());
	}

	@Test
	public void aKnownDistrictIsSearchedAroundItsPoint() {
		type("华清");
		// Typing alone fills the list with one matching name; tapping it searches around that
		// name's point.
		assertTrue(TestEnv.idleUntil(() -> names().getCount() == 1));
		names().performItemClick(null, 0, 0);
		// Both houses within 1000 m of the district's point, not only the one that names it.
		assertTrue(TestEnv.idleUntil(() -> found().size() == 2));
		// The first house is at the district's own point, so its distance is zero metres.
		assertEquals("0米", found().getHouse(0).distance());

		// A name with Latin capitals too, though the keyword is searched in lower case.
		search.findViewById(R.id.bnSearchHeaderBack).performClick();
		type("建外SOHO");
		// The list still holds the previous name with a count of 1, so the text is checked too, to
		// wait for the new suggestion.
		assertTrue(TestEnv.idleUntil(() -> names().getCount() == 1 && "建外SOHO".equals(names().getItemAtPosition(0))));
		names().performItemClick(null, 0, 0);
		assertTrue(TestEnv.idleUntil(() -> found().size() == 1 && "0米".equals(found().getHouse(0).distance())));
	}

	@Test
	public void historyKeepsTheLastTenNewestFirstAndATappedEntrySearchesAgain() {
		ISearch s = ZufangApplication.controller().getISearch();
		// Adds 11 keywords, k0 to k10; only ten are kept, so k0 drops out. Repeating k5 then moves
		// it to the front without a duplicate.
		for (int i = 0; i < 11; ++i)
			s.setKeyword("k" + i);
		s.setKeyword("k5");
		assertArrayEquals(new String[] { "k5", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2", "k1" },
				s.getHistory());

		// An empty keyword brings the history back into the list.
		type("");
		assertEquals("k5", names().getItemAtPosition(0));
		// "x" becomes the newest entry, which puts k5 at position 1 of the history list.
		s.setKeyword("x");
		search.findViewById(R.id.bnSearchHeaderBack).performClick();
		names().performItemClick(null, 1, 1);
		assertEquals("k5", ((TextView) search.findViewById(R.id.searchHeadertext)).getText().toString());
		assertEquals("k5", s.getHistory()[0]);
	}

	@Test
	public void theSearchFilterNarrowsTheResults() {
		type("海淀区");
		search.findViewById(R.id.bnStartSearch).performClick();
		assertTrue(TestEnv.idleUntil(() -> found().size() == 4));

		search.findViewById(R.id.bnSearchHeaderFilter).performClick();
		ActivityController<ActivityHouseFilter> filter = TestEnv.startNext(ActivityHouseFilter.class);
		assertNotNull(filter.get().findViewById(R.id.rbEntiretyRental));
		filter.get().findViewById(R.id.rbEntiretyRental).performClick();
		filter.get().findViewById(R.id.bnFilterOK).performClick();
		// Pausing and resuming the main activity stands in for returning from the filter screen;
		// the results are then awaited under the new filter.
		controller.pause().resume();
		assertTrue(TestEnv.idleUntil(() -> found().size() == 2));
		assertEquals(IHouseFilter.RENTAL_ENTIRETY, found().getFilter().getRentalType());
	}
}
