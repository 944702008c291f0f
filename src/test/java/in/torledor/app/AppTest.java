/*
 * Runs the app end to end under Robolectric. Each test starts the tab activity, acts through its
 * fields, buttons, menus and dialogs as a user would, runs pending work with idle, and then checks
 * the visible text, the current tab, toasts, stored preferences and the requests recorded by a
 * stop server. The tests share the statically imported TestApp helpers and depend on the order of
 * their steps: the disclaimer is answered before a restart, a location is set before near stops
 * are read, and a route is chosen before the journey or map tab opens.
 */
package in.torledor.app;

import static in.torledor.app.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;

import java.nio.file.Path;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing the app does, run as its user runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Fills both stop fields and presses Find; idle lets the resulting tab switch and toasts
	 * happen before the caller asserts.
	 */
	static void find(ActFind find, String start, String dest) {
		((AutoCompleteTextView) find.findViewById(R.id.autocomplete_startstop)).setText(start);
		((AutoCompleteTextView) find.findViewById(R.id.autocomplete_deststop)).setText(dest);
		find.findViewById(R.id.btnFindBus).performClick();
		idle();
	}

	@Test
	public void startShowsLoadingThenTabsBehindTheDisclaimer() {
		ChaloBestTabs tabs = start();
		// The loading dialog is the first dialog shown on start, before the disclaimer opens on
		// top of the tabs.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Loading ...", shadowOf(loading).getMessage());
		TabHost host = tabs.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		assertEquals("find", host.getCurrentTabTag());
		assertTrue(shown(tabs) instanceof ActFind);
		// The disclaimer is the latest alert, and accepting it stores the flag that Eula.show
		// checks.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Disclaimer", shadowOf(eula).getTitle().toString());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(eula.isShowing());

		// A second start after acceptance must show no disclaimer and must keep the activity
		// running.
		ChaloBestTabs again = start();
		assertNotEquals("Disclaimer", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void refusingTheDisclaimerClosesTheApp() {
		ChaloBestTabs tabs = start();
		// Refusing finishes the activity without storing anything, so the restart at 472 shows the
		// disclaimer again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(tabs.isFinishing());
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aFixShowsNearbyStopsTheirBusesAndTheNearestStation() {
		ChaloBestTabs tabs = startAccepted();
		// Sets the location to Churchgate, and the Find tab fills its near-stop table, start
		// field, bus table and nearest station from it.
		fix(18.9345, 72.8268);
		ActFind find = shown(tabs);
		// The pattern allows extra digits after the shown places of the coordinates and checks the
		// text that follows them.
		assertTrue(text(find, R.id.tvMyLocation).matches("Stops near 18\\.934\\d*, 72\\.826\\d* g"));
		assertEquals("Churchgate Station", cell(find, R.id.tblNearStops, 0, R.id.tvNearStopName));
		assertTrue(cell(find, R.id.tblNearStops, 0, R.id.tvNearStopDist).matches("\\d+ m"));
		assertEquals(4, rows(find, R.id.tblNearStops));
		assertEquals("Churchgate Station", text(find, R.id.autocomplete_startstop));
		// The bus button carries a two-line label, with the bus number on the first line.
		assertEquals("AS 1\n\u0967", cell(find, R.id.tblBusesAtStop, 0, R.id.btnBusNo));
		assertEquals("Churchgate Station to\nAndheri Station West", cell(find, R.id.tblBusesAtStop, 0, R.id.tvFirstLast));
		assertEquals("15 mn", cell(find, R.id.tblBusesAtStop, 0, R.id.tvFrequency));
		assertTrue(text(find, R.id.tvNearestTrainStation).matches("Nearest Station: Churchgate \\(\\d+ m\\)"));

		String name = cell(find, R.id.tblNearStops, 1, R.id.tvNearStopName);
		// Tapping a near stop copies its name into the start field and also sets moStart on the
		// application object.
		cellView(find, R.id.tblNearStops, 1, R.id.tvNearStopName).performClick();
		assertEquals(name, text(find, R.id.autocomplete_startstop));
		assertEquals(name, ((CBApp) find.getApplication()).moStart.stopname);

		// At a location further north, the second bus at the stop has no frequency and shows an
		// empty cell.
		fix(19.229, 72.856);
		assertEquals("A71\n\u096d\u0967", cell(find, R.id.tblBusesAtStop, 1, R.id.btnBusNo));
		assertEquals("", cell(find, R.id.tblBusesAtStop, 1, R.id.tvFrequency));
	}

	@Test
	public void findBusChecksBothStopsThenOpensTheRoutes() {
		ChaloBestTabs tabs = startAccepted();
		ActFind find = shown(tabs);
		AutoCompleteTextView startView = (AutoCompleteTextView) find.findViewById(R.id.autocomplete_startstop);
		assertEquals("Colaba: Colaba Depot", startView.getAdapter().getItem(0));
		ListView dropDown = new ListView(find);
		dropDown.setAdapter(startView.getAdapter());
		// A ListView built on the field's adapter is passed as the parent, so the item-click
		// listener can read the chosen item 0 from it.
		startView.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		// A new location after the pick must not overwrite the chosen start, which is shown
		// without its "Colaba: " area prefix.
		fix(18.9345, 72.8268);
		assertEquals("Colaba Depot", startView.getText().toString());
		// A blank start is rejected first, before the destination is checked.
		find(find, " ", "Dadar Station West");
		assertEquals("Please enter a valid Start stop", ShadowToast.getTextOfLatestToast());
		find(find, "Colaba: Colaba Depot", "qqqq");
		assertEquals("Please enter a valid Destination stop", ShadowToast.getTextOfLatestToast());
		// "mumbaicentraldepot" is not a full name, yet it is accepted, and the Route tab opens
		// with the start named with its area.
		find(find, "Colaba: Colaba Depot", "mumbaicentraldepot");
		assertEquals("route", tabs.getTabHost().getCurrentTabTag());
		assertEquals("Colaba Depot (Colaba)  to", text(shown(tabs), R.id.tvRouteStart));
		// The destination is saved to the recent list in its "Area: Stop name" form, at index 1.
		assertEquals("Mumbai Central: Mumbai Central Depot", find.masRecentStops.get(1));
	}

	@Test
	public void recentStopsAreKeptPickedClearedAndForgotten() throws Exception {
		ChaloBestTabs tabs = startAccepted();
		find(shown(tabs), "Colaba Depot", "Mumbai Central Depot");
		// Polls up to 50 times at 100 ms for the recent-stops preference, because that write can
		// land after find returns.
		for (int i = 0; i < 50 && tabs.getSharedPreferences("RecentStops", 0).getString("RecentStops", null) == null; i++)
			Thread.sleep(100);

		// A fresh start reads the saved stops back, so the start spinner becomes visible with
		// three items and the start stop at position 2.
		ActFind find = shown(start());
		Spinner startSpinner = (Spinner) find.findViewById(R.id.start_spinner);
		assertEquals(View.VISIBLE, startSpinner.getVisibility());
		assertEquals(3, startSpinner.getCount());
		assertEquals("Colaba: Colaba Depot", startSpinner.getItemAtPosition(2));
		startSpinner.setSelection(2);
		idle();
		assertEquals("Colaba Depot", text(find, R.id.autocomplete_startstop));

		// The clear button acts on the focused field, so the start field gets focus first.
		find.findViewById(R.id.autocomplete_startstop).requestFocus();
		find.findViewById(R.id.btnClearField).performClick();
		assertEquals("", text(find, R.id.autocomplete_startstop));

		// Clearing saved information empties the recent stops, and the next start hides the
		// spinner.
		shadowOf(find).clickMenuItem(R.id.mnuClearSavedInfo);
		find = shown(start());
		assertEquals(View.INVISIBLE, find.findViewById(R.id.start_spinner).getVisibility());
	}

	@Test
	public void routesListDirectNearbyConnectingAndTrainOptions() {
		ChaloBestTabs tabs = startAccepted();
		ActFind find = shown(tabs);
		find(find, "Colaba Depot", "Mumbai Central Depot");
		ActRoute route = shown(tabs);
		// Between the same two depots, two direct buses are listed with first and last times and a
		// frequency, and there are no nearby alternatives.
		assertEquals("Direct Buses (2)", text(route, R.id.ttlDB));
		assertEquals("1", cell(route, R.id.tlDB, 0, R.id.tvDBBusNo));
		assertEquals("05:30", cell(route, R.id.tlDB, 0, R.id.tvDBFirst));
		assertEquals("23:30", cell(route, R.id.tlDB, 0, R.id.tvDBLast));
		assertEquals("10 mn", cell(route, R.id.tlDB, 0, R.id.tvDBFrequency));
		assertEquals("No Buses from Nearby Stops", text(route, R.id.ttlNB));

		// Each search starts from the Find tab, because a successful search switches to the Route
		// tab.
		tabs.getTabHost().setCurrentTab(0);
		find(find, "Bandra Talao", "Andheri Station West");
		assertEquals("No Direct Buses found", text(route, R.id.ttlDB));
		// With no direct bus, the nearby section opens with a walking row that carries its
		// distance and then lists the bus from there.
		assertEquals("Buses nearby (2)", text(route, R.id.ttlNB));
		assertTrue(cell(route, R.id.tblNB, 0, 0).matches("1\\. Walk To: Bandra Station West \\(\\d+ m\\)"));
		assertEquals("AS 1", cell(route, R.id.tblNB, 1, R.id.tvDBBusNo));

		tabs.getTabHost().setCurrentTab(0);
		find(find, "Colaba Depot", "Dadar Station West");
		assertEquals("No Buses from Nearby Stops", text(route, R.id.ttlNB));
		// Colaba Depot to Dadar has one connection through Mumbai Central Depot, and the train
		// section is also shown.
		assertEquals("Connections (1)", text(route, R.id.ttlCB));
		assertEquals("1. Take Bus to: Mumbai Central Depot", cell(route, R.id.tblCB, 0, 0));
		assertEquals("Trains", text(route, R.id.ttlTrains));
		boolean trainTo = false;
		// The trains table mixes TableRow rows and plain text rows; only the plain rows are
		// headings, and one of them must read "Train to: Dadar".
		for (int i = 0; i < rows(route, R.id.tblTrains); i++) {
			View v = cellView(route, R.id.tblTrains, i, 0);
			trainTo |= !(v instanceof TableRow) && text(v).equals("Train to: Dadar");
		}
		assertTrue(trainTo);

		// Row 1 of the connections table is the first bus row, and tapping its number opens the
		// journey for that leg.
		cellView(route, R.id.tblCB, 1, R.id.tvDBBusNo).performClick();
		idle();
		assertEquals("journey", tabs.getTabHost().getCurrentTabTag());
		assertEquals("1 -Colaba Depot (Colaba) to Mumbai Central Depot (Mumbai Central)", text(shown(tabs), R.id.journeytitle));

		tabs.getTabHost().setCurrentTab(0);
		find(find, "Hill Road", "Shivaji Park");
		assertEquals("Walk To: Bandra Station West", cell(route, R.id.tblTrains, 0, 0));
		cellView(route, R.id.tblTrains, 2, R.id.tvDBBusNo).performClick();
		idle();
		assertTrue(text(shown(tabs), R.id.journeytitle).startsWith("AS 1 -Bandra Station West (Bandra) to"));
		// Returning to tab 1 without a new search keeps the Hill Road tables, so row 7 opens the
		// last bus of the train option.
		tabs.getTabHost().setCurrentTab(1);
		assertEquals("Bus to Shivaji Park (0 m)", cell(route, R.id.tblTrains, 6, 0));
		cellView(route, R.id.tblTrains, 7, R.id.tvDBBusNo).performClick();
		idle();
		assertTrue(text(shown(tabs), R.id.journeytitle).startsWith("C1 -Shivaji Park (Dadar) to"));
	}

	@Test
	public void aBusNumberOrAFilteredRouteOpensItsJourney() {
		ChaloBestTabs tabs = startAccepted();
		tabs.getTabHost().setCurrentTab(1);
		ActRoute route = shown(tabs);
		((AutoCompleteTextView) route.findViewById(R.id.autocomplete_busno)).setText("999");
		route.findViewById(R.id.btnShowRoute).performClick();
		assertEquals("Cannot find Bus", ShadowToast.getTextOfLatestToast());
		((AutoCompleteTextView) route.findViewById(R.id.autocomplete_busno)).setText("as1");
		route.findViewById(R.id.btnShowRoute).performClick();
		idle();
		assertEquals("AS 1 -Churchgate Station (Churchgate) to Andheri Station West (Andheri)", text(shown(tabs), R.id.journeytitle));

		tabs.getTabHost().setCurrentTab(1);
		// The Limited filter leaves the spinner with two items, and choosing item 1 opens that
		// route's journey straight away.
		route.findViewById(R.id.radio_limited).performClick();
		idle();
		Spinner spinner = (Spinner) route.findViewById(R.id.route_spinner);
		assertEquals(2, spinner.getCount());
		assertEquals("1 Ltd - Colaba Depot : Mumbai Central Depot", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		idle();
		assertEquals("journey", tabs.getTabHost().getCurrentTabTag());
		assertEquals("1 Ltd -Colaba Depot (Colaba) to Mumbai Central Depot (Mumbai Central)", text(shown(tabs), R.id.journeytitle));
	}

	@Test
	public void theJourneyShowsTheStopsInOrderAndReportsThePosition() throws Exception {
		// The stop server is started before the app, so the position report made when the journey
		// opens is recorded.
		Path server = stopServer();
		ChaloBestTabs tabs = startAccepted();
		// The Journey tab without a chosen route goes back to Find with a toast.
		tabs.getTabHost().setCurrentTab(2);
		assertEquals("Please select a route to show Journey", ShadowToast.getTextOfLatestToast());
		assertEquals("find", tabs.getTabHost().getCurrentTabTag());

		fix(18.9345, 72.8268);
		ActFind find = shown(tabs);
		find(find, "Dadar Station West", "Churchgate Station");
		cellView(shown(tabs), R.id.tlDB, 0, R.id.tvDBBusNo).performClick();
		idle();
		ActJourney journey = shown(tabs);
		assertEquals("AS 1 -Dadar Station West (Dadar) to Churchgate Station (Churchgate)", text(journey, R.id.journeytitle));
		ListView list = (ListView) journey.findViewById(R.id.jlist);
		// The list holds all six stops of the route from its first stop, even though the trip
		// starts at Dadar.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Andheri Station West", ((StopInfo) list.getAdapter().getItem(0)).stopname);
		assertEquals("Churchgate Station", ((StopInfo) list.getAdapter().getItem(5)).stopname);
		// The current stop comes from the Churchgate location set before the search.
		assertTrue(text(journey, R.id.currentStop).startsWith("At: Churchgate Station (Churchgate) "));
		View dadar = list.getAdapter().getView(3, null, list);
		// The start row's top is green and the destination's top is red; the current stop's bottom
		// is cyan.
		assertEquals(Color.GREEN, ((ColorDrawable) dadar.findViewById(R.id.toptext).getBackground()).getColor());
		View churchgate = list.getAdapter().getView(5, null, list);
		assertEquals(Color.RED, ((ColorDrawable) churchgate.findViewById(R.id.toptext).getBackground()).getColor());
		assertEquals(Color.CYAN, ((ColorDrawable) churchgate.findViewById(R.id.bottomtext).getBackground()).getColor());
		// The report carries the bus number without its space, the stop index 5, the stop name and
		// direction d.
		assertNotNull(recorded(server, "b=AS1", "s=5", "sn=Churchgate Station", "d=d"));

		// Reversing the direction swaps the title and puts Churchgate first in the list.
		shadowOf(journey).clickMenuItem(R.id.mnuReverseDirection);
		idle();
		assertEquals("AS 1 -Churchgate Station (Churchgate) to Dadar Station West (Dadar)", text(journey, R.id.journeytitle));
		assertEquals("Churchgate Station", ((StopInfo) list.getAdapter().getItem(0)).stopname);

		shadowOf(journey).clickMenuItem(R.id.mnuHideShowJourneyItems);
		assertEquals(View.GONE, journey.findViewById(R.id.journeytitle).getVisibility());
		// Hiding the journey items persists through the journeyHide key that CBApp.savePreferences
		// writes.
		assertTrue(journey.getSharedPreferences("CBAppPrefsFile", 0).getBoolean("journeyHide", false));

		// Saving a stop's position is offered only in admin mode, so the item is hidden here.
		assertFalse(contextMenu(journey, list).findItem(R.id.mnuSaveStopLatLon).isVisible());
		journey.onContextItemSelected(new ContextItem(R.id.mnuFindStop, 2));
		idle();
		assertEquals("find", tabs.getTabHost().getCurrentTabTag());
		assertEquals("Dadar Station West", text(find, R.id.autocomplete_startstop));
		// Returning to Find leaves two location update listeners registered.
		assertEquals(2, shadowOf((LocationManager) find.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
	}

	@Test
	public void theMapShowsTheRouteAndTheStopNearYou() {
		ChaloBestTabs tabs = startAccepted();
		tabs.getTabHost().setCurrentTab(3);
		// The Map tab without a journey goes back to Find with a toast.
		assertEquals("Please select a Journey before selecting Map", ShadowToast.getTextOfLatestToast());
		assertEquals("find", tabs.getTabHost().getCurrentTabTag());

		tabs.getTabHost().setCurrentTab(1);
		ActRoute route = shown(tabs);
		((AutoCompleteTextView) route.findViewById(R.id.autocomplete_busno)).setText("84");
		route.findViewById(R.id.btnShowRoute).performClick();
		idle();
		tabs.getTabHost().setCurrentTab(3);
		idle();
		ActRouteMap map = shown(tabs);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		PathOverlay path = (PathOverlay) mapView.getOverlays().get(0);
		// Route 84 is drawn as a path of three points with three stop markers, and the map is
		// centred on the route.
		assertEquals(3, path.getNumberOfPoints());
		ItemizedIconOverlay<?> markers = (ItemizedIconOverlay<?>) mapView.getOverlays().get(1);
		assertEquals(3, markers.size());
		assertEquals(18.9696, mapView.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
		// Drawing once gives the projection a size, so a marker's point can then be turned into
		// screen pixels.
		mapView.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		Point worli = mapView.getProjection().toMapPixels(markers.getItem(1).getPoint(), null);
		Point origin = mapView.getProjection().fromMapPixels(0, 0, null);
		// Taps five pixels above the marker for the second stop, measured from the map's top-left
		// origin, which brings up that stop's toast.
		markers.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, worli.x - origin.x, worli.y - origin.y - 5, 0), mapView);
		assertEquals("Bus no.: 84\nStop: 'Worli Naka (Worli)", ShadowToast.getTextOfLatestToast());

		tabs.getTabHost().setCurrentTab(0);
		find(shown(tabs), "Dadar Station West", "Mumbai Central Depot");
		cellView(route, R.id.tlDB, 0, R.id.tvDBBusNo).performClick();
		idle();
		tabs.getTabHost().setCurrentTab(3);
		idle();
		// Choosing another journey recentres the map on that route when the tab opens again.
		assertEquals(19.019, mapView.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
		
		// Refreshing at a location near Dadar names the near stop and centres the map on the
		// location.
		fix(19.0185, 72.8425);
		shadowOf(map).clickMenuItem(R.id.mnuRefreshMapLocation);
		assertEquals("Near stop - Dadar : Dadar Station West", ShadowToast.getTextOfLatestToast());
		assertEquals(19.0185, mapView.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
		fix(19.4, 72.95);
		shadowOf(map).clickMenuItem(R.id.mnuRefreshMapLocation);
		assertEquals(19.4, mapView.getMapCenter().getLatitudeE6() / 1e6, 1e-4);

		// The zoom set here is saved on leaving the map, and the restart reads it back into
		// CBApp.miMapZoom.
		mapView.getController().setZoom(15);
		tabs.getTabHost().setCurrentTab(0);
		start();
		assertEquals(15, CBApp.miMapZoom);
	}

	@Test
	public void trainsShowTheNextDownTrainsAtTheNearestStation() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The time zone is changed for the whole JVM, so the saved default is restored in finally
		// even if an assert fails.
		clock(600);
		try {
			ChaloBestTabs tabs = startAccepted();
			fix(19.1195, 72.8462);
			// The Trains view replaces the four bus tabs with a single tab and picks Andheri from
			// the location set at 722.
			shadowOf((ActFind) shown(tabs)).clickMenuItem(R.id.mnuTrains);
			idle();
			assertEquals(1, tabs.getTabHost().getTabWidget().getTabCount());
			ActTrains trains = shown(tabs);
			assertEquals("Andheri (WR)", text(trains, R.id.autocomplete_startstation));
			assertEquals("Down (To Churchgate)", text(trains, R.id.ttlDownTrains));
			assertEquals("Up (To Borivali)", text(trains, R.id.ttlUpTrains));
			// At 10:00, six down trains are listed, the first being the slow 10:00 train from BVI
			// that passes here at 10:06.
			assertEquals(6, rows(trains, R.id.tlDownTrains));
			assertEquals("BVI", cell(trains, R.id.tlDownTrains, 0, R.id.startStn));
			assertEquals("10:00", cell(trains, R.id.tlDownTrains, 0, R.id.startTime));
			assertEquals("10:06", cell(trains, R.id.tlDownTrains, 0, R.id.myTime));
			assertEquals("CCG", cell(trains, R.id.tlDownTrains, 0, R.id.destStn));
			assertEquals("10:33", cell(trains, R.id.tlDownTrains, 0, R.id.destTime));
			assertEquals("S", cell(trains, R.id.tlDownTrains, 0, R.id.fastOrSlow));

			AutoCompleteTextView station = (AutoCompleteTextView) trains.findViewById(R.id.autocomplete_startstation);
			pick(station, "Dad", "Dadar (WR)");
			assertEquals("Dadar (WR)", station.getText().toString());
			assertEquals("10:18", cell(trains, R.id.tlDownTrains, 0, R.id.myTime));
			// At 23:40, the first train is the 23:45, whose arrival at 0:02 shows that times after
			// midnight have no leading zero in the hour.
			clock(1420);
			pick(station, "Andheri", "Andheri (WR)");
			assertEquals("23:45", cell(trains, R.id.tlDownTrains, 0, R.id.myTime));
			assertEquals("0:02", cell(trains, R.id.tlDownTrains, 0, R.id.destTime));

			// Back from Trains asks whether to quit instead of stepping back.
			back(trains);
			assertEquals("Do you want to Quit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// The Buses menu restores the four tabs with Find showing.
			shadowOf(trains).clickMenuItem(R.id.mnuBuses);
			idle();
			assertEquals(4, tabs.getTabHost().getTabWidget().getTabCount());
			assertTrue(shown(tabs) instanceof ActFind);
			assertEquals(2, shadowOf((LocationManager) trains.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void adminModeSavesStopPositionsToTheStopServer() throws Exception {
		Path server = stopServer();
		ChaloBestTabs tabs = startAccepted();
		// This start text with an empty destination switches admin mode on, and the restart keeps
		// it, since bInAdminMode is static.
		find(shown(tabs), "iamg.d", "");
		assertEquals("Now in ADMIN mode", ShadowToast.getTextOfLatestToast());

		tabs = start();
		ActFind find = shown(tabs);
		((AutoCompleteTextView) find.findViewById(R.id.autocomplete_startstop)).setText("Churchgate Station");
		// Before any location is known, tapping the location text does not open the stop dialog.
		find.findViewById(R.id.tvMyLocation).performClick();
		assertNotEquals("Stop: Churchgate Station", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		fix(18.9345, 72.8268);
		assertTrue(CBApp.bInAdminMode);
		// With a location known, the tap opens a dialog for the typed stop that lists its buses.
		find.findViewById(R.id.tvMyLocation).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop: Churchgate Station", shadowOf(dialog).getTitle().toString());
		assertEquals("AS 1", text(dialog.getWindow().getDecorView().findViewById(R.id.etBuses)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming sends the stop with its key name, the bus number with its space, the
		// location, direction u and m=r.
		assertNotNull(recorded(server, "b=AS 1", "lat=18.934", "sn=churchgatestation", "d=u", "m=r"));
		((AutoCompleteTextView) find.findViewById(R.id.autocomplete_startstop)).setText("Hill Road");
		find.findViewById(R.id.tvMyLocation).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop: Hill Road", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		// The bus button on Find opens that bus's journey, where the save-position item becomes
		// visible.
		find.findViewById(R.id.btnBusNo).performClick();
		idle();
		ActJourney journey = shown(tabs);
		assertTrue(contextMenu(journey, journey.findViewById(R.id.jlist)).findItem(R.id.mnuSaveStopLatLon).isVisible());
		journey.onContextItemSelected(new ContextItem(R.id.mnuSaveStopLatLon, 1));
		assertNotNull(recorded(server, "b=AS1", "sn=lowerparelstation", "d=u", "m=r"));

		tabs.getTabHost().setCurrentTab(0);
		// The other start text switches back to user mode.
		find(shown(tabs), "iamnotg.d", "");
		assertEquals("USER mode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backStepsThroughTheVisitedTabsThenCloses() {
		ChaloBestTabs tabs = startAccepted();
		tabs.getTabHost().setCurrentTab(1);
		// The first Back returns to the previously visited tab, and the second, with no tab left,
		// finishes the activity.
		back(shown(tabs));
		assertEquals("find", tabs.getTabHost().getCurrentTabTag());
		assertFalse(tabs.isFinishing());
		back(shown(tabs));
		assertTrue(tabs.isFinishing());
	}

	/** Types text into the field and picks the first completion once it is item. */
	static void pick(AutoCompleteTextView view, String text, String item) throws InterruptedException {
		view.setText(text);
		// Filtering runs asynchronously, so this polls up to 50 times at 50 ms, running idle each
		// time, until item 0 is the expected completion.
		for (int i = 0; i < 50 && !view.getAdapter().getItem(0).equals(item); i++) {
			Thread.sleep(50);
			idle();
		}
		ListView dropDown = new ListView(view.getContext());
		dropDown.setAdapter(view.getAdapter());
		view.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
	}

	/** Sets the default time zone so that the local time of day is now minuteOfDay. */
	static void clock(int minuteOfDay) {
		// The current UTC minute of day sets the shift. At minute 100 and a target of 600, offset
		// = (600 - 100 + 1440) % 1440 = 500.
		long offset = (minuteOfDay - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440;
		// Offsets above 720 become negative to keep the zone within twelve hours: at minute 100 a
		// target of 1420 gives 1320, used as -120, and 100 - 120 wraps to 1420.
		TimeZone.setDefault(new SimpleTimeZone((int) ((offset > 720 ? offset - 1440 : offset) * 60000), "CLOCK"));
	}

	/** A context-menu item chosen on row position of a list. */
	static class ContextItem extends RoboMenuItem {
		final int position;

		ContextItem(int id, int position) {
			super(id);
			this.position = position;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			// The activity reads only the position from this menu info; the target view is null
			// and the id repeats the position.
			return new AdapterView.AdapterContextMenuInfo(null, position, position);
		}
	}
}
