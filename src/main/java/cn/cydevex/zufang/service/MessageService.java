package cn.cydevex.zufang.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.cydevex.netlib.Util;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.model.User;
import cn.cydevex.zufang.model.ZufangApplication;

/**
 * Polls for messages only while a user is logged in, rescheduling itself with a one-shot alarm
 * instead of staying alive.
 */
public class MessageService extends Service {
	public static void start() {
		Context ctx = ZufangApplication.instance();
		Intent intent = new Intent(ctx, MessageService.class);
		ctx.startService(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogEx.v("enter");

		User user = ZufangApplication.instance().getAppUser();

		if (user.getLoginState() == User.STATE_NO_LOGIN) {
			LogEx.e("user no login");
		} else {
			// Base interval scales by network: connected on wifi uses it as is, mobile doubles it,
			// offline multiplies by ten, e.g. 30 s becomes 60 s or 300 s.
			long timeout_ms = 1000 * user.queryMessageIntervalSec();
			if (Util.isNetWorkConnected(this)) {
				user.queryMessage();
				if (!Util.isWifiConnected(this)) {
					timeout_ms *= 2;
				}
			} else {
				timeout_ms *= 10;
			}

			setAlarm(timeout_ms);

		}
		// Not sticky because the alarm, not the system, restarts the service; no alarm is set when
		// logged out, so polling stops.
		return START_NOT_STICKY;
	}

	private void setAlarm(long timeout_ms) {
		LogEx.v("timeout_ms: " + timeout_ms);

		Intent intent = new Intent(this, MessageService.class);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alm.set(AlarmManager.RTC_WAKEUP, timeout_ms + System.currentTimeMillis(), pi);
	}
}
