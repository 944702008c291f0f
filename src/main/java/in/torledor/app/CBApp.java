/*
 * Holds the state that the tab activities share for one run of the app: the database helper, the
 * station and route lists, the chosen stops and bus, the best known location and two saved
 * preferences. init must run first, because every stop, station and route lookup reads mDBHelper
 * or the lists that init fills. Stop names are reduced to lower-case letters and digits before
 * they are used as database keys. sendLocation reports a journey position on its own thread, and
 * savePreferences writes the same keys that init reads back.
 */
package in.torledor.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application object: the app's data, the chosen stops and bus, and the state that the tabs
 * share.
 */
public class CBApp extends Application {
	private static final String PREFS_NAME = "CBAppPrefsFile";
	private static final int MAPZOOM = 13;
	/**
	 * Two minutes in milliseconds, the window isBetterLocation uses to judge whether one location
	 * is clearly newer or older than another.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	// Mumbai's rectangle, the same bounds as ActRouteMap's
	private static final double MINLAT = 18.875103;
	private static final double MAXLAT = 19.596019;
	private static final double MINLON = 72.732239;
	private static final double MAXLON = 73.130493;

	static String mIMEI;
	static String msJourneyParams;
	static String msRouteParams;
	static String fndStart = "";
	static boolean bInAdminMode;
	static boolean mbJourneyHide;
	static int miMapZoom = MAPZOOM;

	ProgressDialog mProgressDialog;
	ChaloBestTabs CBTabActivity;
	TabHost tabhost;
	Stack<Integer> stackActivity = new Stack<Integer>();
	String msBusNo;
	String msShowBusStop;
	StopInfo moStart, moDest;
	Location mCurrentLocation;
	DBHelper mDBHelper;
	ReadResourceFiles readresourcefiles;
	/**
	 * Entries have the form "Area: Stop name", and only the text after the first colon is matched;
	 * while this is null, getPartialStopInfo returns null.
	 */
	ArrayList<String> malStopNames;
	ArrayList<String> malBusNos = new ArrayList<String>();
	ArrayList<RouteInfo> malRouteInfo = new ArrayList<RouteInfo>();
	ArrayList<StopInfo> malNearStops;
	/**
	 * readStationInfo rebuilds the first and last lists together with one entry per line, so index
	 * i of each refers to the same line.
	 */
	ArrayList<StationInfo> malStationInfo, malFirstStations, malLastStations;
	ArrayList<TrainSchedule> malScheduleWR;
	Geocoder mGeocoder;

	/**
	 * dist is scratch space: getNearStations overwrites it on every call, so it only holds the
	 * distance from the most recent query point.
	 */
	static class StationInfo {
		String msStation;
		String msStationAbbr;
		String msLin;
		int miStationNo;
		double mdLat, mdLon;
		float dist;
	}

	/**
	 * Opens the database, loads the stations and the route list and reads back the saved
	 * preferences. Called again, it keeps what is already loaded.
	 */
	void init(Activity act) {
		// The helper is created and opened only once, and later calls reuse the open database.
		if (mDBHelper == null) {
			mDBHelper = new DBHelper(this);
			mDBHelper.openDataBase();
		}
		if (readresourcefiles == null)
			readresourcefiles = new ReadResourceFiles();
		// Stations are read again on every call, which also replaces malFirstStations and
		// malLastStations; routes are loaded only while the list is still empty.
		malStationInfo = readStationInfo(act);
		if (malRouteInfo.size() == 0)
			malRouteInfo = readresourcefiles.readRouteInfo(act, malBusNos);
		// Mode 0 is a private preferences file, and the defaults apply until savePreferences has
		// stored these keys.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		mbJourneyHide = settings.getBoolean("journeyHide", false);
		miMapZoom = settings.getInt("mapZoom", MAPZOOM);
	}

	/**
	 * The stations in station-number order. The first and the last station of each line go to
	 * malFirstStations and malLastStations.
	 */
	ArrayList<StationInfo> readStationInfo(Activity act) {
		ArrayList<StationInfo> alStations = new ArrayList<StationInfo>();
		malFirstStations = new ArrayList<StationInfo>();
		malLastStations = new ArrayList<StationInfo>();
		// Ordering by stationno is what lets the last row seen for a line become that line's last
		// station.
		Cursor curs = mDBHelper.RunQuery("SELECT stationno, station, abbr, lin, lat, lon FROM stations ORDER BY stationno");
		if (curs != null) {
			while (!curs.isAfterLast()) {
				StationInfo st = new StationInfo();
				st.miStationNo = curs.getInt(0);
				st.msStation = curs.getString(1);
				st.msStationAbbr = curs.getString(2);
				st.msLin = curs.getString(3);
				st.mdLat = curs.getDouble(4);
				st.mdLon = curs.getDouble(5);
				alStations.add(st);
				// Finds this station's line among the lines seen so far. For rows 1 (line A), 2
				// (line A) and 3 (line B), first ends as [1, 3] and last as [2, 3].
				int i = 0;
				while (i < malLastStations.size() && !malLastStations.get(i).msLin.equals(st.msLin))
					i++;
				// A line not seen before gets the station as both its first and its current last;
				// a known line only moves its last.
				if (i == malLastStations.size()) {
					malFirstStations.add(st);
					malLastStations.add(st);
				} else
					malLastStations.set(i, st);
				curs.moveToNext();
			}
			curs.close();
		}
		return alStations;
	}

