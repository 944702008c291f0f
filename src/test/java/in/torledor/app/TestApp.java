/*
 * Helpers shared by the screen tests. start() runs SplashScreen and then the ChaloBestTabs it
 * starts, with AsyncTasks run inline; fix() feeds GPS fixes to the LocationManager shadow; back()
 * presses Back; the text, cell and rows helpers read views. The running tab controller is kept in
 * a static field, so the next start() pauses and stops the earlier run first. Every action ends
 * with idle(), so posted work is done before a test reads the screen, and stopServer() with
 * recorded() lets a test check what the app sends over HTTP.
 */
package in.torledor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import in.torledor.stubs.StopServer;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives the app as the host and its user do: starts it from the launcher, gives location fixes,
 * presses Back, and reads what the screen shows.
 */
class TestApp {
	/**
	 * The last run started, or null before the first; only start() sets it.
	 */
	private static ActivityController<ChaloBestTabs> running;

	/** Starts the app from its launcher, after closing the run before it in this test. */
	static ChaloBestTabs start() {
		// An earlier run that is still open is paused and stopped, so two runs never take fixes at
		// once.
		if (running != null && !running.get().isFinishing())
			running.pause().stop();
		// These statics outlive a run; left set, they would carry an earlier run's journey, route
		// or find start into this one.
		CBApp.msJourneyParams = null;
		CBApp.msRouteParams = null;
		CBApp.fndStart = "";
		// AsyncTasks run on the calling thread, so their work is done when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle();
		// Built from the very intent the splash screen started, so it gets the extras the app
		// sets.
		running = Robolectric.buildActivity(ChaloBestTabs.class, shadowOf(splash).getNextStartedActivity()).setup();
		idle();
		return running.get();
	}

	/** Starts the app and accepts the disclaimer. */
	static ChaloBestTabs startAccepted() {
		ChaloBestTabs tabs = start();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog may be absent, for instance when the disclaimer was already accepted, so it
		// is pressed only when showing.
		if (eula != null && eula.isShowing())
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return tabs;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T shown(ChaloBestTabs tabs) {
		// The caller chooses T; if the current tab shows some other activity, the cast fails where
		// the result is assigned.
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** A location fix, some seconds after the one before, as a moving device gives them. */
	static void fix(double lat, double lon) {
		// The clock moves 4 seconds first, so each fix is newer than the one before. It is 10 m
		// accurate and carries the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	static void back(Activity activity) {
		// A down and an up event together make one press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The context menu that a long press on view opens. */
	static Menu contextMenu(Activity activity, View view) {
		// ContextMenuBuilder is internal to Android, so it is made by reflection; no menu info is
		// passed.
		ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(activity.getClassLoader(),
				"com.android.internal.view.menu.ContextMenuBuilder"), ClassParameter.from(Context.class, activity));
		activity.onCreateContextMenu(menu, view, null);
		return menu;
	}

	/** Runs what the main thread has due, layout and drawing included. */
	static void idle() {
		// Runs 100 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** View id in row i of a table; the row itself for id 0. */
	static View cellView(Activity activity, int table, int i, int id) {
		// Row i is the i-th child of the table, counted from 0.
		View row = ((TableLayout) activity.findViewById(table)).getChildAt(i);
		return id == 0 ? row : row.findViewById(id);
	}

	static String cell(Activity activity, int table, int i, int id) {
		return text(cellView(activity, table, i, id));
	}

	static int rows(Activity activity, int table) {
		return ((TableLayout) activity.findViewById(table)).getChildCount();
	}

	/** Starts the stop server stand-in and points the app's HTTP at it; returns its record file. */
	static Path stopServer() throws Exception {
		// Port 0 lets the system pick a free port. The proxy settings send the app's plain HTTP
		// requests to this server, whatever host they name.
		Path file = Files.createTempFile("stops", ".txt");
		HttpServer server = StopServer.start(0, file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return file;
	}

	/** Waits up to ten seconds for the stop server to record a line holding every part given. */
	static String recorded(Path file, String... parts) throws Exception {
		// 100 tries 100 ms apart make the ten seconds. The whole file is read again each try, and
		// null means no line matched.
		for (int i = 0; i < 100; i++) {
			for (String line : Files.readAllLines(file)) {
				boolean all = true;
				for (String p : parts)
					all &= line.contains(p);
				if (all)
					return line;
			}
			Thread.sleep(100);
		}
		return null;
	}
}
