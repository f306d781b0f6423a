/*
 * Robolectric tests for the publish tab's two-step form. They also cover the quarter picker,
 * photos from camera and gallery, publishing behind a login gate, sharing afterwards, and the sync
 * of the user's published houses. @Before gives the telephony manager a line number and the
 * phone-state permission, registers Media as the MediaStore provider, and opens the main activity
 * on the publish tab. The helpers type into and click that tab's views and hand it activity
 * results directly. fillForm builds a complete, valid form for the publishing tests.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import cn.cydevex.stubs.RentalService;
import cn.cydevex.util.file.FileEx;
import cn.cydevex.zufang.controller.IHouseList;
import cn.cydevex.zufang.model.Coordinate;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.receiver.WXRegisterReceiver;
import cn.cydevex.zufang.ui.WheelView;

import com.weibo.net.Weibo;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	/**
	 * Each test instance calls TestEnv.service() before its body; tests read the uploaded houses
	 * from it and set its failing flag.
	 */
	private final RentalService service = TestEnv.service();
	private ActivityController<ActivityMain> controller;
	private ActivityPublish publish;

	/**
	 * The device's media store: a picture's DATA column is the file it is kept in (no row without
	 * one), and a scanned file keeps its file Uri.
	 */
	public static class Media extends ContentProvider {
		/**
		 * A test sets this before a gallery result so the query below returns that file; null
		 * yields an empty cursor.
		 */
		static String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Has a single DATA column, with a row only while path is set.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			if (path != null)
				c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports a JPEG type.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void start() {
		TelephonyManager tm = (TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Step two prefills the phone field with this number, as the step-two test checks.
		shadowOf(tm).setLine1Number("13912345678");
		shadowOf(TestEnv.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		controller = TestEnv.startMain();
		publish = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_PUBLISH);
	}

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	private void click(int id) {
		publish.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) publish.findViewById(id)).setText(text);
	}

	/**
	 * Reads the label inside a two-text button, where the chosen quarter and room layout appear.
	 */
	private String twoText(int id) {
		return ((TextView) publish.findViewById(id).findViewById(R.id.twoTextBnText)).getText().toString();
	}

	/**
	 * Writes a solid-colour JPEG of the given size, at quality 90, to a temp file, giving a
	 * picture of known dimensions.
	 */
	private static File photo(int width, int height) throws Exception {
		File f = File.createTempFile("photo", ".jpg");
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream os = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	/**
	 * Delivers the quarter picker's result, with the name in the extra that the picker returns.
	 */
	private void quarter(String name) {
		publish.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra(ActivityQuarterInput.kQuarterName, name));
	}

	/**
	 * Fills both steps for a whole flat of 1室1厅1卫 in the district, with a photo from the camera.
	 */
	private void fillForm() throws Exception {
		// The quarter's coordinate is registered first; the uploaded house's lng is checked
		// against it after publishing.
		ZufangApplication.controller().getICoordinateManager().addCoordinate("华清嘉园", new Coordinate(116.3200, 39.9870));
		quarter("华清嘉园");
		click(R.id.rbEntiretyRental);
		click(R.id.bnHouseConstitute);
		// Accepts the room dialog unchanged, which gives the 1室1厅1卫 layout checked after
		// publishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.bnDlgOk).performClick();
		type(R.id.editHouseArea, "80");
		click(R.id.bnPublishSetpOneNextStep);
		type(R.id.editRentalPrice, "5500");
		type(R.id.editHouseDesc, "近地铁");
		// An empty phone field passes step two, as the step-two test shows.
		type(R.id.editPhoneNum, "");
		takePhoto(photo(800, 600));
	}

	/**
	 * Chooses the camera entry, then copies src to the output file named in the capture intent, as
	 * a camera would, before delivering the result.
	 */
	private void takePhoto(File src) throws Exception {
		click(R.id.bnAddPhoto);
		TestEnv.chooseInDialog(0);
		Intent capture = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(FileEx.CopyFile(src, out));
		publish.onActivityResult(15, Activity.RESULT_OK, null);
	}

	@Test
	public void theQuarterIsListedNearbyFoundBySimilarNameOrAdded() {
		ActivityQuarterInput input = Robolectric.buildActivity(ActivityQuarterInput.class).setup().get();
		ListView list = (ListView) input.findViewById(R.id.listQuarters);
		// The picker loads three quarters, with 华清嘉园 in the first row.
		assertTrue(TestEnv.idleUntil(() -> list.getCount() == 3));
		assertEquals("华清嘉园", list.getItemAtPosition(0));

		((EditText) input.findViewById(R.id.editQuarter)).setText("五道");
		// Typing part of a name narrows the list to the one matching quarter.
		assertTrue(TestEnv.idleUntil(() -> list.getCount() == 1 && "五道口公寓".equals(list.getItemAtPosition(0))));
		list.performItemClick(null, 0, 0);
		// Picking a row returns its name in the kQuarterName extra.
		assertEquals("五道口公寓", shadowOf(input).getResultIntent().getStringExtra(ActivityQuarterInput.kQuarterName));

		Intent add = new Intent().putExtra(ActivityQuarterInput.kQuarterName, "新小区");
		// A name that is not found is added at the current location by default, and OK stores a
		// coordinate under the new name.
		ActivityAddQuarter a = Robolectric.buildActivity(ActivityAddQuarter.class, add).setup().get();
		assertEquals("默认当前位置", ((TextView) a.findViewById(R.id.bnQuarterLoc).findViewById(R.id.twoTextBnText)).getText().toString());
		a.findViewById(R.id.bnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(39983400, ZufangApplication.instance().getCoordinateManager().getCoordinate("新小区").getLatitudeE6());
	}

	@Test
	public void stepOneStopsAtEachMissingFieldAndShowsTheRooms() {
		// Next step stops at the first missing field, in this order: quarter, rental type, room
		// type for a shared rental, then room layout.
		click(R.id.bnPublishSetpOneNextStep);
		assertEquals("请输入小区名称", ShadowToast.getTextOfLatestToast());
		quarter("华清嘉园");
		assertEquals("华清嘉园", twoText(R.id.bnQuarter));
		click(R.id.bnPublishSetpOneNextStep);
		assertEquals("请选择出租类型", ShadowToast.getTextOfLatestToast());

		click(R.id.rbShareRental);
		// A shared rental shows the room-type choice, and choosing an entire rental hides it
		// again.
		assertEquals(View.VISIBLE, publish.findViewById(R.id.viewShareRentalRoomType).getVisibility());
		type(R.id.editHouseArea, "20");
		click(R.id.bnPublishSetpOneNextStep);
		assertEquals("请选择单间类型", ShadowToast.getTextOfLatestToast());

		click(R.id.rbEntiretyRental);
		assertEquals(View.GONE, publish.findViewById(R.id.viewShareRentalRoomType).getVisibility());
		click(R.id.bnPublishSetpOneNextStep);
		assertEquals("请输入户型", ShadowToast.getTextOfLatestToast());
		click(R.id.bnHouseConstitute);
		AlertDialog rooms = (AlertDialog) ShadowDialog.getLatestDialog();
		WheelView bedroom = (WheelView) rooms.findViewById(R.id.wheelBedroom);
		// Wheel items count from zero, so item 2 gives three bedrooms, while the other wheels keep
		// 1.
		bedroom.setCurrentItem(2);
		rooms.findViewById(R.id.bnDlgOk).performClick();
		assertEquals("3室1厅1卫", twoText(R.id.bnHouseConstitute));

		click(R.id.bnPublishSetpOneNextStep);
		// Once every field is set, next step shows step two.
		assertEquals(View.VISIBLE, publish.findViewById(R.id.viewGroupPublishStepTwo).getVisibility());
	}

	@Test
	public void stepTwoChecksTheRentThePhoneAndThePhotos() throws Exception {
		ZufangApplication.controller().getICoordinateManager().addCoordinate("华清嘉园", new Coordinate(116.3200, 39.9870));
		quarter("华清嘉园");
		click(R.id.rbShareRental);
		click(R.id.rbMasterBedroom);
		type(R.id.editHouseArea, "20");
		click(R.id.bnPublishSetpOneNextStep);
		assertEquals("13912345678", ((EditText) publish.findViewById(R.id.editPhoneNum)).getText().toString());

		// Finish checks in this order: a rent is given, the rent is above zero, a typed phone is
		// valid, then at least one photo is attached; an empty phone passes.
		click(R.id.bnPublishFinish);
		assertEquals("请输入租金", ShadowToast.getTextOfLatestToast());
		type(R.id.editRentalPrice, "0");
		click(R.id.bnPublishFinish);
		assertEquals("请输入正确的租金", ShadowToast.getTextOfLatestToast());
		type(R.id.editRentalPrice, "2000");
		type(R.id.editPhoneNum, "12345");
		click(R.id.bnPublishFinish);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(R.id.editPhoneNum, "");
		click(R.id.bnPublishFinish);
		assertEquals("请至少添加一张照片", ShadowToast.getTextOfLatestToast());

		// A 1200x1600 portrait picture is put in the store for the gallery pick.
		Media.path = photo(1200, 1600).getPath();
		click(R.id.bnAddPhoto);
		TestEnv.chooseInDialog(1);
		// The second dialog entry picks from the gallery with ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(TestEnv.app()).getNextStartedActivity().getAction());
		// The result carries a content Uri, which Media's query resolves to the file in path.
		publish.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		takePhoto(photo(640, 480));

		LinearLayout photos = (LinearLayout) publish.findViewById(R.id.viewGroupPhotos);
		assertEquals(2, photos.getChildCount());
		// The portrait gallery photo is cut square and scaled to 600 px wide, as a JPEG.
		File first = ((ViewPublishPhotoThumbnail) photos.getChildAt(0)).getPhotoFile();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(first.getPath(), o);
		assertEquals(600, o.outWidth);
		assertEquals(600, o.outHeight);
		assertEquals("image/jpeg", o.outMimeType);

		// Deleting a thumbnail removes the view and deletes its file.
		photos.getChildAt(0).findViewById(R.id.bnDelPhoto).performClick();
		assertEquals(1, photos.getChildCount());
		assertFalse(first.exists());

		// A file that does not decode is attached as it is.
		File odd = File.createTempFile("odd", ".jpg");
		Files.write(odd.toPath(), "not a picture".getBytes());
		Media.path = odd.getPath();
		publish.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		File attached = ((ViewPublishPhotoThumbnail) photos.getChildAt(1)).getPhotoFile();
		assertEquals("not a picture", new String(Files.readAllBytes(attached.toPath())));
		// A content the store holds no file for adds no photo.
		Media.path = null;
		publish.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		assertEquals(2, photos.getChildCount());

		// On step two, back returns to step one instead of leaving the tab.
		publish.onBackPressed();
		assertEquals(View.VISIBLE, publish.findViewById(R.id.viewGroupPublishStepOne).getVisibility());
	}

	@Test
	public void publishingAsksForTheLoginThenUploadsAndOpensMyPublishedHouses() throws Exception {
		fillForm();
		// While logged out, finish first sends the user to choose a way to log in.
		click(R.id.bnPublishFinish);
		assertEquals(ActivitySelectLoginWay.class.getName(),
				shadowOf(TestEnv.app()).getNextStartedActivity().getComponent().getClassName());
		TestEnv.login();
		// Delivering the login result resumes the publish, and the waiting dialog shows while it
		// runs.
		publish.onActivityResult(16, Activity.RESULT_OK, null);
		assertTrue(ActivityMain.isDlgShowing());

		assertTrue(TestEnv.idleUntil(() -> !ActivityMain.isDlgShowing()));
		// The published house is appended last to the service's houses.
		JSONObject house = service.houses.get(service.houses.size() - 1);
		assertEquals("华清嘉园", house.getString("dn"));
		assertEquals(116.32, house.getDouble("lng"), 1e-6);
		assertEquals("海淀区中关村大街27号", house.getString("loc"));
		assertEquals(1, house.getJSONArray("pics").length());
		// The house is recorded under the logged-in user's uid, 1.
		assertEquals(1, house.getLong("uid"));

		Intent mine = shadowOf(TestEnv.app()).getNextStartedActivity();
		// After publishing, the app opens the user's published houses, switches to the user center
		// tab and resets the form to an empty step one.
		assertEquals(TransData.kHouseMyPublish, mine.getIntExtra(TransData.kHouseSource, 0));
		assertEquals(ActivityMain.TAG_TAB_USER_CENTER, controller.get().getTabHost().getCurrentTabTag());
		assertEquals(View.VISIBLE, publish.findViewById(R.id.viewGroupPublishStepOne).getVisibility());
		assertEquals("", twoText(R.id.bnQuarter));
		IHouseList published = ZufangApplication.controller().getIUser().getPublishHouseList();
		assertEquals(1, published.size());
		// The phone's published list gains the house with the layout chosen in fillForm.
		assertEquals("1室1厅1卫", published.getHouse(0).houseType());
	}

	@Test
	public void aFailedPublishSaysSo() throws Exception {
		TestEnv.login();
		fillForm();
		service.failing = true;
		click(R.id.bnPublishFinish);
		// The failure shows a toast once the background publish ends.
		assertTrue(TestEnv.idleUntil(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast())));

		// One that ends while the screen is away leaves no progress dialog on the return.
		ShadowToast.reset();
		click(R.id.bnPublishFinish);
		// The activity is paused while the publish is still running, and on resume no dialog may
		// be showing.
		controller.pause();
		assertTrue(TestEnv.idleUntil(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast())));
		controller.resume();
		assertFalse(ActivityMain.isDlgShowing());
	}

	@Test
	public void whatWasPublishedIsSharedToSinaOrElseToWeChat() throws Exception {
		TestEnv.login();
		// Authorizing Weibo with a listener that does nothing makes the app offer to share there
		// after publishing.
		Weibo.getInstance().authorize(publish, (token, uid) -> { });
		fillForm();
		click(R.id.bnPublishFinish);
		assertTrue(TestEnv.idleUntil(() -> !ActivityMain.isDlgShowing()));
		AlertDialog sina = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("恭喜你发布成功，将该信息分享到新浪微博？", shadowOf(sina).getMessage().toString());
		// Accepting shares the house, and a success toast follows.
		sina.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));

		// Clearing the Weibo singleton removes that authorization. With the WeChat package
		// installed, the app then offers WeChat instead.
		ReflectionHelpers.setStaticField(Weibo.class, "s_instance", null);
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(TestEnv.app().getPackageManager()).installPackage(wx);
		// Returns to the publish tab, since the previous publish switched to the user center.
		TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_PUBLISH);
		fillForm();
		click(R.id.bnPublishFinish);
		assertTrue(TestEnv.idleUntil(() -> !ActivityMain.isDlgShowing()));
		AlertDialog wechat = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("恭喜你发布成功，将该信息分享到微信朋友圈？", shadowOf(wechat).getMessage().toString());
		// Drains the activities started earlier, so the share intent comes next.
		while (shadowOf(TestEnv.app()).getNextStartedActivity() != null)
			;
		wechat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent share = shadowOf(TestEnv.app()).getNextStartedActivity();
		// When another activity start came first, the share intent is the one after it.
		if (share.getPackage() == null)
			share = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals("com.tencent.mm", share.getPackage());
		assertEquals(1, share.getIntExtra("scene", -1));
		// The share text combines the 5500 rent, the quarter and the layout from fillForm.
		assertEquals("5500元出租华清嘉园1室1厅1卫，需要的朋友请联系我！", share.getStringExtra(Intent.EXTRA_TEXT));

		List<android.content.pm.ResolveInfo> receivers = TestEnv.app().getPackageManager().queryBroadcastReceivers(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), 0);
		// The manifest registers WXRegisterReceiver for this refresh action.
		assertEquals(WXRegisterReceiver.class.getName(), receivers.get(0).activityInfo.name);
	}

	@Test
	public void myPublishedHousesSyncAndAreDeletedOnlineOnly() throws Exception {
		// The service has a house of this user that the phone lacks, and the phone one it deleted.
		service.houses.add(new JSONObject(service.houses.get(0).toString()).put("id", 500).put("uid", 1));
		// Adds nearby house 1 to the local published list. The service holds no such house for
		// this user, so the sync drops it.
		ZufangApplication.instance().getAppUser().getPublishHouses().put(
				(cn.cydevex.zufang.model.House) TestEnv.nearby().getHouse(1));
		TestEnv.login();
		ActivityUserCenter center = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_USER_CENTER);
		center.findViewById(R.id.bnMyPublish).performClick();
		ActivityHouses mine = TestEnv.startNext(ActivityHouses.class).get();
		IHouseList published = ZufangApplication.controller().getIUser().getPublishHouseList();
		// After the sync, only the service's house 500, a copy of house 0, is left.
		assertTrue(TestEnv.idleUntil(() -> published.size() == 1 && published.getHouse(0).title().startsWith("华清嘉园")));
		ListView list = (ListView) mine.findViewById(R.id.listHouses);
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());

		ConnectivityManager cm = (ConnectivityManager) TestEnv.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the delete fails with a network-error toast and keeps the house.
		shadowOf(cm).setActiveNetworkInfo(null);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		TestEnv.chooseInDialog(0);
		assertEquals("网络错误，删除失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, published.size());

		// With the network restored, the delete removes the house locally at once and from the
		// service afterwards.
		shadowOf(cm).setActiveNetworkInfo(online);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		TestEnv.chooseInDialog(0);
		assertEquals(0, published.size());
		assertTrue(TestEnv.idleUntil(() -> service.houses.stream().noneMatch(h -> h.optInt("id") == 500)));
	}
}
