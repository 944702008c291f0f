/*
 * Drives the bus-finding screen: the user picks a start and a destination stop by typing, from
 * recent-stop spinners or by tapping a nearby stop, and findRoutes checks them in goFind on an
 * AsyncTask before switching the shared tab host to tab 1. Location fixes from the network and GPS
 * listeners flow into updateMyLocation, which lists nearby stops, the buses at the nearest or
 * chosen stop and the nearest train station. It also fills the start field with the nearest stop
 * while bSetAutoLocation is true. Chosen stops live on the shared CBApp (moStart, moDest) and in
 * static CBApp strings read by other tabs, while recent stops sit in masRecentStops, whose slot 0
 * is a header, and are saved to SharedPreferences as ';'-joined stop ids. setupUI must run before
 * any method that touches the views, so onStart and onResume rebuild it when startView is null.
 */
package in.torledor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ActFind extends Activity {

	Activity mActivity;
	LocationManager locationManagerGPS;
	LocationManager locationManagerNetwork;
	LocationManager locationManagerWiFi;
	LocationListener locationListenerNetwork;
	LocationListener locationListenerGPS;
	LocationListener locationListenerWiFi;
	Location currentLocation;
	/**
	 * Header entry kept at index 0 of the recent-stop spinners; it is never saved, and it is
	 * skipped when the stored list is read back.
	 */
	private final String SELECTRECENT = "Select Recent Stop";
	private final String SRECENTSTOPS = "RecentStops";
	/**
	 * Cap on masRecentStops including the header, so at most nine stops remain after an addition.
	 */
	private final int MAXRECENTSTOPS = 10;
	/**
	 * Recent stops as full stop strings from toStopFull, with SELECTRECENT at index 0 whenever the
	 * list is not empty; both spinners share one adapter over this list.
	 */
	ArrayList<String> masRecentStops;
	Display display;
	int screenwidth;
	int screenheight;
	TextView tvMyLocation;
	LinearLayout llBusesAtStop;
	LinearLayout llTrains;
	AutoCompleteTextView startView;
	AutoCompleteTextView destView;
	Button btnFindBus;
	CBApp mApp;
	TableLayout tl;
	TextView tvTtlDirectBuses;
	TextView tvTtlBusesAtStop;
	TextView tvNearestTrainStation;
	TableLayout tlDirectBuses;
	/**
	 * Width in dp left beside each stop field for its spinner; times the display density it is
	 * taken off the screen width, e.g. 45 dp at density 2.0 is 90 px, so a 720 px screen leaves
	 * 630 px for the field.
	 */
	private final int SPINNERSIZE = 45;
	/**
	 * Return code of goFind when the start text was one of the mode toggle words, telling
	 * onPostExecute to report the new mode instead of routing.
	 */
	private final int ADMINMODE = -4;
	private final int ROWODDCOLOR = 0xFFF0DDD5;
	private final int ROWEVENCOLOR = 0xFFEEEECE;
	/**
	 * Which field last gained focus, 1 for start and 2 for destination; the clear button empties
	 * that field.
	 */
	private int iSelectedInputIdx = 2;
	Spinner startSpinner;
	/**
	 * Spinners fire onItemSelected once when their adapter is set; these flags swallow that first
	 * call so it is not taken as a user choice.
	 */
	boolean firstTimeStartSpinner = true;
	Spinner destSpinner;
	boolean firstTimeDestSpinner = true;
	public ArrayAdapter<String> startAdapter;
	public ArrayAdapter<String> destAdapter;
	/**
	 * While true, a location fix makes the nearest stop the start; a start picked by hand sets it
	 * false, and an empty start field seen by onStart or updateMyLocation sets it true again.
	 */
	boolean bSetAutoLocation = true;
	Typeface tf;
	/**
	 * Last entries picked in the start and destination drop-downs.
	 */
	String sStartFull = "";
	String sDestFull = "";
	private ProgressDialog initFindProgress;
	protected InitFindTab initfindtab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find);

		// Stop names for both autocomplete adapters are loaded once and cached on the application;
		// the app is initialised first if it has no database helper yet.
		mApp = ((CBApp) getApplication());
		if (mApp.malStopNames == null) {
			if (mApp.mDBHelper == null) {
				mApp.init(this);
			}
			mApp.malStopNames = mApp.mDBHelper.getStopNames();
		}
		// get the admin mode
		SharedPreferences settings = getSharedPreferences("CBAppPrefsFile", 0);
		// Uses the same key that onPause writes, so the mode carries over when the activity is
		// paused and created again.
		CBApp.bInAdminMode = settings.getBoolean("adminMode", false);

		// Listeners are built before they are started, since startLocationListeners registers the
		// ones created here.
		setupLocationListeners();
		startLocationListeners();
		setupUI();
		try {
			Thread.sleep(1500);
		} catch (Exception e) {
			CBLog.e("ChaloBEST: Actfind.create sleep", e.getMessage());
		}
		// updateMyLocation returns without changes if both this location and mApp.mCurrentLocation
		// are null.
		updateMyLocation(mApp.getMyLocation());
	}

	/**
	 * Finds every view, wires the adapters and listeners and sizes the stop fields to the screen;
	 * the other methods expect the view fields set here to be non-null.
	 */
	void setupUI() {
		mApp = ((CBApp) getApplication());
		display = getWindowManager().getDefaultDisplay();
		screenwidth = display.getWidth();
		screenheight = display.getHeight();
		tf = Typeface.createFromAsset(getAssets(), "fonts/DroidHindi.ttf");

		// The recent list is read before the spinner adapter is built over it, so both spinners
		// show the saved stops.
		masRecentStops = getRecentStops();

		Button btnClearField = (Button) findViewById(R.id.btnClearField);
		llBusesAtStop = (LinearLayout) findViewById(R.id.llBusesAtStop);
		llTrains = (LinearLayout) findViewById(R.id.llTrain);
		btnFindBus = (Button) findViewById(R.id.btnFindBus);
		tvTtlDirectBuses = (TextView) findViewById(R.id.tlDB);
		tlDirectBuses = (TableLayout) findViewById(R.id.tblDirectBuses);
		tvMyLocation = (TextView) findViewById(R.id.tvMyLocation);
		tvTtlBusesAtStop = (TextView) findViewById(R.id.ttlBusesAtStop);
		tvNearestTrainStation = (TextView) findViewById(R.id.tvNearestTrainStation);

		tl = (TableLayout) findViewById(R.id.tblBusesAtStop);
		startView = (AutoCompleteTextView) findViewById(R.id.autocomplete_startstop);
		destView = (AutoCompleteTextView) findViewById(R.id.autocomplete_deststop);
		startSpinner = (Spinner) findViewById(R.id.start_spinner);
		destSpinner = (Spinner) findViewById(R.id.dest_spinner);

		ArrayAdapter<String> startSpinnerAdapter = new ArrayAdapter<String>(
				this, R.layout.listitem, masRecentStops);
		startSpinnerAdapter
				.setDropDownViewResource(R.layout.dropdown_item);
		startSpinner.setAdapter(startSpinnerAdapter);
		destSpinner.setAdapter(startSpinnerAdapter);
		// With no saved stops there is not even a header entry, so the spinners are hidden rather
		// than shown empty.
		if (masRecentStops.size() == 0) {
			startSpinner.setVisibility(View.INVISIBLE);
			destSpinner.setVisibility(View.INVISIBLE);
		}
		startAdapter = new ArrayAdapter<String>(this, R.layout.listitem,
				mApp.malStopNames);
		startView.setAdapter(startAdapter);
		startView.invalidate();
		startView.setDropDownWidth(screenwidth);

		destAdapter = new ArrayAdapter<String>(this, R.layout.listitem,
				mApp.malStopNames);
		destView.setAdapter(destAdapter);
		destView.setDropDownWidth(screenwidth);

		startView
				.setWidth(screenwidth
						- (int) (getResources().getDisplayMetrics().density * SPINNERSIZE));
		destView
				.setWidth(screenwidth
						- (int) (getResources().getDisplayMetrics().density * SPINNERSIZE));
		destView.invalidate();

		// setting up Listeners for the UI

		// AutoCompleteTextView start focus listener
		startView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				// Gaining focus clears the resolved start so an old stop is not used while the
				// text is edited; losing focus resolves the typed text through getStop and
				// replaces it with that stop's stopname.
				if (isFocused) {
					iSelectedInputIdx = 1;
					mApp.moStart = null;
				} else {
					// Perform action on lost focus
					if (startView.getText().toString().trim().length() > 0) {
						mApp.moStart = getStop(startView.getText().toString());
						if (mApp.moStart != null) {
							startView.setText(mApp.moStart.stopname);
						}
					}

				}
			}
		});

		// AutoCompleteTextView dest focus listener
		destView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				// Same pattern as the start field, but resolution goes through setDest, which also
				// records the stop as recent and moves focus to the find button.
				if (isFocused) {
					iSelectedInputIdx = 2;
					mApp.moDest = null;
				} else {
					// Perform action on lost focus
					if (destView.getText().toString().trim().length() > 0) {
						setDest(destView.getText().toString());
					}
				}
			}
		});

		// AutoCompleteTextView start on item click
		startView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The picked text is a full stop string, so it is resolved by the part after its
				// colon.
				sStartFull = parent.getItemAtPosition(position).toString();
				mApp.moStart = getStopFromStopFull(sStartFull);
				// A start the user picked is kept when the next fix comes.
				bSetAutoLocation = false;
				setStart(mApp.moStart);
			}
		});

		// AutoCompleteTextView dest on item click
		destView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Choosing a destination from the list starts the route search at once.
				sDestFull = parent.getItemAtPosition(position).toString();
				setDest(sDestFull);
				findRoutes();
			}
		});

		tvMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if in admin mode, then let the user pick the bus nos. if any
				if (CBApp.bInAdminMode) {
					// Admin-only path: resolves the start text and, once a fix exists, opens a
					// dialog for recording the stop's position and buses.
					final StopInfo oStart = getStopFromStopFull(startView
							.getText().toString());
					if (oStart == null) {
						Toast.makeText(getApplicationContext(),
								"Please enter a valid start stop",
								Toast.LENGTH_SHORT).show();
					} else if (currentLocation != null) { // the position comes with the first fix

						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.dlgcollectstop,
								(ViewGroup) findViewById(R.id.layout_root));

						final TextView tvLat = (TextView) layout
								.findViewById(R.id.tvLat);
						final TextView tvDist = (TextView) layout
								.findViewById(R.id.tvDist);
						final TextView tvUpTowards = (TextView) layout
								.findViewById(R.id.tvUpTowards);
						final TextView tvDownTowards = (TextView) layout
								.findViewById(R.id.tvDownTowards);
						final EditText etBuses = (EditText) layout
								.findViewById(R.id.etBuses);
						final RadioGroup radioDirection = (RadioGroup) layout
								.findViewById(R.id.radiogroupDirection);
						final RadioButton radioDown = (RadioButton) layout
								.findViewById(R.id.radio_Down);

						// Coordinates are cut, not rounded, to six decimals by the int cast, e.g.
						// 19.07601234 becomes 19076012 and then 19.076012.
						double lat = ((int) (currentLocation.getLatitude() * 1000000) / 1000000.000000);
						double lon = ((int) (currentLocation.getLongitude() * 1000000) / 1000000.000000);
						double accuracy = ((int) (currentLocation.getAccuracy() * 1000000.0) / 1000000.000000);

						// The stored stop coordinates are cut the same way before distanceBetween
						// writes the metres between them and the fix into res[0].
						double oldlat = ((int) (oStart.lat * 1000000) / 1000000.000000);
						double oldlon = ((int) (oStart.lon * 1000000) / 1000000.000000);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ActFind.this);
						if (oStart == null) {
							builder.setTitle("Missing Start Stop");

						} else {
							builder.setTitle("Stop: " + oStart.stopname);
							tvLat.setText("Lat, Lon: " + Double.toString(lat)
									+ ", " + Double.toString(lon) + " ~"
									+ mApp.showDistance((float)accuracy));
							float res[] = new float[1];
							Location.distanceBetween(lat,lon,oldlat, oldlon, res);
							tvDist.setText("Diff. last rec.: "+mApp.showDistance(res[0]));
							etBuses.setText(oStart.BusStr());
							// The up and down terminus labels come from the first bus listed for
							// the stop; a stop without buses has none.
							String sFirstBus = (oStart.masBuses == null || oStart.masBuses.length == 0) ? "" : oStart.masBuses[0];
							StopInfo upt = mApp
									.getLastStopNameId(sFirstBus);
							StopInfo dnt = mApp
									.getFirstStopNameId(sFirstBus);

							if (upt != null) {
								tvUpTowards
										.setText(upt.area + ": " + upt.stopname);
							}

							if (dnt != null) {
								tvDownTowards.setText(dnt.area + ": "
										+ dnt.stopname);
							}

							builder.setView(layout);
							builder.setPositiveButton("Save",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// save
											String sb = etBuses.getText()
													.toString();
											// Direction defaults to up; only a checked down radio
											// button switches it to 'd'.
											char cDir = 'u';
											int i = radioDirection
													.getCheckedRadioButtonId();
											if (i == radioDown.getId()) {
												cDir = 'd';
											}
											// Sends currentLocation as it is when Save is pressed,
											// not the truncated values shown in the dialog.
											saveStopLatLon(oStart, sb, cDir,
													currentLocation);
										}
									});

						}
						AlertDialog myDialog = builder.create();
						myDialog.show();
					}
				}

			}
		});

		// Clear the selected input
		btnClearField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iSelectedInputIdx == 1) {
					startView.setText("");
					bSetAutoLocation = false;
				} else {
					destView.setText("");
				}
			}
		});

		btnFindBus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findRoutes();
			}
		});

		startSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {

						// The first call comes from setting the adapter and only resets the
						// selection to the header.
						if (firstTimeStartSpinner) {
							firstTimeStartSpinner = false;
							startSpinner.setSelection(0);
						} else {
							int item = startSpinner.getSelectedItemPosition();
							// Index 0 is the header, so only real entries are acted on; afterwards
							// the selection returns to the header so the same entry can be picked
							// again.
							if (item != 0) {
								CBLog.i("chalobest: Start spin - ", masRecentStops.get(item));

								mApp.moStart = getStopFromStopFull(masRecentStops
										.get(item));
								if (mApp.moStart != null) {
									if (masRecentStops.get(item).equals(SELECTRECENT)) {
										return;
									}
									CBLog.i("chalobest: Start spin id - ", mApp.moStart.msStopNameId);
									setStart(mApp.moStart);
								}

								bSetAutoLocation = false; // do not change this to true
								startSpinner.setSelection(0);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						Toast.makeText(getApplicationContext(),
								"Nothing selected", Toast.LENGTH_SHORT).show();
					}

				});
		destSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				if (firstTimeDestSpinner) {
					firstTimeDestSpinner = false;
				} else {
					// auto pic selected item

					int item = destSpinner.getSelectedItemPosition();
					// Only fills the destination text; the stop is resolved later, when the field
					// loses focus or goFind runs.
					if (item > 0) {
						destView.setText(masRecentStops.get(item));
					}
					destSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Re-initialises the application and rebuilds the UI; updateMyLocation calls it when the
	 * near-stops query throws.
	 */
	void init() {
		mApp = ((CBApp) getApplication());
		mApp.init(this);
		this.setupUI();

		SharedPreferences settings = getSharedPreferences("CBAppPrefsFile", 0);
		CBApp.bInAdminMode = settings.getBoolean("adminMode", false);
	}

	public void onResume() {
		if (startView == null) { // means app is just start
			mApp = ((CBApp) getApplication());
			mApp.init(this);
			this.setupUI();
		}
		// A fresh location is applied before the listeners restart, and the nearby panels stay
		// hidden until a fix exists.
		updateMyLocation(mApp.getMyLocation());
		startLocationListeners();
		if (currentLocation == null) {
			llBusesAtStop.setVisibility(View.GONE);
			llTrains.setVisibility(View.GONE);
		} else {
			llBusesAtStop.setVisibility(View.VISIBLE);
			llTrains.setVisibility(View.VISIBLE);
		}
		// check if there is a start fnd from the Favorites screen
		if (CBApp.fndStart.trim().length() > 0) {
			bSetAutoLocation = false;
			startView.setText(CBApp.fndStart);
			mApp.moStart = getStop(CBApp.fndStart);
			setStart(mApp.moStart);
			// Cleared so the handed-over start is used only once.
			CBApp.fndStart = "";
		}
		super.onResume();
	}

	public void onStart() {
		if (startView == null) {
			mApp.init(this);
			this.setupUI();
		}

		try {
			// An empty start field lets the next fix choose the nearest stop again.
			if (TextUtils.isEmpty(startView.getText().toString())) {
				bSetAutoLocation = true;
			}
		} catch (Exception e) {
			CBLog.e("ActFind - onStart - ", e.getMessage());
		}

		mApp.tabhost.getCurrentTabView().invalidate();

		if (mApp.moStart != null) { // Tap from nearby stops or Map
			startView.setText(mApp.moStart.getDispName());
			setStart(mApp.moStart);
		} 
		super.onStart();
	}

	public void onPause() {
		// Stops all three listeners while the screen is not shown and saves admin mode for
		// onCreate to read.
		if (locationManagerNetwork != null && locationListenerNetwork != null) {
			locationManagerNetwork.removeUpdates(locationListenerNetwork);
		}
		if (locationManagerGPS != null && locationListenerGPS != null) {
			locationManagerGPS.removeUpdates(locationListenerGPS);
		}
		if (locationManagerWiFi != null && locationListenerWiFi != null) {
			locationManagerWiFi.removeUpdates(locationListenerWiFi);
		}

		SharedPreferences settings = getSharedPreferences("CBAppPrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("adminMode", CBApp.bInAdminMode);
		editor.commit();
		super.onPause();
	}

	/**
	 * Saves masRecentStops on a background thread as stop ids joined by ';', skipping the header
	 * at index 0 and any entry that no longer resolves; e.g. a header and two stops are stored as
	 * those two ids with a semicolon between. Nothing is written when the list is empty, so the
	 * stored value stays as it was.
	 */
	void writeRecentStops() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				String delim = "";
				int iLen = masRecentStops.size();
				if (iLen >= 1) {
					for (int i = 1; i < iLen; i++) {
						StopInfo si = getStopFromStopFull(masRecentStops.get(i));
						if (si != null) {
							sb.append(delim + si.msStopNameId);
							delim = ";";
						}
					}
					SharedPreferences spRecentStops = getSharedPreferences(
							SRECENTSTOPS, 0);
					SharedPreferences.Editor speRecentStopsEditor = spRecentStops
							.edit();
					speRecentStopsEditor.putString("RecentStops", sb.toString());
					speRecentStopsEditor.commit();
				}
			}
		});
		t.start();
	}

	/**
	 * Handles each fix: falls back to the application's saved location, records the fix, updates
	 * the heading, lists nearby stops, refreshes the app's near-stop list, then either sets the
	 * start automatically or shows buses at the nearest stop, and finally shows the nearest
	 * station.
	 */
	private void updateMyLocation(Location location) {
		if (location == null) {
			if (mApp.mCurrentLocation == null) {
				return;
			} else {
				location = mApp.mCurrentLocation;
			}
		} // save it
		currentLocation = location;

		llBusesAtStop.setVisibility(View.VISIBLE);
		llTrains.setVisibility(View.VISIBLE);

		// The heading shows coordinates cut to five decimals, e.g. 19.0760123 becomes 1907601 and
		// then 19.07601, followed by the first letter of the provider name.
		int lat = (int) (location.getLatitude() * 1e5);
		int lon = (int) (location.getLongitude() * 1e5);
		String prov = location.getProvider();
		String sStopsNear = "Stops near " + Double.toString(lat / 1.0e5)
				+ ", " + Double.toString(lon / 1.0e5) + " "
				+ prov.substring(0, 1);
		// Accuracy is appended only in admin mode; otherwise the title above the buses table is
		// hidden.
		if (CBApp.bInAdminMode) {
			sStopsNear += " a- " + mApp.showDistance(location.getAccuracy());
		} else {
			tvTtlBusesAtStop.setVisibility(View.GONE);
		}
		tvMyLocation.setText(sStopsNear);
		tvMyLocation.invalidate();

		showStopsNearby(location.getLatitude(), location.getLongitude());

		if (TextUtils.isEmpty(startView.getText().toString()) == true) {
			bSetAutoLocation = true;
		}
		// If this query throws, init rebuilds the app and UI and malNearStops keeps its earlier
		// value.
		try {
			mApp.malNearStops = mApp.mDBHelper.getNearStops(
					location.getLatitude(), location.getLongitude(), this);
		} catch (Exception e) {
			this.init();
			if (mApp == null) {
				CBLog.e("ChaloBEST: Actfind - updateMyLocation", " ; mApp is null");
			} else if (mApp.mDBHelper == null) {
				CBLog.e("ChaloBEST: Actfind - updateMyLocation", " ; mApp.mDBHelper is null");
			}
		}

		if (location != null) {
			if (mApp.malNearStops != null) {
				if (!mApp.malNearStops.isEmpty()) {
					// With auto location on, the nearest stop becomes the start through setStart,
					// which then does not add it to the recent list; otherwise the current start
					// is kept and only the buses at the nearest stop are listed.
					if (bSetAutoLocation) {
						mApp.moStart = mApp.malNearStops.get(0);
						sStartFull = mApp.moStart.toStopFull();
						startView.setText(mApp.moStart.stopname);
						setStart(mApp.moStart);
					} else {
						showBusesAtStop(mApp.malNearStops.get(0));
					}
				}
			}

			// show nearest train station
			ArrayList<CBApp.StationInfo> aStni = mApp.getNearStations(
					location.getLatitude(), location.getLongitude());
			// Only the first station returned is shown; an empty result leaves the earlier text in
			// place.
			if (aStni.size() > 0) {
				CBApp.StationInfo stni = aStni.get(0);
				if (stni != null) {
					tvNearestTrainStation.setText("Nearest Station: "
							+ stni.msStation + " ("
							+ mApp.showDistance(stni.dist) + ")");
				} else {
					tvNearestTrainStation.setText("No Station info available");
				}
			}
		}
	}

	/**
	 * Result codes of goFind, read by InitTask.onPostExecute.
	 */
	static final private int INVALIDSTART = -1;
	static final private int INVALIDEND = -2;
	static final private int VALIDSTARTEND = 0;

	/**
	 * Fills the near-stops table with up to four stops in the order the database query returns
	 * them, each showing its distance and setting the start when tapped.
	 */
	private void showStopsNearby(double lat, double lon) {
		if (currentLocation == null) {
			return;
		}
		ArrayList<StopInfo> aoNearStops;
		try {
			aoNearStops = mApp.mDBHelper.getNearStops(lat, lon, this);
		} catch (Exception e) {
			CBLog.e("chaloBEST : ActFind: showStopsNear", e.getMessage());
			return;
		}

		if (aoNearStops == null || aoNearStops.size() == 0) {
			return;
		}

		final StopInfo oStop = aoNearStops.get(0);
		if (oStop != null) {
			float res[] = new float[1];
			Location.distanceBetween(currentLocation.getLatitude(),
					currentLocation.getLongitude(), oStop.lat, oStop.lon, res);

			LayoutInflater inflater = this.getLayoutInflater();
			int MAXNEARSTOPSTOSHOW = 4;
			TableLayout tlNearStops = (TableLayout) findViewById(R.id.tblNearStops);
			tlNearStops.removeAllViews();

			// Show the closest stops
			int i = 1;
			for (final StopInfo sia : aoNearStops) {
				TableRow tr = (TableRow) inflater.inflate(R.layout.nearstops,
						tlNearStops, false);
				TextView tvStop = (TextView) tr.findViewById(R.id.tvNearStopName);
				TextView tvNearStopDist = (TextView) tr.findViewById(R.id.tvNearStopDist);
				// Distance is cut to whole metres by the int cast, e.g. 87.9 shows as "87 m".
				tvNearStopDist.setText(Integer.toString((int) sia.dist) + " m");
				
				tvStop.setText(sia.stopname);
				tvStop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setStart(sia);
					}
				});

				// Row colours alternate, and since i starts at 1 the first row gets ROWEVENCOLOR.
				if (i % 2 == 0) {
					tr.setBackgroundColor(ROWODDCOLOR);
				} else {
					tr.setBackgroundColor(ROWEVENCOLOR);
				}

				tlNearStops.addView(tr);
				if (++i > MAXNEARSTOPSTOSHOW) {
					break;
				}
			}
		}
	}

	/**
	 * Lists every bus serving a stop with its first and last stops and frequency, and records the
	 * stop id in mApp.msShowBusStop.
	 */
	private void showBusesAtStop(StopInfo oStopInfo) {
		if (oStopInfo == null) {
			return;
		}
		// Route info is read on first use and cached on the application for later calls.
		if (mApp.malRouteInfo.size() == 0) {
			mApp.malRouteInfo = mApp.readresourcefiles.readRouteInfo(this,
					mApp.malBusNos);
		}
		tvTtlBusesAtStop.setText(oStopInfo.stopname + " (" + oStopInfo.area
				+ ")");
		tl.removeAllViews();
		mApp.msShowBusStop = oStopInfo.msStopNameId;

		// get route info of buses
		String[] sBuses = oStopInfo.masBuses;
		// A stop without its bus list is looked up again by its name stripped of non-alphanumeric
		// characters; if that lookup fails the table stays empty.
		if (sBuses == null) {
			oStopInfo = mApp.mDBHelper.getStopInfo(oStopInfo.stopname
					.replaceAll("[^A-Za-z0-9]", ""));
		}
		sBuses = (oStopInfo == null) ? null : oStopInfo.masBuses;
		LayoutInflater inflater = this.getLayoutInflater();
		int i = 1;
		if (sBuses != null) {
			for (final String sb : sBuses) {
				String sBus = sb;
				// Each bus starts with no route info, so one without any shows none.
				String sFirstStop = null;
				String sLastStop = null;
				RouteInfo ri = null;
				for (RouteInfo rInfo : mApp.malRouteInfo) {
					// Bus numbers match case-insensitively after trimming, and the first matching
					// route wins.
					if (rInfo.msBusNo.equalsIgnoreCase(sBus.trim())) {
						sFirstStop = rInfo.msFirstStop;
						sLastStop = rInfo.msLastStop;
						ri = rInfo;
						break;
					}
				}
				TableRow tr = (TableRow) inflater.inflate(R.layout.startbuses,
						tl, false);
				Button b = (Button) tr.findViewById(R.id.btnBusNo);
				b.setTypeface(tf);
				TextView tvFirstLast = (TextView) tr.findViewById(R.id.tvFirstLast);
				TextView tvFrequency = (TextView) tr.findViewById(R.id.tvFrequency);
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("Btn clk: ", sb);
						showJourney(sb, "", ""); // no selected Start, End
													// Stops
					}
				});
				// The second line of the button repeats the bus number's digits as the characters
				// produced by TranslateNumber.
				String sBusTranslate = "\n"+TranslateNumber(sBus);
				b.setText(sBus + sBusTranslate);				

				mApp.changeBusColor(b);
				StringBuilder sbFirstToLast = new StringBuilder();
				sbFirstToLast.append(sFirstStop + " to\n");
				sbFirstToLast.append(sLastStop);
				// Frequency is shown only when it is positive; otherwise the text view keeps its
				// layout default.
				if (ri != null && ri.miFrequency > 0)
					tvFrequency.setText(ri.miFrequency + " mn");
				tvFirstLast.setText(sbFirstToLast.toString());
				if (i % 2 == 0) {
					tr.setBackgroundColor(ROWODDCOLOR);
				} else {
					tr.setBackgroundColor(ROWEVENCOLOR);
				}
				tl.addView(tr);
				i++;
			}
		}
	}

	/**
	 * Resolves a full stop string by the text after its first colon, stripped of non-alphanumerics
	 * and lowercased, e.g. "Fort: Main St." looks up "mainst"; with no colon indexOf gives -1 and
	 * the whole string is used.
	 */
	StopInfo getStopFromStopFull(String sStopFull) {
		int i = sStopFull.indexOf(":");
		String s = sStopFull.substring(i + 1).trim().replaceAll(
				"[^A-Za-z0-9]", "").toLowerCase();
		return mApp.mDBHelper.getStopInfo(s);
	}

	protected InitTask _initTask;

	/**
	 * Shows a modal progress dialog, then runs goFind on InitTask; onPostExecute dismisses the
	 * dialog and acts on the result.
	 */
	void findRoutes() {
		_initTask = new InitTask();
		mApp.mProgressDialog = ProgressDialog.show(ActFind.this, "Working..",
				"Calculating Routes", true, false);
		_initTask.execute(this);
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		/**
		 * Result of goFind, written in doInBackground and read in onPostExecute.
		 */
		int ret;

		@Override
		protected String doInBackground(Context... params) {
			ret = goFind();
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
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			mApp.mProgressDialog.dismiss();

			if (ret == ADMINMODE) {
				if (CBApp.bInAdminMode) {
					Toast.makeText(getApplicationContext(),
							"Now in ADMIN mode", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "USER mode",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (ret == INVALIDSTART) {
					Toast.makeText(getApplicationContext(),
							"Please enter a valid Start stop",
							Toast.LENGTH_SHORT).show();
				}
				if (ret == INVALIDEND) {
					Toast.makeText(getApplicationContext(),
							"Please enter a valid Destination stop",
							Toast.LENGTH_SHORT).show();
				}
				if (ret == VALIDSTARTEND) {
					// Tab 1 is shown only for a valid pair; the stop ids it needs are already in
					// CBApp.msRouteParams.
					mApp.tabhost.setCurrentTab(1);
				}
			}
		}

	}

	/**
	 * Checks the two fields in order: a toggle word in the start field switches admin mode, then
	 * an empty start or destination fails before any lookup, then both are resolved through
	 * getStop. On success both stops go to the recent list, which is saved, the route parameters
	 * are set and the keyboard is hidden.
	 */
	int goFind() {
		int i;
		String sStart = startView.getText().toString().trim();
		if (sStart.replace(" ", "").toLowerCase().equals("iamg.d")) { // mode toggle password
			CBApp.bInAdminMode = true;
			return ADMINMODE;
		} else if (sStart.replace(" ", "").toLowerCase().equals("iamnotg.d")) { // mode toggle password
			CBApp.bInAdminMode = false;
			return ADMINMODE;
		}

		if (TextUtils.isEmpty(sStart)) {
			mApp.moStart = null;
			return INVALIDSTART;
		}
		String sDest = destView.getText().toString().trim();
		if (TextUtils.isEmpty(sDest)) {
			mApp.moDest = null;
			return INVALIDEND;
		}
		// get the start and dest stops

		mApp.moStart = getStop(sStart);
		mApp.moDest = getStop(sDest);

		if (mApp.moStart == null) {
			i = INVALIDSTART;
		} else if (mApp.moDest == null) {
			i = INVALIDEND;
		} else {
			addRecentStop(mApp.moStart);
			addRecentStop(mApp.moDest);
			writeRecentStops();

			// route parameters for the journey screen
			CBApp.msRouteParams = "{\"sStartId\":\"" + mApp.moStart.msStopNameId
					+ "\", \"sDestId\":\"" + mApp.moDest.msStopNameId + "\"}";
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(destView.getWindowToken(), 0);
			i = VALIDSTARTEND;
		}
		return i;
	}

	public ActFind() {
	}

	/**
	 * Puts the stop's full string at index 1, right after the header (added first if the list is
	 * empty), drops the last entry when the size exceeds MAXRECENTSTOPS, then removes the first
	 * later copy; e.g. [header, A, B] plus B becomes [header, B, A, B] and then [header, B, A].
	 */
	void addRecentStop(StopInfo oStop) {
		if (masRecentStops != null) {
			int iLen = masRecentStops.size();
			if (iLen == 0) {
				masRecentStops.add(0, SELECTRECENT);
			}
			String sStopFull = oStop.toStopFull();

			// keep at most MAXRECENTSTOPS entries
			masRecentStops.add(1, sStopFull);
			iLen = masRecentStops.size();
			if (iLen > MAXRECENTSTOPS) {
				masRecentStops.remove(iLen - 1);
			}

			iLen = masRecentStops.size();
			for (int i = 2; i < iLen; i++) {
				String sf = masRecentStops.get(i);
				if (sf.equalsIgnoreCase(sStopFull)) {
					masRecentStops.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Rebuilds the recent list from the ';'-joined ids: the header word and exact repeats of an
	 * earlier part are skipped, each remaining id is looked up, and ids that fail or throw are
	 * dropped. The header goes to index 0 only when at least one stop was found, so an empty
	 * result stays empty.
	 */
	ArrayList<String> getRecentStops() {
		ArrayList<String> aRS = new ArrayList<String>();

		SharedPreferences spRecentStops = getSharedPreferences(SRECENTSTOPS, 0);
		String sRecentStops = spRecentStops.getString("RecentStops", null);
		StopInfo oStop;

		CBLog.i("ChaloBest: ActFind - ", sRecentStops);

		if (sRecentStops != null && sRecentStops.trim().length() > 0) {
			String[] parts = sRecentStops.split(";");
			String s;
			boolean bStopThere;

			int iLen = parts.length;
			for (int k = 0; k < iLen; k++) {
				s = parts[k];

				if (s != null && !s.equalsIgnoreCase(SELECTRECENT)) {
					bStopThere = false;
					for (int j = 0; j < k; j++) {
						if (s.equals(parts[j])) {
							bStopThere = true;
							break;
						}
					}
					if (bStopThere == false) {
						try {
							oStop = mApp.mDBHelper.getStopInfo(s);
							CBLog.i("chalobest: Recent Stop: ", s);
						} catch (Exception e) {
							oStop = null;
							CBLog.e("ChaloBEST: getRecentStops - ", e.getMessage());
							CBLog.e("ChaloBEST: getRecentStops - mApp - ", mApp == null ? " null" : " ");
						}

						if (oStop != null) {
							aRS.add(oStop.toStopFull());
						}
					}
				}
			}
		}
		if (aRS.size() > 0) {
			aRS.add(0, SELECTRECENT);
		}
		return aRS;
	}

	// //////////////////////// Menu - START

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menumain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The trains item replaces every tab with the train tabs set up by the tab activity.
		case R.id.mnuTrains:
			mApp.tabhost.clearAllTabs();
			mApp.CBTabActivity.setupTrainTabs();
			break;
		case R.id.mnuRefreshLocation:
			bSetAutoLocation = true; // because user wants to refresh closest show buses at the nearest stop
			updateMyLocation(mApp.getMyLocation());
			break;
			
		case R.id.mnuClearSavedInfo:
			clearSavedInfo();
			break;
			
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Clears both the stored recent stops and the list in memory, then refreshes the adapter
	 * shared by both spinners.
	 */
	void clearSavedInfo(){
		SharedPreferences spRecentStops = getSharedPreferences(
			SRECENTSTOPS, 0);
		SharedPreferences.Editor spEditor = spRecentStops.edit();
		// The list on screen is cleared too, or closing the app would save it again.
		spEditor.clear();
		spEditor.commit();
		masRecentStops.clear();
		((ArrayAdapter<?>) startSpinner.getAdapter()).notifyDataSetChanged();
	}
	
	// //////////////////////// Menu - END

	void setStart(String stopfull) {
		// An empty string clears the start; otherwise it is resolved through getStop, and a failed
		// lookup shows a toast and leaves moStart null.
		if (stopfull.trim().length() == 0) {
			mApp.moStart = null;
		} else {
			mApp.moStart = getStop(stopfull);
		}

		if (mApp.moStart == null) {
			Toast.makeText(this, "Cannot find Start Stop", Toast.LENGTH_SHORT)
					.show();
		} else {
			this.setStart(mApp.moStart);
		}
	}

	/**
	 * Makes a stop the start: shows its name and buses, adds it to the recent list only when
	 * bSetAutoLocation is false, and posts the focus move to the destination field so it runs
	 * after the current event; a null stop does nothing.
	 */
	void setStart(StopInfo oStop) {
		if (oStop != null) {
			mApp.moStart = oStop;
			startView.setText(mApp.moStart.stopname);
			this.showBusesAtStop(mApp.moStart);
			if (!bSetAutoLocation)
				this.addRecentStop(mApp.moStart);

			// set the focus on dest edit txt
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					destView.requestFocus();
				}
			});
		}
	}

	/**
	 * Mirrors setStart(String) for the destination, with the toast naming the destination.
	 */
	void setDest(String stopfull) {
		if (stopfull.trim().length() == 0) {
			mApp.moDest = null;
		} else {
			mApp.moDest = getStop(stopfull);
		}

		if (mApp.moDest == null) {
			Toast.makeText(this, "Cannot find Destination Stop",
					Toast.LENGTH_SHORT).show();
		} else {
			this.setDest(mApp.moDest);
		}
	}

	/**
	 * Unlike setStart, a null stop here also clears moDest, and a found stop is always added to
	 * the recent list.
	 */
	void setDest(StopInfo oStop) {
		mApp.moDest = oStop;
		if (mApp.moDest != null) {
			destView.setText(oStop.stopname);
			this.addRecentStop(oStop);
			// set the focus on find button
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					btnFindBus.requestFocus();
				}
			});
		}
	}

	/**
	 * Passes the bus number and the given (here empty) stop ids to the journey tab through the
	 * static CBApp.msJourneyParams, hides the keyboard and switches to tab 2.
	 */
	void showJourney(String sbusno, String sStart, String sDest) {
		mApp.msBusNo = sbusno;
		CBApp.msJourneyParams = "{\"sStartBusNo\":\"" + sbusno
				+ "\", \"sStartId\":\"" + sStart + "\", \"sDestId\":\"" + sDest
				+ "\"}";
		// Disable popup keyboard on Journey activity
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		CBLog.i("chalobest - msJourneyParams: ", CBApp.msJourneyParams);

		mApp.tabhost.setCurrentTab(2);
	}

	/**
	 * Recomputes both field widths for the new screen size with the same SPINNERSIZE rule as
	 * setupUI.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		display = getWindowManager().getDefaultDisplay();
		screenwidth = display.getWidth();
		screenheight = display.getHeight();
		startView
				.setWidth(screenwidth
						- (int) (getResources().getDisplayMetrics().density * SPINNERSIZE));
		startView.invalidate();
		destView
				.setWidth(screenwidth
						- (int) (getResources().getDisplayMetrics().density * SPINNERSIZE));
		destView.invalidate();
	}

	/**
	 * Back navigation walks the app's tab stack: each call pops up to two entries and shows them,
	 * and only when no entry is left for the second pop are recent stops saved and the activity
	 * finished. E.g. a stack with 3 on top of 0 shows 3 then 0 and stays open; a stack holding
	 * only 3 shows 3 and then finishes.
	 */
	@Override
	public void finish() {
		if (mApp == null) {
			CBLog.e("ChaloBEST: ActFind - ", "mApp is Null");
			return;
		} else if (mApp.stackActivity == null) {
			CBLog.e("ChaloBEST: ActFind - ", "stackActivity is Null");
			return;
		}
		if (mApp.stackActivity.size() > 0) {
			mApp.tabhost.setCurrentTab(mApp.stackActivity.pop());
		}
		if (mApp.stackActivity.size() > 0) {
			mApp.tabhost.setCurrentTab(mApp.stackActivity.pop());
		} else {	
			this.writeRecentStops();
			setResult(RESULT_CANCELED);
			super.finish();
		}
	}

	/**
	 * Tries, in order, a full stop string, the raw text as a stop id, an address search and a
	 * partial name match, returning the first non-null result or null.
	 */
	StopInfo getStop(String inputStop) {
		StopInfo si = getStopFromStopFull(inputStop);
		if (si == null) {
			si = mApp.mDBHelper.getStopInfo(inputStop);
		}
		if (si == null) {
			si = mApp.searchAddress(inputStop, this);
		}
		if (si == null) {
			si = mApp.getPartialStopInfo(inputStop);
		}
		return si;
	}

	/**
	 * All three managers come from the same system location service; each listener only forwards a
	 * fix to updateMyLocation.
	 */
	void setupLocationListeners() {
		locationManagerNetwork = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManagerGPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManagerWiFi = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListenerNetwork = new LocationListener() {
			public void onLocationChanged(Location location) {
				updateMyLocation(location);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}
		};

		// Define a listener that responds to location updates
		locationListenerGPS = new LocationListener() {
			public void onLocationChanged(Location location) {
				updateMyLocation(location);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}
		};

		locationListenerWiFi = new LocationListener() {
			public void onLocationChanged(Location location) {
				updateMyLocation(location);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}
		};

	}

	/**
	 * Removes any earlier registration before requesting again, so repeated calls from onCreate
	 * and onResume do not stack listeners; network updates use a 350 ms and 5 m minimum, GPS a
	 * 3500 ms and 10 m minimum.
	 */
	void startLocationListeners() {
		if (locationManagerNetwork != null && locationListenerNetwork != null) {
			locationManagerNetwork.removeUpdates(locationListenerNetwork);
		}
		if (locationManagerGPS != null && locationListenerGPS != null) {
			locationManagerGPS.removeUpdates(locationListenerGPS);
		}
		if (locationManagerWiFi != null && locationListenerWiFi != null) {
			locationManagerWiFi.removeUpdates(locationListenerWiFi);
		}
		locationManagerNetwork.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 350, 5, locationListenerNetwork);
		locationManagerGPS.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 3500, 10, locationListenerGPS);
	}

	/**
	 * Loads the stop names into the application cache off the main thread and dismisses
	 * initFindProgress when done.
	 */
	protected class InitFindTab extends AsyncTask<Context, Integer, String> {
		int ret;

		@Override
		protected String doInBackground(Context... params) {
			mApp.malStopNames = mApp.mDBHelper.getStopNames();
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
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			initFindProgress.dismiss();
		}
	}

	/**
	 * Sends the bus list, the fix, the stop id and the direction as one HTTP GET on a background
	 * thread; the response stream is opened and closed without being read, and any error is only
	 * logged. Spaces in the bus list become %20, and a null location sends nothing.
	 */
	void saveStopLatLon(StopInfo oStop, String sBuses, char cDir,
			final Location location) {
		if (location != null) {
			Thread t = new Thread() {
				public void run() {
					try {
						String sUrl = stopLatLonUrl + sBuses.replace(" ", "%20")
						+ "&lat=" + Double.toString(location.getLatitude())
						+ "&lon=" + Double.toString(location.getLongitude())
						+ "&a=" + Double.toString(location.getAccuracy()) + "&s=0&sn="
						+ oStop.msStopNameId + "&d=" + cDir + "&m=r";
						URL url = new URL(sUrl);
						URLConnection conn = url.openConnection();
	
						BufferedReader br = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						br.close();
					} catch (Exception e) {
						CBLog.e("ActJourney: saveStopLatLon - ", e.getMessage());
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Keeps only the ASCII digits of the bus number and maps each digit d to the character U+0966
	 * + d, dropping every other character; e.g. "A-21" gives U+0968 followed by U+0967.
	 */
	String TranslateNumber(String sNum) {
		StringBuilder s = new StringBuilder();
		String digits = sNum.replaceAll("[^0-9]", "");
		int nDigits = digits.length();
		int digit;
		for (int i=0;i<nDigits; i++) {
			digit = Integer.parseInt(digits.substring(i, i+1));
			switch (digit) {
			  case 0: s.append("\u0966"); break;
			  case 1: s.append("\u0967"); break;
			  case 2: s.append("\u0968"); break;
			  case 3: s.append("\u0969"); break;
			  case 4: s.append("\u096a"); break;
			  case 5: s.append("\u096b"); break;
			  case 6: s.append("\u096c"); break;
			  case 7: s.append("\u096d"); break;
			  case 8: s.append("\u096e"); break;
			  case 9: s.append("\u096f"); break;
			}
						
		}
		 return s.toString();
	}
	/**
	 * Base address; saveStopLatLon appends the bus list and then the remaining query fields.
	 */
	private static final String stopLatLonUrl = "http://stops.example/torledor/svr/savestoplatlon.php?b=";
}
