/*
 * Shows the stops of one bus route between a start and a destination stop, each with its distance
 * from the device, and highlights the stop nearest to the device. onResume calls init, which reads
 * the JSON in CBApp.msJourneyParams, resolves the start and destination stops, sets up a fresh
 * list and adapter, registers the location listeners and starts InitTask. InitTask loads the stops
 * on a background thread, then calls refreshListView on the UI thread. Each accepted location fix
 * also goes through updateMyLocation to refreshListView, which recomputes distances, finds the
 * nearest stop, updates the header and reports the position through mApp.sendLocation. onPause
 * stops the location updates, and the menu can reverse the direction, which reloads everything.
 */
package in.torledor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class ActJourney extends Activity {

	private ListView journeyList;
	private BusesAdapter m_adapter;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Stops loaded for this journey; refreshListView reads them by index in step with the
	 * adapter's items.
	 */
	private ArrayList<StopInfo> mRouteStops = null;
	Location mLocation;
	LocationListener locationListenerNetwork, locationListenerGPS;
	StopInfo oStart, oDest;
	String msBusNo, msStartNameId, msDestNameId, msJourney, msStartStopName,
			msDestStopName, sDir;
	/**
	 * Direction character taken from the first loaded stop and passed to mApp.sendLocation.
	 */
	char mcDir;
	protected InitTask _initTask;
	StringBuilder sTxt;
	AlertDialog alDialog;
	private TextView journeyTitle, currentStop;
	CBApp mApp;
	int clickPosition = 0;
	/**
	 * Index of the stop with the shortest known distance, set by refreshListView; getView
	 * highlights that row and saveStopLatLon sends it.
	 */
	int iNearestStopIndex = 0;
	int iStartStopNo, iDestStopNo;
	int iConnectStopNo;
	float dist;
	int nDir;
	StopInfo si;
	/**
	 * One-element output array for Location.distanceBetween, shared with the dist and si scratch
	 * fields by refreshListView and getView.
	 */
	float[] results = new float[1];
	/**
	 * Coordinates of the row getView drew last, used to show the gap to the previous stop; zero
	 * means no previous row yet.
	 */
	double mdLatPrv = 0, mdLonPrv = 0;
	/**
	 * Base URL for saveStopLatLon, which appends the bus number and the other query parameters.
	 */
	static final String stopLatLonUrl = "http://www.busapp.example/svr/savestoplatlon.php?b=";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CBLog.i(toString(), ".onCreate");
		setContentView(R.layout.journey);
		setupUI();

	}

	/**
	 * Runs from onCreate and from onConfigurationChanged, so both reset the direction to forward
	 * (nDir 1).
	 */
	void setupUI() {
		mApp = (CBApp) getApplication();
		journeyList = (ListView) findViewById(R.id.jlist);
		journeyTitle = (TextView) findViewById(R.id.journeytitle);
		currentStop = (TextView) findViewById(R.id.currentStop);
		nDir = 1;
		registerForContextMenu(journeyList);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menujourney, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.mnuReverseDirection:
			// Flipping the sign makes init swap the start and destination ids, then rebuild the
			// list.
			nDir *= -1;
			init();
			break;
		case R.id.mnuHideShowJourneyItems:
			// Static flag, saved through the app's preferences so the choice persists.
			CBApp.mbJourneyHide = !CBApp.mbJourneyHide;
			hideShow();
			mApp.savePreferences();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menujourneycontext, menu);
		// The admin group, which holds the save-location item, is visible only in admin mode.
		if (CBApp.bInAdminMode) {
			menu.setGroupVisible(R.id.admingroup, true);
		} else {
			menu.setGroupVisible(R.id.admingroup, false);
		}

		CBLog.i("OnCreateContextMenu: ", "");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		CBLog.i("onContextItemSelected: ", Integer.toString((int) info.id));
		switch (item.getItemId()) {
		case R.id.mnuFindStop:// Find
			// For an ArrayAdapter the row id equals the position, so it indexes mRouteStops
			// directly.
			StopInfo si = mRouteStops.get((int) info.id);
			// Makes this stop the start for the Find screen and switches to tab 0.
			CBApp.fndStart = si.getAreaStop();
			mApp.tabhost.setCurrentTab(0);
			break;
		case R.id.mnuSaveStopLatLon:
			si = mRouteStops.get((int) info.id);
			// Passes the last fix this activity received; saveStopLatLon does nothing when that is
			// null.
			saveStopLatLon(si, mLocation);
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Stores the fix both app-wide and locally; a null fix is stored but causes no redraw.
	 */
	private void updateMyLocation(Location location) {
		mApp.mCurrentLocation = location;
		mLocation = location;
		if (location != null)
			refreshListView();
	}

	private void refreshListView() {
		int nShortestDist = -1;
		// An empty adapter means this is the first fill, so the stops get added to it; otherwise
		// the adapter's existing items get their new distances in place, at the same index.
		boolean bFirstTime = true;
		StopInfo osi;
		if (m_adapter != null) {
			if (m_adapter.getCount() > 0)
				bFirstTime = false;
			iNearestStopIndex = 0;
			if (mRouteStops != null) {
				if (mRouteStops.size() > 0) {
					for (int i = 0; i < mRouteStops.size(); i++) {
						si = mRouteStops.get(i);
						// A distance is computed only when there is a location and the stop lies
						// inside the city bounding rectangle; otherwise -1 marks it unknown.
						if (mApp.mCurrentLocation != null
								&& mApp.inCityBoundingRect(si)) {
							Location.distanceBetween(si.lat, si.lon,
									mApp.mCurrentLocation.getLatitude(),
									mApp.mCurrentLocation.getLongitude(),
									results);
							dist = results[0];
						} else
							dist = -1;
						si.dist = dist;

						if (dist != -1) {
							// The -1 starting value lets the first known distance win; for
							// distances -1, 850, 300 the result is nShortestDist 300 at index 2.
							if (((int) dist < nShortestDist)
									|| (nShortestDist == -1)) {
								nShortestDist = (int) dist;
								iNearestStopIndex = i;
							}
						}
						if (!bFirstTime) {
							osi = m_adapter.getItem(i);
							osi.dist = dist;
						} else {
							m_adapter.add(si);
						}

					}

					String timeStr = "N/A";
					if (mApp.mCurrentLocation != null) {
						// Converts the fix time from UTC to the device zone; minutes are not
						// zero-padded, so 9:05 shows as "9:5", followed by the accuracy.
						Time time = new Time("UTC");
						time.set(mApp.mCurrentLocation.getTime());
						time.switchTimezone(TimeZone.getDefault().getID());
						timeStr = Integer.toString(time.hour) + ":"
								+ Integer.toString(time.minute) + " ; "
								+ mApp.showDistance(mApp.mCurrentLocation.getAccuracy());
					}
					// With no known distance the index stays 0, so the first stop is shown.
					if (iNearestStopIndex <= mRouteStops.size())
						si = mRouteStops.get(iNearestStopIndex);
					currentStop.setText("At: " + si.getStopArea() + " "
							+ mApp.showDistance(nShortestDist) + " (" + timeStr
							+ ")");
				}
			}
			// Sends the current location, the nearest stop's index and name, and the route
			// direction to the app.
			if (si != null)
				mApp.sendLocation(mApp.mCurrentLocation,
						iNearestStopIndex, si.stopname, mcDir);
			// Scrolls so that the nearest stop is at the top of the list.
			journeyList.setSelection(iNearestStopIndex);
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// onResume asks for the updates again through init.
		removeLocationListeners();
		// Dismissed here so the dialog is not left showing while the activity is paused.
		if (m_ProgressDialog != null)
			m_ProgressDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		// Reloads the journey on every resume, which also registers the listeners again, then
		// applies the hide/show setting.
		init();
		hideShow();
		super.onResume();
	}

	/**
	 * Does nothing while msJourneyParams is empty. The JSON keys are sStartBusNo, sStartId and
	 * sDestId, and nDir -1 swaps the two stop ids.
	 */
	void init() {
		if (CBApp.msJourneyParams != null
				&& !TextUtils.isEmpty(CBApp.msJourneyParams)) {
			mLocation = null;
			setupLocationListeners();
			mApp.mCurrentLocation = mApp.getMyLocation();
			try {
				JSONObject json = new JSONObject(CBApp.msJourneyParams);
				msBusNo = json.getString("sStartBusNo");
				if (nDir == 1) {
					msStartNameId = json.getString("sStartId");
					msDestNameId = json.getString("sDestId");
				} else {
					msDestNameId = json.getString("sStartId");
					msStartNameId = json.getString("sDestId");
				}

				// A blank id falls back to the first or last stop of the route, depending on the
				// direction.
				if (msStartNameId.trim().length() == 0) {
					if (nDir == 1)
						oStart = mApp.getFirstStopNameId(msBusNo);
					else
						oStart = mApp.getLastStopNameId(msBusNo);
				} else {
					oStart = mApp.mDBHelper.getStopInfo(msStartNameId.trim());
				}
				if (msDestNameId.trim().length() == 0) {
					if (nDir == 1)
						oDest = mApp.getLastStopNameId(msBusNo);
					else
						oDest = mApp.getFirstStopNameId(msBusNo);
				} else {
					oDest = mApp.mDBHelper.getStopInfo(msDestNameId.trim());
				}
				// Uses the resolved stops' ids so that getView can compare them to mark the start
				// and destination rows.
				if (oStart != null)
					msStartNameId = oStart.msStopNameId;
				if (oDest != null)
					msDestNameId = oDest.msStopNameId;
				String tstart, tdest;
				tstart = "N/A";
				tdest = "N/A";
				if (oStart != null)
					tstart = oStart.getStopArea();
				if (oDest != null)
					tdest = oDest.getStopArea();
				journeyTitle.setText(msBusNo.replace("Exp AC Exp", "AC Exp")
						+ " -" + tstart + " to " + tdest);
				// A new list and adapter on each call, so a reverse or a resume starts from an
				// empty adapter.
				mRouteStops = new ArrayList<StopInfo>();
				CBLog.i("ChaloBest - Journey: Start - " + msStartNameId,
						", End - " + msDestNameId);
				sTxt = new StringBuilder();
				m_adapter = new BusesAdapter(this, R.layout.row, mRouteStops);
				journeyList.setAdapter(m_adapter);

				_initTask = new InitTask();
			
				String ss, sd;
				ss = msStartNameId;
				sd = msDestNameId;
				if (oStart != null)
					ss = oStart.getStopArea();
				if (oDest != null)
					sd = oDest.getStopArea();

				// Stays up until InitTask.onPostExecute dismisses it; it shows the area names when
				// the stops resolved, and the raw ids otherwise.
				m_ProgressDialog = ProgressDialog.show(ActJourney.this,
						"Retrieving bus information ...", ss + " to " + sd,
						true);
				_initTask.execute(this);
			} catch (Exception e) {
				CBLog.e("ActJourney: Oncreate", e.getMessage());
			}
		}

	}

	/**
	 * Draws each stop as two lines: its name with its distance from the device, and its area with
	 * the gap to the previous row and its landmark.
	 */
	private class BusesAdapter extends ArrayAdapter<StopInfo> {

		private ArrayList<StopInfo> items;

		public BusesAdapter(Context context, int textViewResourceId,
				ArrayList<StopInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}
			StopInfo si = items.get(position);
			// Without a location, dist stays 0.
			dist = 0;
			if (mApp.mCurrentLocation != null) {
				Location.distanceBetween(si.lat, si.lon,
						mApp.mCurrentLocation.getLatitude(),
						mApp.mCurrentLocation.getLongitude(), results);
				dist = results[0];
				
			}
			int distFromPrv = -1;
			boolean bDistPrvValid = false;
			// The gap is measured from the row drawn before this one, so it reads as the distance
			// between consecutive stops only when rows are drawn in list order; a zero coordinate
			// or a stop outside the city rectangle gives N/A.
			if (mdLatPrv != 0 && mdLonPrv != 0 && si.lat != 0
					&& si.lon != 0 && mApp.inCityBoundingRect(si)) {
				Location.distanceBetween(si.lat, si.lon,
						mdLatPrv, mdLonPrv, results);
				distFromPrv = (int) results[0];
				bDistPrvValid = true;
			}
			mdLatPrv = si.lat;
			mdLonPrv = si.lon;
			if (si != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (tt != null) {
					sTxt.setLength(0);
					sTxt.append(si.stopname);
					if (iNearestStopIndex == position) {
						tt.setBackgroundColor(Color.CYAN);
						tt.setTextColor(Color.BLUE);
					} else {
						tt.setTextColor(getResources()
								.getColor(R.color.black));
						tt.setBackgroundColor(getResources().getColor(
								R.color.white));
					}
					// distanceBetween returns metres, so a stop 25000 m away, or one with a zero
					// coordinate, shows "(N/A)".
					if (si.lat == 0 || si.lon == 0 || dist > 20000)
						sTxt.append(" (N/A)");
					else
						sTxt.append(" " + mApp.showDistance(dist));
					tt.setText(sTxt);

				}
				if (bt != null) {
					sTxt.setLength(0);
					sTxt.append(si.area);
					if (bDistPrvValid == true)
						sTxt.append(" (" + mApp.showDistance(distFromPrv) + ")");
					else
						sTxt.append(" (N/A)");

					if (si.sLandMark != null) {
						sTxt.append(", ");
						sTxt.append(si.sLandMark);
					}
					bt.setBackgroundColor(getResources().getColor(
							R.color.white));
					// Start rows turn green and destination rows red; on the top line this
					// overrides the cyan nearest-stop colour set above.
					if (si.msStopNameId != null
							&& !TextUtils.isEmpty(msStartNameId)) {
						if (si.msStopNameId.equals(msStartNameId)) {
							tt.setBackgroundColor(Color.GREEN);
							bt.setBackgroundColor(Color.GREEN);
							tt.setTextColor(Color.BLACK);
							bt.setTextColor(Color.BLACK);
						} else if (si.msStopNameId.equals(msDestNameId)) {
							tt.setBackgroundColor(Color.RED);
							bt.setBackgroundColor(Color.RED);
							tt.setTextColor(Color.BLACK);
							bt.setTextColor(Color.BLACK);
						}
					}
					// Applied last, so on the bottom line the nearest-stop cyan overrides green or
					// red.
					if (iNearestStopIndex == position) {
						bt.setBackgroundColor(Color.CYAN);
						bt.setTextColor(Color.BLUE);
					} else {
						bt.setTextColor(getResources().getColor(R.color.black));
					}
					bt.setText(sTxt);
				}
			}
			return v;
		}
	}

	/**
	 * Loads the stops off the UI thread, then fills the list and dismisses the progress dialog on
	 * the UI thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {

			getRouteStops(msStartNameId, msDestNameId);
			return "COMPLETE!";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			refreshListView();
			m_adapter.notifyDataSetChanged();
			m_ProgressDialog.dismiss();
		}
	}

	/**
	 * Replaces mRouteStops with the stops readBusStops returns for the bus between the two stop
	 * ids, and takes the direction from the first stop; exceptions are only logged.
	 */
	private void getRouteStops(String sStartNameId, String sDestNameId) {
		try {
			mRouteStops.clear();

			if (msBusNo == null) {
				Log.e("TorleDor", ":ActShowRouteStops:getRouteStops()Null: mSBusNo");
			} else {
				mRouteStops = mApp.readresourcefiles.readBusStops(mApp, this,
						msBusNo, sStartNameId, sDestNameId);
				if (mRouteStops.size() > 0)
					mcDir = mRouteStops.get(0).mcDirection;
			}
			Log.i("ARRAY", "" + mRouteStops.size());
		} catch (Exception e) {
			Log.e("getRouteStops", e.getMessage());
		}
	}

	/**
	 * Pushes the app's last known location at once, then asks both the network and GPS providers
	 * for fixes at least 350 ms and 5 m apart.
	 */
	void setupLocationListeners() {
		updateMyLocation(mApp.getMyLocation());
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// init runs again on reverse and on a configuration change: the earlier listeners go first.
		removeLocationListeners();
		locationListenerNetwork = new LocationListener() {
			public void onLocationChanged(Location location) {

				// Keeps only fixes that isBetterLocation judges better than the current one.
				if (mApp.isBetterLocation(location, mApp.mCurrentLocation)) {
					// Called when a new location is found by the network
					// location provider.
					mApp.mCurrentLocation = location;
					updateMyLocation(location);
				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		locationListenerGPS = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (mApp.isBetterLocation(location, mApp.mCurrentLocation)) {
					// Called when a new location is found by the GPS
					// location provider.
					mApp.mCurrentLocation = location;
					updateMyLocation(location);
				}

			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 350, 5,
				locationListenerNetwork);
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 350, 5, locationListenerGPS);
	}

	/**
	 * The null checks cover calls made before init has created any listener, such as an onPause
	 * while msJourneyParams is empty.
	 */
	void removeLocationListeners() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationListenerNetwork != null)
			locationManager.removeUpdates(locationListenerNetwork);
		if (locationListenerGPS != null)
			locationManager.removeUpdates(locationListenerGPS);
	}

	@Override
	public void finish() {
		if (mApp.stackActivity.size() > 0)
			mApp.tabhost.setCurrentTab(mApp.stackActivity.pop().intValue());
		if (mApp.stackActivity.size() > 0)
			mApp.tabhost.setCurrentTab(mApp.stackActivity.pop().intValue());
		else
			super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.journey);
		setupUI();
		if (m_ProgressDialog != null)
			m_ProgressDialog.dismiss();
		init();
	}

	/**
	 * Runs on its own thread, and only when the location passed in is not null; the coordinates
	 * and accuracy are read from mLocation when the thread runs.
	 */
	void saveStopLatLon(StopInfo oStop, Location location) {
		if (location != null) {
			Thread t = new Thread() {

				public void run() {
					try {

						// Removes spaces from the bus number before it goes into the query string.
						String sUrl = stopLatLonUrl + msBusNo.replace(" ", "") + "&lat="
								+ Double.toString(mLocation.getLatitude())
								+ "&lon="
								+ Double.toString(mLocation.getLongitude())
								+ "&a="
								+ Double.toString(mLocation.getAccuracy())
								+ "&s=" + Integer.toString(iNearestStopIndex)
								+ "&sn=" + oStop.msStopNameId + "&d="
								+ oStop.mcDirection + "&m=r";
						URL url = new URL(sUrl);
						URLConnection conn = url.openConnection();
						// Opening the input stream sends the request; the response is not read.
						// Any failure is only logged.
						BufferedReader rd = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						rd.close();

					} catch (Exception e) {
						CBLog.e("ActJourney: saveStopLatLon - ",
								e.getMessage());

					}

				}
			};

			t.start();
		}
	}

	/**
	 * Looks the views up again because onConfigurationChanged can set a new layout; both header
	 * lines are hidden while mbJourneyHide is set.
	 */
	void hideShow() {
		journeyTitle = (TextView) findViewById(R.id.journeytitle);
		currentStop = (TextView) findViewById(R.id.currentStop);
		if (CBApp.mbJourneyHide == true) {
			journeyTitle.setVisibility(View.GONE);
			currentStop.setVisibility(View.GONE);

		} else {
			journeyTitle.setVisibility(View.VISIBLE);
			currentStop.setVisibility(View.VISIBLE);
		}
	}
}
