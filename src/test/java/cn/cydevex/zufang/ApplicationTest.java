/*
 * Robolectric tests of application-wide helpers: the network check and its tip, the first-launch
 * flag, the stored device id, and close, which keeps the database and the engine while the tracer
 * is tracing.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.zufang.model.Coordinate;
import cn.cydevex.zufang.model.ZufangApplication;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	private final ZufangApplication app = ZufangApplication.instance();

	@Test
	public void checkNetworkShowsItsTipOnlyWhenOfflineAndAsked() {
		assertTrue(app.checkNetwork(true));
		assertNull(ShadowToast.getLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, checkNetwork returns false, and the tip toast appears only when
		// the argument is true.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(app.checkNetwork(false));
		assertNull(ShadowToast.getLatestToast());
		assertFalse(app.checkNetwork(true));
		assertEquals("您的网络不给力哦，请检查！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void isFirstLaunchIsTrueOnce() {
		assertTrue(app.isFirstLaunch());
		assertFalse(app.isFirstLaunch());
	}

	@Test
	public void deviceIdIsKeptAcrossRestarts() {
		String id = app.getAppDeviceId();
		// Clearing the cached field forces a reload, which must return the same id.
		ReflectionHelpers.setField(app, "m_device_id", null);
		assertEquals(id, app.getAppDeviceId());
	}

	@Test
	public void closeReleasesDatabaseAndEngineOnlyWhenTracerAgrees() {
		SQLiteDatabase db = app.getDB();
		HttpEngine engine = app.getHttpEngine();
		app.getTracer().setCoordinate(new Coordinate(TestEnv.LNG, TestEnv.LAT));
		// While tracing, close refuses, so the same database stays open and the same engine is
		// kept.
		app.getTracer().startTrace();

		app.close();
		assertTrue(db.isOpen());
		assertSame(engine, app.getHttpEngine());

		app.getTracer().stopTrace();
		// After stopTrace, close goes through: the database closes and getHttpEngine returns a
		// different engine.
		app.close();
		assertFalse(db.isOpen());
		assertNotSame(engine, app.getHttpEngine());
	}
}
