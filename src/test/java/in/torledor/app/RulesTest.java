/*
 * Checks, against the app's bundled data, the rules that the screens rely on: train times, stop
 * lookup by key or landmark, near stops, bus routes in both directions, bus connections between
 * stops, distance text, choice between location fixes, address search and the find screen's
 * handling of typed input. Before each test, load() gives the app an Activity and the stop names,
 * so every test reads the same database through app.mDBHelper. Private members are reached with
 * ReflectionHelpers. The fix helper builds Location objects whose times are offsets from one fixed
 * base, so isBetterLocation sees only the age and accuracy each case sets.
 */
package in.torledor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules that the app rests on, on its own data. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Both are set afresh by load() before every test, so no test sees another test's activity.
	 */
	CBApp app;
	Activity activity;

	@Before
	public void load() {
		app = (CBApp) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app.init(activity);
		// Filled here because the tests build no screen that would load the stop name list.
		app.malStopNames = app.mDBHelper.getStopNames();
	}

	@Test
	public void scheduleGivesUpToSixTrainsAfterTheTimeWithTheirEnds() {
		// Arguments are line, direction, station, hour and minute. Times are compared as hhmm
		// integers: hour 9 and minute 50 give 950, and every train listed is strictly later than
		// that, at most six of them.
		ArrayList<TrainsAtStn> down = app.mDBHelper.getSchedule(app, "WR", "D", "Dadar", 9, 50);
		assertEquals(6, down.size());
		TrainsAtStn first = down.get(0);
		// The first down train after 9:50 at Dadar starts at BVI at 1000, reaches Dadar at 1018,
		// ends at CCG at 1033 and is slow ("S").
		assertEquals("BVI 1000 DDR 1018 CCG 1033 S", first.startStn + " " + first.startTime + " " + first.myStn + " "
				+ first.myTime + " " + first.destStn + " " + first.destTime + " " + first.fastOrSlow);
		for (TrainsAtStn ts : down)
			assertTrue(ts.myTime > 950);
		TrainsAtStn up = app.mDBHelper.getSchedule(app, "WR", "U", "Dadar", 9, 50).get(0);
		assertEquals("CCG 1000 1015 BVI 1033", up.startStn + " " + up.startTime + " " + up.myTime + " " + up.destStn + " " + up.destTime);
		// Every down train at Mahim, counted from midnight, is slow.
		for (TrainsAtStn ts : app.mDBHelper.getSchedule(app, "WR", "D", "Mahim", 0, 0))
			assertEquals("S", ts.fastOrSlow);
		// After 23:59 at Churchgate the list is empty; the search does not roll over into the next
		// morning.
		assertTrue(app.mDBHelper.getSchedule(app, "WR", "D", "Churchgate", 23, 59).isEmpty());

		// A further WR station in malStationInfo leaves the trains' start station unchanged.
		CBApp.StationInfo virar = new CBApp.StationInfo();
		virar.msStation = "Virar";
		virar.msStationAbbr = "VR";
		virar.msLin = "WR";
		virar.miStationNo = 13;
		app.malStationInfo.add(virar);
		for (TrainsAtStn ts : app.mDBHelper.getSchedule(app, "WR", "D", "Dadar", 9, 50))
			assertEquals("BVI", ts.startStn);
	}

	@Test
	public void stopsAreFoundByKeyOrLandmarkAndNearOnesNearestFirst() {
		// Keys are lower case with no spaces; a landmark ("flora") or a partial name ("station")
		// also gives a stop.
		assertEquals("Colaba Depot", app.mDBHelper.getStopInfo("colabadepot").stopname);
		assertEquals("Hutatma Chowk", app.mDBHelper.getStopInfo("flora").stopname);
		assertEquals("Churchgate Station", app.mDBHelper.getStopInfo("station").stopname);
		assertArrayEquals(new String[] { "84", "AS 1" }, app.mDBHelper.getStopInfo("dadarstationwest").masBuses);
		// An unknown key gives null, while a known stop with no buses gives an empty array, not
		// null.
		assertNull(app.mDBHelper.getStopInfo("nosuchstop"));
		assertEquals(0, app.mDBHelper.getStopInfo("hillroad").masBuses.length);

		// Only stops within 1500 m are returned, nearest first; Colaba Depot, farther off, is left
		// out.
		ArrayList<StopInfo> near = app.mDBHelper.getNearStops(18.9345, 72.8268, activity);
		assertEquals("Churchgate Station", near.get(0).stopname);
		for (int i = 0; i < near.size(); i++) {
			assertTrue(near.get(i).dist <= 1500);
			assertTrue(i == 0 || near.get(i - 1).dist <= near.get(i).dist);
		}
		assertFalse(near.contains(app.mDBHelper.getStopInfo("colabadepot")));
		// A position with no stops near it gives null rather than an empty list.
		assertNull(app.mDBHelper.getNearStops(-1.0, -1.0, activity));
	}

	@Test
	public void aRouteRunsFromStartToDestinationEitherWay() {
		// The start may be a display name and the destination a key. The list covers the whole
		// route from its own first stop (Andheri Station West), with Churchgate Station at index
		// 5, and each stop is marked 'd'.
		ArrayList<StopInfo> down = app.readresourcefiles.readBusStops(app, activity, "AS 1", "Dadar Station West", "churchgatestation");
		assertEquals("Andheri Station West", down.get(0).stopname);
		assertEquals("Churchgate Station", down.get(5).stopname);
		assertEquals('d', down.get(0).mcDirection);
		// Asked the other way, the route starts at Churchgate Station and its stops are marked
		// 'u'.
		ArrayList<StopInfo> up = app.readresourcefiles.readBusStops(app, activity, "AS 1", "churchgatestation", "dadarstationwest");
		assertEquals("Churchgate Station", up.get(0).stopname);
		assertEquals('u', up.get(5).mcDirection);
		assertEquals("Churchgate Station", app.getFirstStopNameId("AS 1").stopname);
		// The bus number is matched without regard to case. An unknown bus gives null, and an
		// empty start and destination give an empty list.
		assertEquals("Andheri Station West", app.getLastStopNameId("as 1").stopname);
		assertNull(app.getFirstStopNameId("999"));
		assertTrue(app.readresourcefiles.readBusStops(app, activity, "A71", "", "").isEmpty());
	}

	@Test
	public void connectionsPairStopsNearTwoPointsByTheirCommonBuses() {
		ActRoute route = new ActRoute();
		ArrayList<StopInfo> a = new ArrayList<StopInfo>(Arrays.asList(app.mDBHelper.getStopInfo("colabadepot")));
		ArrayList<StopInfo> b = app.mDBHelper.getNearStops(18.9353, 72.8271, activity);
		// Each element pairs a stop near b (mSIb) with the buses common to both ends, joined by ",
		// " in sDB; the fields are private and read by reflection. A null second list gives null.
		ArrayList<?> conect = route.getBusesBetween(a, b);
		assertEquals(3, conect.size());
		assertEquals("Hutatma Chowk", ((StopInfo) ReflectionHelpers.getField(conect.get(0), "mSIb")).stopname);
		assertEquals("1", ReflectionHelpers.getField(conect.get(0), "sDB"));
		assertEquals("Metro Cinema", ((StopInfo) ReflectionHelpers.getField(conect.get(1), "mSIb")).stopname);
		assertEquals("1, 1 Ltd", ReflectionHelpers.getField(conect.get(1), "sDB"));
		assertNull(route.getBusesBetween(a, null));

		ClassParameter<?> buses = ClassParameter.from(ArrayList.class, new ArrayList<String>(Arrays.asList("84", "1")));
		ClassParameter<?> one = ClassParameter.from(ArrayList.class, new ArrayList<String>(Arrays.asList("1")));
		// The check is not symmetric: [1] against [84, 1] is true, the reverse is false, so
		// argument order matters.
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(route, "sameStringArray", buses, one));
		assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(route, "sameStringArray", one, buses));
	}

	@Test
	public void aStopDescribesItselfAndItsDistance() {
		StopInfo si = app.mDBHelper.getStopInfo("hutatmachowk");
		// toStopFull gives "area: name/ landmark" and does not follow a later change to stopname.
		assertEquals("Fort: Hutatma Chowk/ Flora Fountain", si.toStopFull());
		si.stopname = "changed";
		assertEquals("Fort: Hutatma Chowk/ Flora Fountain", si.toStopFull());
		// CreateDispStr gives empty text for -1 (no distance), "at the stop" for 10 m, and for 250
		// m the metres and a walk of about 3 minutes.
		si.dist = -1;
		si.CreateDispStr();
		assertEquals("", si.msDispDist);
		si.dist = 10;
		si.CreateDispStr();
		assertEquals("You are at the stop.\n", si.msDispDist);
		si.dist = 250;
		si.CreateDispStr();
		assertEquals("Dist. : 250 m., approx. 3 min. walk\n", si.msDispDist);
	}

	@Test
	public void theAppKeepsTheBetterFixAndMeasuresDistances() {
		// Cases: no current fix; 3 minutes newer though 500 m vague; 3 minutes older though more
		// accurate; 1 minute older but more accurate; 1 minute newer but less accurate; 1 minute
		// newer and as accurate.
		Location current = fix(10, 0);
		assertTrue(app.isBetterLocation(current, null));
		assertTrue(app.isBetterLocation(fix(500, 3 * 60000), current));
		assertFalse(app.isBetterLocation(fix(5, -3 * 60000), current));
		assertTrue(app.isBetterLocation(fix(5, -60000), current));
		assertFalse(app.isBetterLocation(fix(50, 60000), current));
		assertTrue(app.isBetterLocation(fix(10, 60000), current));

		// Below 1000 the metres are cut to a whole number (850.7 gives 850 m); above that, km with
		// one decimal (1234 gives 1.2 km).
		assertEquals("850 m", app.showDistance(850.7f));
		assertEquals("1.2 km", app.showDistance(1234f));

		// The station returned is the list's own element with dist filled in, here under 1 km.
		CBApp.StationInfo bandra = app.getNearestStation(19.0570, 72.8370);
		assertEquals("Bandra", bandra.msStation);
		assertTrue(app.malStationInfo.contains(bandra));
		assertTrue(bandra.dist > 0 && bandra.dist < 1000);
		assertEquals("Churchgate", app.malFirstStations.get(0).msStation);
		assertEquals("Borivali", app.malLastStations.get(0).msStation);
	}

	@Test
	public void anAddressFindsTheStopNearestThePlace() {
		app.mGeocoder = new Geocoder(activity);
		// With no result preset in the Geocoder shadow, the search gives null.
		assertNull(app.searchAddress("Nowhere", activity));
		Address worli = new Address(Locale.US);
		worli.setLatitude(19.0005);
		worli.setLongitude(72.8160);
		shadowOf(app.mGeocoder).setFromLocation(Arrays.asList(worli));
		StopInfo si = app.searchAddress("Worli Sea Face", activity);
		// The stop nearest the geocoded point is returned, with the typed text kept in
		// msSearchStr.
		assertEquals("Worli Naka", si.stopname);
		assertEquals("Worli Sea Face", si.msSearchStr);
		// Matching ignores case; text that matches no stop gives null.
		assertEquals("Bandra Talao", app.getPartialStopInfo("TALAO").stopname);
		assertNull(app.getPartialStopInfo("qq"));
	}

	@Test
	public void findResolvesTypedStopsModesAndRecentStops() {
		ActFind find = TestApp.shown(TestApp.startAccepted());
		AutoCompleteTextView start = (AutoCompleteTextView) find.findViewById(R.id.autocomplete_startstop);
		AutoCompleteTextView dest = (AutoCompleteTextView) find.findViewById(R.id.autocomplete_deststop);
		start.setText("Colaba Depot");
		dest.setText("");
		// An empty destination gives -2. The admin phrase, padded with spaces, turns admin mode
		// on; the other phrase turns it off; both give -4.
		assertEquals(-2, find.goFind());
		start.setText(" I am G.D ");
		assertEquals(-4, find.goFind());
		assertTrue(CBApp.bInAdminMode);
		start.setText("IAMNOTG.D");
		assertEquals(-4, find.goFind());
		assertFalse(CBApp.bInAdminMode);

		// Both the "area: name" form of the lists and a key give the stop.
		assertEquals("Colaba Depot", find.getStop("Colaba: Colaba Depot").stopname);
		assertEquals("Regal Cinema", find.getStop("regalcinema").stopname);

		find.masRecentStops.clear();
		String[] keys = { "colabadepot", "regalcinema", "hutatmachowk", "metrocinema", "operahouse", "worlinaka",
				"shivajipark", "mahimchurch", "bandratalao", "santacruzdepot", "goregaondepot" };
		for (String k : keys)
			find.addRecentStop(app.mDBHelper.getStopInfo(k));
		// Index 0 is the prompt, so eleven stops keep only the nine newest, newest at index 1.
		assertEquals(10, find.masRecentStops.size());
		assertEquals("Select Recent Stop", find.masRecentStops.get(0));
		assertEquals("Goregaon: Goregaon Depot", find.masRecentStops.get(1));
		// A stop already listed moves to the top and is not added twice.
		find.addRecentStop(app.mDBHelper.getStopInfo("bandratalao"));
		assertEquals("Bandra: Bandra Talao", find.masRecentStops.get(1));
		assertEquals(1, java.util.Collections.frequency(find.masRecentStops, "Bandra: Bandra Talao"));

		// Only the number part of a bus name is translated; a name with no digits gives an empty
		// string.
		assertEquals("\u096d\u0966", find.TranslateNumber("A70 AC Exp"));
		assertEquals("", find.TranslateNumber("C"));
	}

	/**
	 * Time is 1000000000 ms plus age, so the cases differ from each other only by age and
	 * accuracy.
	 */
	private static Location fix(float accuracy, long age) {
		Location loc = new Location("gps");
		loc.setAccuracy(accuracy);
		loc.setTime(1000000000L + age);
		return loc;
	}
}
