package cn.cydevex.zufang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.cydevex.stubs.RentalService;
import cn.cydevex.util.StrUtil;
import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.model.ZufangApplication;

import com.weibo.net.Weibo;

/**
 * Test helper: the service stand-ins, the device's location, idling until a result arrives, and
 * ActivityMain started as Android starts it.
 */
public class TestEnv {
	/**
	 * The device's position for startMain. Nearby distances are measured from here.
	 */
	public static final double LAT = 39.9834, LNG = 116.3162;

	public static RentalService service() {
		// The app's package runs instrumented on Robolectric's clock (robolectric.properties), which
		// starts near zero: it is set to the wall clock, as on a device.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// A static instance would otherwise carry over from an earlier test in the same JVM, bound
		// to that test's application.
		ReflectionHelpers.setStaticField(Weibo.class, "s_instance", null);
		try {
			RentalService s = RentalService.start();
			// Reset on every call, so each test begins with the same seeded data whatever earlier
			// tests changed.
			s.reset();
			return s;
		} catch (Exception e) {
			// Wrapped unchecked so that field initialisers and @Before methods can call this
			// without a throws clause.
			throw new RuntimeException(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * Idles the main looper until the condition holds, for 10 s at most.
	 */
	public static boolean idleUntil(BooleanSupplier condition) {
		// 500 rounds of 20 ms sleep make the 10 s limit.
		for (int i = 0; i < 500; ++i) {
			// Runs what background work has posted to the main thread, then checks. The sleep
			// gives that work time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return false;
	}

	/**
	 * Starts ActivityMain with the device at (LAT, LNG) and waits for the Nearby tab's houses. The
	 * caller has started the services.
	 */
	public static ActivityController<ActivityMain> startMain() {
		setLocation(LAT, LNG);
		ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
		// The result is ignored. Callers' own assertions show whether the houses came.
		idleUntil(() -> nearby().size() > 0);
		return c;
	}

	public static IHouseQuerier nearby() {
		return ZufangApplication.controller().getINearby().getHouseQuerier();
	}

	/**
	 * The activity of a tab of ActivityMain.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(ActivityMain main, String tag) {
		// Selecting the tab makes it start its activity, so getActivity finds it.
		main.getTabHost().setCurrentTabByTag(tag);
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * Chooses an item of the dialog on screen.
	 */
	public static void chooseInDialog(int which) {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The position doubles as the item id.
		dlg.getListView().performItemClick(null, which, which);
		// Runs the click's posted work before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next activity the app started, built and set up as Android would.
	 */
	public static <T extends Activity> ActivityController<T> startNext(Class<T> cls) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// getNextStartedActivity consumes the intent. Any other activity started first fails here,
		// as does none at all.
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("expected " + cls.getName() + ", started " + intent);
		// Built from the app's own intent, so its extras reach the new activity.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * Opens a house of the Nearby list in its details screen, as a tap on its row does.
	 */
	public static ActivityController<ActivityHouseInfo> openHouse(ActivityMain main, int index) {
		ActivityNearby nearby = tab(main, ActivityMain.TAG_TAB_NEARBY);
		ListView list = (ListView) nearby.findViewById(R.id.listHouses);
		// List positions count the header views first, so with one header, house 0 is at position
		// 1. The id passed is the house index.
		list.performItemClick(null, index + list.getHeaderViewsCount(), index);
		return startNext(ActivityHouseInfo.class);
	}

	/**
	 * Logs in through the login screen with the Tencent sign-in, as a user does.
	 */
	public static IUser login() {
		ActivitySelectLoginWay a = Robolectric.buildActivity(ActivitySelectLoginWay.class).setup().get();
		a.findViewById(R.id.bnTencentLogin).performClick();
		IUser user = ZufangApplication.controller().getIUser();
		if (!idleUntil(() -> user.getLoginState() == IUser.STATE_HAS_LOGIN))
			throw new AssertionError("no login");
		return user;
	}

	/**
	 * Another account of the rental service, logged in there: its uid and token.
	 */
	public static JSONObject otherUser(RentalService service, String name) throws Exception {
		JSONObject a = service.answer("/login.php",
				new JSONObject().put("type", "tencent").put("openid", name).put("name", name), null);
		String nonce = service.answer("/nonce.php", new JSONObject().put("uid", a.getLong("uid")), null).getString("nonce");
		// The key is the MD5 hex of the password, the nonce and the uid joined in that order. For
		// uid 2 that is password + nonce + "2".
		String key = StrUtil.toMD5Hex(a.getString("password") + nonce + a.getLong("uid"));
		String token = service.answer("/auth.php", new JSONObject().put("key", key).put("nonce", nonce), null)
				.getString("token");
		// The login answer, with the token added, serves as the account's record.
		return a.put("token", token);
	}

	/**
	 * Queues a message of another account for the user 1, at the given time.
	 */
	public static void receive(RentalService service, JSONObject from, String id, long time, String text)
			throws Exception {
		// Messages are kept per user in insertion order. Reusing an id replaces that message in
		// its place.
		service.queues.computeIfAbsent(1L, k -> new LinkedHashMap<>()).put(id, new JSONObject().put("id", id)
				.put("time", time).put("name", from.getString("name")).put("from", from.getLong("uid"))
				.put("data", new JSONObject().put("text", text).toString()));
	}

	/**
	 * The texts of the visible text views under v, in layout order.
	 */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// Hidden views, INVISIBLE and GONE alike, are skipped along with everything under them.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		// Text views with empty text add nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() != 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

}
