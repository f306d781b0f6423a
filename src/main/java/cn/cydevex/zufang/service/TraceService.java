package cn.cydevex.zufang.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.model.Tracer;
import cn.cydevex.zufang.model.ZufangApplication;

/**
 * Runs one trace query every five minutes for as long as the tracer reports it is tracing.
 */
public class TraceService extends Service {
	private final static long TIMEOUT_MS = 1000 * 60 * 5;

	public static void start() {
		Context ctx = ZufangApplication.instance();
		Intent intent = new Intent(ctx, TraceService.class);
		ctx.startService(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogEx.v("enter");

		Tracer tracer = ZufangApplication.instance().getTracer();

		if (!tracer.isTracing()) {
			LogEx.i("is not tracing");
		} else {
			tracer.query();
			setAlarm();

		}
		// Once tracing stops no alarm is set, so the chain of restarts ends here.
		return START_NOT_STICKY;
	}

	private void setAlarm() {
		LogEx.v("TIMEOUT_MS: " + TIMEOUT_MS);

		Intent intent = new Intent(this, TraceService.class);
		// Same request code and intent each time, so the pending intent matches the previous one
		// and the new alarm replaces any pending one.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alm.set(AlarmManager.RTC_WAKEUP, TIMEOUT_MS + System.currentTimeMillis(), pi);
	}
}
