/*
 * Checks the nearby tab's double-back exit. A first back press shows a toast. A second press after
 * the three-second window only restarts it, and a press within the window finishes the main
 * activity. Destroying that activity then leaves the application controller with a new nearby
 * object.
 */
package cn.cydevex.zufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.cydevex.zufang.controller.INearby;
import cn.cydevex.zufang.model.ZufangApplication;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void aSecondBackWithinThreeSecondsLeavesAndClosesTheController() {
		TestEnv.service();
		ActivityController<ActivityMain> controller = TestEnv.startMain();
		ActivityNearby nearby = TestEnv.tab(controller.get(), ActivityMain.TAG_TAB_NEARBY);
		INearby before = ZufangApplication.controller().getINearby();

		nearby.onBackPressed();
		assertEquals("再按一次返回键，退出程序", ShadowToast.getTextOfLatestToast());
		// Four seconds later is past the window, so the next press counts as a first press again
		// and the activity stays open.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		nearby.onBackPressed();
		assertFalse(controller.get().isFinishing());

		// Two more seconds keeps the next press within the window that the previous press opened.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		nearby.onBackPressed();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertNotSame(before, ZufangApplication.controller().getINearby());
	}
}
