/*
 * Launches the app as the Android host would, through the manifest's launcher intent. It then
 * follows each activity started until the tab screen is up, optionally feeds a location fix, and
 * prints the visible text of that screen and of any dialog over it. The splash screen and
 * background work need both looper idling and real time to pass, hence the loop with sleeps.
 */
package in.torledor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: does the host's part. It starts the manifest's launcher activity, runs
 * the app's loopers and background work until the tab screen is up, gives the location fix of
 * -Dfix=LAT,LON when there is one (the device's part), and prints what the screen and a dialog
 * over it show. Run: mvn test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		// At most 600 rounds; with 50 ms sleeps that is about 30 seconds, after which whatever
		// screen is up is printed.
		for (int i = 0; i < 600 && !(activity instanceof ChaloBestTabs); i++) {
			// Running due main-thread work lets the current activity start the next one, which is
			// then built and set up in its place.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			else
				Thread.sleep(50);
		}
		String fix = System.getProperty("fix");
		// The value must be "LAT,LON"; a value without a comma or with text that isn't a number
		// throws.
		if (fix != null)
			TestApp.fix(Double.parseDouble(fix.split(",")[0]), Double.parseDouble(fix.split(",")[1]));
		System.out.println("== Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog: " + shadowOf(dialog).getTitle());
			print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Depth first; an invisible view hides its whole subtree, and only non-empty text is printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
