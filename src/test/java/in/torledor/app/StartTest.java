package in.torledor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		ChaloBestTabs tabs = Robolectric.buildActivity(ChaloBestTabs.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TabHost th = tabs.getTabHost();
		assertEquals(4, th.getTabWidget().getTabCount());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(th.getCurrentTabTag() + " " + tabs.getLocalActivityManager().getCurrentActivity());
	}
}