	/**
	 * The best of the fix already kept and the last known GPS and network fixes; null when there
	 * is none.
	 */
	Location getMyLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// GPS is read before network, and each reading replaces the running best only if
		// isBetterLocation prefers it.
		for (String sProvider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location loc = lm.getLastKnownLocation(sProvider);
			// mCurrentLocation persists between calls, so a kept location is returned even when
			// both providers have nothing.
			if (loc != null && isBetterLocation(loc, mCurrentLocation))
				mCurrentLocation = loc;
		}
		return mCurrentLocation;
	}

	/**
	 * A fix more than two minutes newer wins and one more than two minutes older loses; between
	 * them a more accurate fix wins, and a newer one wins when it is as accurate.
	 */
	boolean isBetterLocation(Location loc, Location current) {
		if (current == null)
			return true;
		// Positive means loc is newer. With a 90 s gap, neither two-minute branch applies and
		// accuracy decides.
		long timeDelta = loc.getTime() - current.getTime();
		if (timeDelta > TWO_MINUTES)
			return true;
		if (timeDelta < -TWO_MINUTES)
			return false;
		float accuracyDelta = loc.getAccuracy() - current.getAccuracy();
		// Lower getAccuracy means a tighter radius. For example, 20 m against 30 m gives -10, so
		// loc wins; with equal accuracy, only a newer loc wins.
		return accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta == 0);
	}

	/**
	 * Metres below a kilometre ("850 m"), else kilometres with one decimal ("1.2 km").
	 */
	String showDistance(float dist) {
		// The cast truncates, so 850.7 gives "850 m" and 999.9 gives "999 m".
		if (dist < 1000)
			return (int) dist + " m";
		// For 1234 m, 1234/100 is 12.34, which rounds to 12 and gives "1.2 km"; exactly 1000 gives
		// "1.0 km".
		return Math.round(dist / 100) / 10.0 + " km";
	}

	/**
	 * Colours a bus-number button by the bus's kind: AC Exp, AS, L(imited), C(orridor) or ordinary.
	 */
	void changeBusColor(TextView b) {
		String s = b.getText().toString();
		// The order of the tests matters: "AC Exp" contains a C, so it must be caught before the
		// "C" test. "1 Ltd" has no "AS" and so falls to "L".
		int color = 0xFF455A64; // ordinary
		if (s.indexOf("AC Exp") > -1)
			color = 0xFF1565C0;
		else if (s.indexOf("AS") > -1)
			color = 0xFF00838F;
		else if (s.indexOf("L") > -1)
			color = 0xFFC62828;
		else if (s.indexOf("C") > -1)
			color = 0xFF6A1B9A;
		b.setBackgroundColor(color);
		b.setTextColor(Color.WHITE);
	}

	boolean inCityBoundingRect(StopInfo si) {
		// The bounds are strict, so a stop lying exactly on an edge counts as outside.
		return si.lat > MINLAT && si.lat < MAXLAT && si.lon > MINLON && si.lon < MAXLON;
	}

	/**
	 * All stations with dist set to their distance from the point, nearest first.
	 */
	ArrayList<StationInfo> getNearStations(double lat, double lon) {
		// Only the list is new. Sorting it leaves malStationInfo in order, but the elements are
		// shared, so their dist fields change there too.
		ArrayList<StationInfo> alStations = new ArrayList<StationInfo>(malStationInfo);
		// One result array is reused for every station; distanceBetween writes the metres into
		// element 0.
		float[] res = new float[1];
		for (StationInfo st : alStations) {
			Location.distanceBetween(lat, lon, st.mdLat, st.mdLon, res);
			st.dist = res[0];
		}
		// Sorts in ascending order, so index 0 is the closest station.
		Collections.sort(alStations, new Comparator<StationInfo>() {
			public int compare(StationInfo s0, StationInfo s1) {
				return Float.compare(s0.dist, s1.dist);
			}
		});
		return alStations;
	}

	StationInfo getNearestStation(double lat, double lon) {
		ArrayList<StationInfo> alStations = getNearStations(lat, lon);
		// The list is empty before any stations are loaded, which makes the result null.
		return alStations.isEmpty() ? null : alStations.get(0);
	}

	StopInfo getNearestStop(double lat, double lon, Activity act) {
		ArrayList<StopInfo> alStops = mDBHelper.getNearStops(lat, lon, act);
		// Takes the first entry that getNearStops returns, or null when it returns null or an
		// empty list.
		return (alStops == null || alStops.isEmpty()) ? null : alStops.get(0);
	}

	StopInfo getFirstStopNameId(String busNo) {
		return getRouteEndStop(busNo, true);
	}

	StopInfo getLastStopNameId(String busNo) {
		return getRouteEndStop(busNo, false);
	}

	private StopInfo getRouteEndStop(String busNo, boolean bFirst) {
		for (RouteInfo ri : malRouteInfo) {
			// The first route whose number matches, ignoring surrounding spaces and case, is used:
			// "as 1 " matches "AS 1".
			if (ri.msBusNo.trim().equalsIgnoreCase(busNo.trim())) {
				String sStop = bFirst ? ri.msFirstStop : ri.msLastStop;
				// Reduces the stop name to its key, e.g. "Churchgate Station" becomes
				// "churchgatestation".
				return mDBHelper.getStopInfo(sStop.replaceAll("[^A-Za-z0-9]", "").toLowerCase());
			}
		}
		return null;
	}

	/**
	 * Geocodes the text in Mumbai and returns the stop nearest to the place found, or null.
	 */
	StopInfo searchAddress(String sAddress, Activity act) {
		if (mGeocoder == null)
			mGeocoder = new Geocoder(act);
		final ArrayList<Address> alAddress = new ArrayList<Address>();
		final CountDownLatch done = new CountDownLatch(1);
		// Adds the city to the query and asks for at most one result, which the listener copies
		// into alAddress.
		mGeocoder.getFromLocationName(sAddress + ", Mumbai", 1, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> addresses) {
				alAddress.addAll(addresses);
				done.countDown();
			}

			public void onError(String msg) {
				CBLog.e("CBApp: searchAddress - ", msg);
				done.countDown();
			}
		});
		try {
			// Blocks for up to 10 s. A timeout or an interrupt leaves alAddress empty unless the
			// callback has already arrived, and the method then returns null.
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			CBLog.e("CBApp: searchAddress - ", e.getMessage());
		}
		if (alAddress.isEmpty())
			return null;
		StopInfo si = getNearestStop(alAddress.get(0).getLatitude(), alAddress.get(0).getLongitude(), act);
		if (si != null)
			si.msSearchStr = sAddress;
		return si;
	}

	/**
	 * The first stop whose name contains the text, both reduced to lower-case letters and digits.
	 */
	StopInfo getPartialStopInfo(String sStop) {
		// " Dadar (W) " becomes "dadarw"; text that reduces to nothing, such as " ", returns null
		// at once.
		String s = sStop.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		if (s.length() == 0 || malStopNames == null)
			return null;
		for (String sStopName : malStopNames) {
			// With no colon, indexOf gives -1, so the whole entry is used. "Mumbai Central: Mumbai
			// Central Depot" gives "mumbaicentraldepot".
			String sName = sStopName.substring(sStopName.indexOf(":") + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase();
			if (sName.contains(s))
				return mDBHelper.getStopInfo(sName);
		}
		return null;
	}

	void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean("journeyHide", mbJourneyHide);
		editor.putInt("mapZoom", miMapZoom);
		// commit writes synchronously, so init on a later start sees these values.
		editor.commit();
	}

	/**
	 * Reports the position on the current journey to the bus-location server, off the UI thread.
	 */
	void sendLocation(final Location location, final int iStop, final String sStopName, final char cDir) {
		if (location == null)
			return;
		// Reads the bus number before the thread starts, so a later change to msBusNo does not
		// affect this report.
		final String sBusNo = msBusNo;
		new Thread() {
			public void run() {
				try {
					// Spaces are removed from the bus number ("AS 1" becomes "AS1"), and the stop
					// name is URL-encoded because it may contain spaces.
					String sUrl = ActJourney.stopLatLonUrl + sBusNo.replace(" ", "")
							+ "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
							+ "&a=" + location.getAccuracy() + "&s=" + iStop
							+ "&sn=" + URLEncoder.encode(sStopName, "UTF-8") + "&d=" + cDir;
					// The request is made only for its effect; the response body is closed without
					// being read.
					new URL(sUrl).openConnection().getInputStream().close();
				} catch (Exception e) {
					// Any failure, including a bad URL or no network, is only logged, and the
					// thread ends.
					CBLog.e("CBApp: sendLocation - ", e.getMessage());
				}
			}
		}.start();
	}
}
