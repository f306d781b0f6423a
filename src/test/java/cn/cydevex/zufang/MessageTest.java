/*
 * Robolectric tests for chat messaging, the background message service and the conversation list.
 * Every test uses the service object from TestEnv.service(), whose queues map a user id to that
 * user's pending messages and whose failing flag makes calls fail. TestEnv.login, otherUser and
 * receive seed the logged-in user and incoming messages. Sends and polls complete on background
 * work, so results are awaited with TestEnv.idleUntil instead of being checked at once.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import cn.cydevex.stubs.RentalService;
import cn.cydevex.zufang.controller.IMessage;
import cn.cydevex.zufang.controller.IMessageGroup;
import cn.cydevex.zufang.db.TableMessage;
import cn.cydevex.zufang.model.User;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.service.MessageService;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * JUnit builds a new test instance for each test, so TestEnv.service() runs before every test
	 * body.
	 */
	private final RentalService service = TestEnv.service();

	/**
	 * Builds a chat activity through its full lifecycle, with the other user's id and name in the
	 * extras that ActivityChat reads.
	 */
	private ActivityChat chat(long uid, String name) {
		Intent intent = new Intent(TestEnv.app(), ActivityChat.class).putExtra(ActivityChat.kUserId, uid)
				.putExtra(ActivityChat.kUserName, name);
		return Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
	}

	/**
	 * Types into the message box and presses send; the outcome of the send arrives later and has
	 * to be awaited.
	 */
	private static void send(ActivityChat chat, String text) {
		((EditText) chat.findViewById(R.id.editMessage)).setText(text);
		chat.findViewById(R.id.bnSendMessage).performClick();
	}

	@Test
	public void messagingThePublisherPassesTheLoginGateThenChats() throws Exception {
		ActivityController<ActivityMain> main = TestEnv.startMain();
		ActivityHouseInfo info = TestEnv.openHouse(main.get(), 0).get();
		// Pressed while logged out, the message button starts the login-way screen instead of the
		// chat.
		info.findViewById(R.id.bnMessageHouseUser).performClick();
		assertEquals(ActivitySelectLoginWay.class.getName(),
				shadowOf(TestEnv.app()).getNextStartedActivity().getComponent().getClassName());
		TestEnv.login();
		// The login result is delivered to the house info activity by hand, and the activity then
		// goes on to open the chat.
		info.onActivityResult(13, Activity.RESULT_OK, null);

		ActivityChat chat = TestEnv.startNext(ActivityChat.class).get();
		assertEquals("王先生", ((TextView) chat.findViewById(R.id.chatTitle)).getText().toString());
		send(chat, "还在出租吗");
		// The group is keyed by the publisher's uid, 9001, which is the same key the service queue
		// is read with below.
		IMessageGroup group = ZufangApplication.controller().getIUser().getIMessageManager().getMessageGroupByUID(9001, null);
		assertTrue(TestEnv.idleUntil(() -> group.getMessage(0).status() == IMessage.STATUS_SEND_SUCC));
		// The queued entry wraps the message: its data field is JSON text that holds the typed
		// text, and name carries the sender's display name.
		JSONObject sent = service.queues.get(9001L).values().iterator().next();
		assertEquals("还在出租吗", new JSONObject(sent.getString("data")).getString("text"));
		assertEquals("用户1", sent.getString("name"));
	}

	@Test
	public void aFailedSendIsMarkedAndResentAfterTheConfirmDialog() {
		TestEnv.login();
		ActivityChat chat = chat(9001, "王先生");
		// With failing set, the send ends in the failed status instead of staying pending.
		service.failing = true;
		send(chat, "在吗");
		IMessageGroup group = ZufangApplication.controller().getIUser().getIMessageManager().getMessageGroupByUID(9001, null);
		assertTrue(TestEnv.idleUntil(() -> group.getMessage(0).status() == IMessage.STATUS_SEND_FAIL));
		ListView list = (ListView) chat.findViewById(R.id.listMessage);
		// Builds row 0's view straight from the adapter to reach its status image. On a failed
		// message this image is visible and acts as the resend control.
		View resend = list.getAdapter().getView(0, null, list).findViewById(R.id.imgMessageStatus);
		assertEquals(View.VISIBLE, resend.getVisibility());

		service.failing = false;
		// Clicking the status image asks for confirmation, and the dialog's positive button does
		// the resend.
		resend.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.idleUntil(() -> group.getMessage(0).status() == IMessage.STATUS_SEND_SUCC));
		// The queue holds a single entry, so the resend alone reached it.
		assertEquals(1, service.queues.get(9001L).size());
	}

	/**
	 * Returns how far ahead of the current uptime the next alarm fires. This is the poll interval
	 * that the service scheduled.
	 */
	private long nextAlarmIn() {
		AlarmManager alarms = (AlarmManager) TestEnv.app().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - SystemClock.uptimeMillis();
	}

	/**
	 * Sets the active network to a connected one of the given type, or to none when connected is
	 * false. The poll interval depends on this setting.
	 */
	private static void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) TestEnv.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void theServicePollsWhileLoggedInAcksAndStoresARepeatedMessageOnce() throws Exception {
		// The service is created once and started several times, so each startCommand rereads
		// login and network state and reschedules.
		ServiceController<MessageService> poll = Robolectric.buildService(MessageService.class).create();
		poll.startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) TestEnv.app().getSystemService(Context.ALARM_SERVICE);
		// While logged out, a start schedules no alarm at all.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		User user = (User) TestEnv.login();
		JSONObject other = TestEnv.otherUser(service, "房东");
		TestEnv.receive(service, other, "m1", System.currentTimeMillis() / 1000, "你好");
		network(ConnectivityManager.TYPE_WIFI, true);
		poll.startCommand(0, 2);
		// Wifi gives a 30 s interval; the mobile and no-network cases below give 60 s and 300 s.
		assertEquals(30000, nextAlarmIn());
		assertTrue(TestEnv.idleUntil(() -> user.getMessageManager().getUnreadMessageCount() == 1));
		// Queue 1 empties once the stored message has been acknowledged to the service.
		assertTrue(TestEnv.idleUntil(() -> service.queues.get(1L).isEmpty()));

		NotificationManager nm = (NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent opens the message list.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ActivityMessages.class.getName(), open.getComponent().getClassName());

		// The service sends m1 again, as when its ack was lost: it is stored once.
		TestEnv.receive(service, other, "m1", System.currentTimeMillis() / 1000, "你好");
		network(ConnectivityManager.TYPE_MOBILE, true);
		poll.startCommand(0, 3);
		assertEquals(60000, nextAlarmIn());
		assertTrue(TestEnv.idleUntil(() -> service.queues.get(1L).isEmpty()));
		Cursor c = ZufangApplication.instance().getDB().query(TableMessage.TABLE_NAME, null, null, null, null, null, null);
		// One row in the message table and an unchanged unread count show that the second copy was
		// neither stored again nor counted as new.
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(1, user.getMessageManager().getUnreadMessageCount());

		network(0, false);
		poll.startCommand(0, 4);
		// With no network, the service still reschedules, at the longest of the three intervals.
		assertEquals(300000, nextAlarmIn());
	}

	@Test
	public void incomingMessagesAreMarkedReadWhileTheChatIsInFront() throws Exception {
		User user = (User) TestEnv.login();
		JSONObject other = TestEnv.otherUser(service, "房东");
		ActivityChat chat = chat(other.getLong("uid"), "房东");
		TestEnv.receive(service, other, "m1", System.currentTimeMillis() / 1000, "你好");
		// queryMessage starts the fetch here without the service. Because this user's chat is
		// open, the arriving message is stored as read.
		user.queryMessage();
		IMessageGroup group = user.getIMessageManager().getMessageGroupByUID(other.getLong("uid"), null);
		assertTrue(TestEnv.idleUntil(() -> group.getMessageCount() == 1));
		assertEquals(IMessage.STATUS_READ, group.getMessage(0).status());
		assertEquals(0, user.getMessageManager().getUnreadMessageCount());
	}

	@Test
	public void theConversationsAreListedNewestFirstOpenAndAreDeletedOnLongPress() throws Exception {
		User user = (User) TestEnv.login();
		JSONObject a = TestEnv.otherUser(service, "甲"), b = TestEnv.otherUser(service, "乙");
		// Times are in seconds. a's message is 50 s newer than b's, so a's conversation must head
		// the list.
		long now = System.currentTimeMillis() / 1000;
		TestEnv.receive(service, a, "m1", now - 50, "甲的消息");
		TestEnv.receive(service, b, "m2", now - 100, "乙的消息");
		user.queryMessage();
		assertTrue(TestEnv.idleUntil(() -> user.getMessageManager().getUnreadMessageCount() == 2));

		ActivityUserCenter center = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		// The user center badge shows the unread total of 2, one per conversation.
		assertEquals("2", ((TextView) center.findViewById(R.id.textCount)).getText().toString());
		ActivityMessages messages = Robolectric.buildActivity(ActivityMessages.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.listMessages);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("甲", ((TextView) first.findViewById(R.id.textToUser)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.flagUnreadMsg).getVisibility());

		// Rows are ordered newest first, so clicking row 1 opens b's chat, identified by the uid
		// extra.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(b.getLong("uid"), open.getLongExtra(ActivityChat.kUserId, 0));

		// A press held on the first row past the long-press time brings the delete dialog alone.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Idling for a second lets the pending long-press callback run while the finger is still
		// down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// No activity was started, because the long press consumed the gesture and the release
		// made no click.
		assertNull(shadowOf(TestEnv.app()).getNextStartedActivity());
		TestEnv.chooseInDialog(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, user.getMessageManager().getUnreadMessageCount());
		// Deleting a's unread conversation lowers the unread count to 1, and the user center built
		// earlier shows the new count.
		assertEquals("1", ((TextView) center.findViewById(R.id.textCount)).getText().toString());
	}

	@Test
	public void theNetworkReceiverRestartsTheServiceWhileLoggedIn() {
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// While logged out, the connectivity broadcast starts no service.
		assertNull(shadowOf(TestEnv.app()).getNextStartedService());

		TestEnv.login();
		// Drains the services started by the login itself, so the check below sees only what the
		// broadcast starts.
		while (shadowOf(TestEnv.app()).getNextStartedService() != null)
			;
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(),
				shadowOf(TestEnv.app()).getNextStartedService().getComponent().getClassName());
	}
}
