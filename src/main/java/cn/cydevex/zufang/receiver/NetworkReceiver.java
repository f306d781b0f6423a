/*
 * Reacts to a broadcast by restarting background work once the network is connected, reaching the
 * shared objects through the application instance. It locates the user if no coordinate is known
 * yet, starts the message service unless the user is logged out, and starts the trace service
 * while the tracer is tracing.
 */
package cn.cydevex.zufang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.cydevex.netlib.Util;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.model.Nearby;
import cn.cydevex.zufang.model.Tracer;
import cn.cydevex.zufang.model.User;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.service.MessageService;
import cn.cydevex.zufang.service.TraceService;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogEx.v("enter");
		// When there is no connection, nothing is located or started.
		if (!Util.isNetWorkConnected(context)) {
			LogEx.i("network not connected");
			return;
		}
		// init nearby
		Nearby nearby = ZufangApplication.instance().getNearby();
		if (nearby.getCoordinate() == null)
			nearby.locate();
		// user login, init message service
		User user = ZufangApplication.instance().getAppUser();
		int login_state = user.getLoginState();
		LogEx.v("login_state: " + login_state);
		// Any state but logged out starts the message service.
		if (login_state != User.STATE_NO_LOGIN)
			MessageService.start();
		// init trace
		Tracer tracer = ZufangApplication.instance().getTracer();
		if (tracer.isTracing())
			TraceService.start();

	}

}
