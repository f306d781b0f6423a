/*
 * Robolectric tests of the house detail screen against the stub service. They cover showing and
 * hiding fields, thumbnails and the picture viewer, failed picture downloads and the big map. They
 * also cover favourites, call and SMS with their contact records, the called-report dialog after a
 * long call, and the share and report dialog. start gives the first house two pictures and strips
 * optional fields from the second, then opens the main screen; leave tears down whichever screens
 * were opened.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import cn.cydevex.stubs.RentalService;
import cn.cydevex.zufang.controller.IPicture;
import cn.cydevex.zufang.model.ZufangApplication;

import com.weibo.net.Weibo;

@RunWith(RobolectricTestRunner.class)
public class HouseInfoTest {
	private final RentalService service = TestEnv.service();
	private ActivityController<ActivityMain> controller;
	private ActivityController<ActivityHouseInfo> info;

	@Before
	public void start() throws Exception {
		// One real drawable is served for both picture names, so decoding yields a bitmap.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/map_mark.png"));
		service.pics.put("a.png", png);
		service.pics.put("b.png", png);
		// Each picture is a pair of s and l file names, here the same file for both.
		service.houses.get(0).put("pics", new JSONArray().put(new JSONObject().put("s", "a.png").put("l", "a.png"))
				.put(new JSONObject().put("s", "b.png").put("l", "b.png")));
		// The share room has no phone, floor nor description.
		service.houses.get(1).remove("phone");
		service.houses.get(1).remove("floor");
		service.houses.get(1).remove("desc");
		controller = TestEnv.startMain();
	}

	@After
	public void leave() {
		if (info != null)
			info.pause().stop().destroy();
		controller.pause().stop().destroy();
	}

	private ActivityHouseInfo open(int index) {
		info = TestEnv.openHouse(controller.get(), index);
		return info.get();
	}

	/**
	 * Returns null for a view that is not visible, so one assertion checks both the hiding and the
	 * text.
	 */
	private static String text(ActivityHouseInfo a, int id) {
		View v = a.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	@Test
	public void everyFieldIsShownAndAbsentOnesAreHidden() {
		ActivityHouseInfo a = open(0);
		assertEquals("华清嘉园", text(a, R.id.houseInfoTitle));
		assertEquals("5500元/月", text(a, R.id.houseInfoPrice));
		assertEquals("2室1厅1卫 80平米", text(a, R.id.houseInfoHouseType));
		assertEquals("6/18", text(a, R.id.houseInfoHouseFloor));
		assertEquals("海淀区成府路", text(a, R.id.houseInfoAreaLocation));
		assertEquals("南北通透，近地铁", text(a, R.id.houseInfoHouseDesc));
		assertEquals("王先生", text(a, R.id.houseInfoUserName));
		assertEquals("13800138001", text(a, R.id.houseInfoUserPhounum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bnCallHouseUser).getVisibility());
		// Destroyed here so open(1) starts a new detail screen; info then points at the second
		// screen for leave.
		info.pause().stop().destroy();

		a = open(1);
		assertEquals(null, text(a, R.id.houseInfoHouseFloor));
		assertEquals(null, text(a, R.id.houseInfoHouseDesc));
		assertEquals(View.GONE, a.findViewById(R.id.houseInfoHouseDescTitle).getVisibility());
		assertEquals(null, text(a, R.id.houseInfoUserPhounum));
		assertEquals(View.GONE, a.findViewById(R.id.bnCallHouseUser).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bnSmsToHouseUser).getVisibility());
	}

	@Test
	public void thumbnailsDownloadAndOpenThePicturesAtTheTappedOne() {
		ActivityHouseInfo a = open(0);
		LinearLayout thumbnails = (LinearLayout) a.findViewById(R.id.houseThumbnails);
		assertEquals(2, thumbnails.getChildCount());
		// Polls getBitmap(false) on the second thumbnail until the download started by the screen
		// has produced a bitmap.
		assertTrue(TestEnv.idleUntil(() -> ZufangApplication.controller().getINearby().getHouseQuerier().getHouse(0)
				.getThumbnails()[1].getBitmap(false) != null));

		thumbnails.getChildAt(1).performClick();
		ActivityController<ActivityPictures> pictures = TestEnv.startNext(ActivityPictures.class);
		// Tapping the second thumbnail opens the viewer at picture 2 of 2.
		assertEquals("2/2", ((TextView) pictures.get().findViewById(R.id.headerTextPictureCount)).getText().toString());
	}

	@Test
	public void picturesTheServiceLacksFailWithoutHoldingAConnection() {
		// With b.png removed, every download of the second thumbnail fails.
		service.pics.remove("b.png");
		IPicture missing = TestEnv.nearby().getHouse(0).getThumbnails()[1];
		int[] finished = { 0 };
		missing.registerListener(success -> ++finished[0]);
		// More failed downloads than the client's pool has connections.
		for (int i = 1; i <= 25; ++i) {
			int n = i;
			// Each request must report its finish before the next one starts; if failed downloads
			// held their connections, later ones would never finish and the wait would time out.
			missing.getBitmap(true);
			assertTrue(TestEnv.idleUntil(() -> finished[0] == n));
		}
	}

	@Test
	public void theMapOpensTheBigMapOnTheHouse() {
		ActivityHouseInfo a = open(0);
		a.findViewById(R.id.imgMap).performClick();
		ActivityController<ActivityBigMap> map = TestEnv.startNext(ActivityBigMap.class);
		assertEquals("华清嘉园", ((TextView) map.get().findViewById(R.id.headerTextBigMap)).getText().toString());
		com.baidu.mapapi.MapView view = (com.baidu.mapapi.MapView) map.get().findViewById(R.id.viewBMap);
		assertTrue(view.getOverlays().get(view.getOverlays().size() - 1) instanceof ActivityBigMap.HouseOverlay);
		// The overlay's point carries the house latitude in micro-degrees: 39.987 degrees as
		// 39987000.
		assertEquals(39987000, ((ActivityBigMap.HouseOverlay) view.getOverlays().get(1)).geoPoint.getLatitudeE6());
	}

	@Test
	public void theFavouriteToggleKeepsTheHouseInTheFavourites() {
		ActivityHouseInfo a = open(0);
		// The first tap adds the house and shows the added toast; the second tap removes it,
		// leaving zero favourites.
		a.findViewById(R.id.ckHouseFavorite).performClick();
		assertEquals("已添加收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ZufangApplication.controller().getIUser().getFavoriteHouseList().size());
		assertEquals("华清嘉园", ZufangApplication.controller().getIUser().getFavoriteHouseList().getHouse(0).districtName());

		a.findViewById(R.id.ckHouseFavorite).performClick();
		assertEquals(0, ZufangApplication.controller().getIUser().getFavoriteHouseList().size());
	}

	@Test
	public void callAndSmsOpenTheirAppsAndRecordTheContact() {
		ActivityHouseInfo a = open(0);
		a.findViewById(R.id.bnCallHouseUser).performClick();
		Intent call = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13800138001", call.getDataString());
		// The call posts a contact record of type 1 and adds the house to the contact list.
		assertTrue(TestEnv.idleUntil(() -> service.contacts.size() == 1));
		assertEquals(1, service.contacts.get(0).optInt("type"));
		assertEquals(1, ZufangApplication.controller().getIUser().getContactHouseList().size());

		a.findViewById(R.id.bnSmsToHouseUser).performClick();
		Intent sms = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals("sms:13800138001", sms.getDataString());
		// The SMS body is the string resource's header followed by the district and the layout.
		assertEquals(a.getString(R.string.init_sms_header) + "华清嘉园 2室1厅1卫”。", sms.getStringExtra("sms_body"));
		assertTrue(TestEnv.idleUntil(() -> service.contacts.size() == 2));
	}

	@Test
	public void aLongCallBringsTheCalledReportDialog() {
		ActivityHouseInfo a = open(0);
		a.findViewById(R.id.bnCallHouseUser).performClick();
		info.pause();
		// Advancing the clock 21 seconds between pause and resume makes the return from the call
		// count as a long call, which brings up the report dialog; choosing item 1 then posts a
		// report of type 1.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
		info.resume();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.text_called_report_dlg_header), shadowOf(dlg).getTitle().toString());
		TestEnv.chooseInDialog(1);
		assertTrue(TestEnv.idleUntil(() -> service.reports.size() == 1));
		assertEquals(1, service.reports.get(0).optInt("type"));
	}

	@Test
	public void theReportDialogPostsTheReportAndOffersWeChatOnlyWhenInstalled() {
		ActivityHouseInfo a = open(0);
		a.findViewById(R.id.bnReportHouseBad).performClick();
		// Without WeChat installed the dialog has three items, and choosing item 1 posts a report
		// of type 0.
		assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		TestEnv.chooseInDialog(1);
		assertTrue(TestEnv.idleUntil(() -> service.reports.size() == 1));
		assertEquals(0, service.reports.get(0).optInt("type"));
		info.pause().stop().destroy();

		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Installing the WeChat package adds a fourth item, which sends share text with the title,
		// layout, price and phone to that package.
		shadowOf(TestEnv.app().getPackageManager()).installPackage(wx);
		a = open(0);
		a.findViewById(R.id.bnReportHouseBad).performClick();
		assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		TestEnv.chooseInDialog(3);
		Intent share = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertNotNull(share);
		assertEquals("com.tencent.mm", share.getPackage());
		assertEquals("华清嘉园2室1厅1卫5500元，电话：13800138001", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sinaSharingSignsInFirstWithoutASession() {
		ActivityHouseInfo a = open(0);
		a.findViewById(R.id.bnReportHouseBad).performClick();
		// Item 2 shares through Sina; with no session it signs in through Weibo first, and the
		// second round uses the session that now exists.
		TestEnv.chooseInDialog(2);
		assertTrue(TestEnv.idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(Weibo.getInstance().isSessionValid());
		info.pause().stop().destroy();

		// Resetting the toasts makes the second wait see only the new success toast.
		ShadowToast.reset();
		a = open(0);
		a.findViewById(R.id.bnReportHouseBad).performClick();
		TestEnv.chooseInDialog(2);
		assertTrue(TestEnv.idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));
	}
}
