/*
 * Robolectric tests of the account flow against the RentalService stub. They cover Tencent and
 * Sina login from the login screen, a failed login and restoring a saved login. They also cover
 * message polling in a newly created application, renewing a refused token and the user tab.
 * TestEnv.login signs in directly, and TestEnv.idleUntil runs background work until a condition
 * holds.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.stubs.RentalService;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.model.User;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.service.MessageService;

import com.weibo.net.Weibo;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final RentalService service = TestEnv.service();
	private final ZufangApplication app = ZufangApplication.instance();

	@Test
	public void tencentLoginGivesOkIsSavedAndRestoredAfterARestart() {
		ActivitySelectLoginWay a = Robolectric.buildActivity(ActivitySelectLoginWay.class).setup().get();
		a.findViewById(R.id.bnTencentLogin).performClick();
		IUser user = app.getIUser();
		assertTrue(TestEnv.idleUntil(() -> user.getLoginState() == IUser.STATE_HAS_LOGIN));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertEquals("用户1", user.name());
		// A single token issued by the stub shows a single login round trip.
		assertEquals(1, service.tokens.size());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());

		// A new User reads the same preferences that the login saved, so init alone reaches
		// STATE_HAS_LOGIN with the saved name.
		User restarted = new User();
		restarted.init();
		assertEquals(IUser.STATE_HAS_LOGIN, restarted.getLoginState());
		assertEquals("用户1", restarted.name());
	}

	@Test
	public void aProcessThatNoScreenStartedPollsWithTheSavedLogin() throws Exception {
		TestEnv.login();
		JSONObject other = TestEnv.otherUser(service, "房东");
		TestEnv.receive(service, other, "m1", System.currentTimeMillis() / 1000, "你好");
		// A second application instance on the same base context acts as a process started without
		// any screen; its onCreate is run by hand.
		ZufangApplication fresh = new ZufangApplication();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		fresh.onCreate();
		// Drains the service starts already recorded, so the next assertion sees only what the
		// connectivity broadcast starts.
		while (shadowOf(app).getNextStartedService() != null)
			;
		// A connectivity change is expected to start MessageService, which then polls with the
		// login saved earlier.
		fresh.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Running the service's start command makes it query messages; the one message from the
		// other user is expected to arrive as unread.
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		assertTrue(TestEnv.idleUntil(() -> fresh.getAppUser().getMessageManager().getUnreadMessageCount() == 1));
	}

	@Test
	public void sinaLoginSignsInThroughWeibo() {
		ActivitySelectLoginWay a = Robolectric.buildActivity(ActivitySelectLoginWay.class).setup().get();
		a.findViewById(R.id.bnSinaLogin).performClick();
		assertTrue(TestEnv.idleUntil(() -> app.getIUser().getLoginState() == IUser.STATE_HAS_LOGIN));
		assertTrue(Weibo.getInstance().isSessionValid());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void aFailedLoginStaysLoggedOutAndSaysSo() {
		// The stub fails every request, so the login post gets a non-200 status and User shows its
		// failure toast; the screen must stay open.
		service.failing = true;
		ActivitySelectLoginWay a = Robolectric.buildActivity(ActivitySelectLoginWay.class).setup().get();
		a.findViewById(R.id.bnTencentLogin).performClick();
		assertTrue(TestEnv.idleUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(IUser.STATE_NO_LOGIN, app.getIUser().getLoginState());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aRefusedTokenLogsInAgain() throws Exception {
		User user = (User) TestEnv.login();
		JSONObject other = TestEnv.otherUser(service, "房东");
		service.answer("/msg_send.php", new JSONObject().put("token", other.getString("token"))
				.put("to", 1).put("name", "房东").put("data", "{\"text\":\"你好\"}"), null);
		// Clearing the stub's tokens makes the next request be refused, so a count of one
		// afterwards shows that the client logged in again and then got the message.
		service.tokens.clear();

		user.queryMessage();
		assertTrue(TestEnv.idleUntil(() -> user.getMessageManager().getUnreadMessageCount() == 1));
		assertEquals(1, service.tokens.size());
	}

	@Test
	public void closeKeepsTheDatabaseAndTheEngineWhileLoggedIn() {
		TestEnv.login();
		SQLiteDatabase db = app.getDB();
		HttpEngine engine = app.getHttpEngine();
		// Here the logged-in user makes close refuse, as tracing does in ApplicationTest, so the
		// database and the engine survive.
		app.close();
		assertTrue(db.isOpen());
		assertSame(engine, app.getHttpEngine());
	}

	@Test
	public void theUserTabShowsTheLoginOrTheNameAndOpensTheLists() {
		ActivityController<ActivityMain> controller = TestEnv.startMain();
		ActivityUserCenter center = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_USER_CENTER);
		Button bnLogin = (Button) center.findViewById(R.id.bnToLogin);
		assertEquals("登录", bnLogin.getText().toString());
		bnLogin.performClick();
		assertEquals(ActivitySelectLoginWay.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		TestEnv.login();
		// Pausing and resuming makes the tab read the login state again, so the button shows the
		// user's name.
		controller.pause().resume();
		assertEquals("用户1", bnLogin.getText().toString());

		center.findViewById(R.id.bnMyPublish).performClick();
		assertEquals(TransData.kHouseMyPublish, shadowOf(app).getNextStartedActivity().getIntExtra(TransData.kHouseSource, 0));
		center.findViewById(R.id.bnMyMessage).performClick();
		assertEquals(ActivityMessages.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
	}
}
