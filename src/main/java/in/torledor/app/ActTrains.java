/*
 * Lists down trains at a station chosen either by typing or from the device location. onCreate
 * builds "name (line)" labels from mApp.malStationInfo for both autocomplete fields; picking a
 * start label resolves it back to a StationInfo and shows its trains. onResume loads station and
 * schedule data into the app when they are missing, applies the last known location and registers
 * location listeners, which onPause removes. Each fix is checked against the shared
 * mApp.mCurrentLocation. An accepted fix fills the start field, the up and down titles and the
 * train table.
 */
package in.torledor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class ActTrains extends Activity {

	public ReadResourceFiles oRR;
	Activity mActivity;

	AutoCompleteTextView startView, destView, busNoView;
	Spinner startSpinner, destSpinner, routeSpinner;
	
	ArrayAdapter<String> routeSpinnerAdapter;
	ArrayList<String> alStations;
	TextView ttlUpTrains, ttlDownTrains, tvTtlDirectBuses;
	TableLayout tlUpTrains, tlDownTrains, tl;

	CBApp mApp;
	/**
	 * Records which input last gained focus: 1 for start, 2 for destination.
	 */
	private int iSelectedInputIdx = 2;
	boolean firstTimeStartSpinner = true;
	boolean firstTimeDestSpinner = true;
	boolean firstTimeRouteSpinner = true;
	boolean setAutoLocation = true;
	ArrayList<String> masAll, masLtd, masAS, masCor, masACExp, masRoutes;
	SharedPreferences.Editor speRecentStopsEditor;
	String SELECTRECENT = "Select Recent Stop";
	String NOSELECTION = "No Selection";
	String SRECENTSTOPS = "RecentStops";
	int MAXRECENTSTOPS = 10;
	String sStartFull = "";
	String sDestFull = "";
	
	private Location currentLocation;
	LocationListener locationListenerNetwork, locationListenerGPS, locationListenerWiFi;
	

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trains);
		mApp = (CBApp) this.getApplication();
		
		startView = (AutoCompleteTextView) findViewById(R.id.autocomplete_startstation);
		destView = (AutoCompleteTextView) findViewById(R.id.autocomplete_deststation);
		startSpinner = (Spinner) findViewById(R.id.start_spinner);
		destSpinner = (Spinner) findViewById(R.id.dest_spinner);
		ttlUpTrains = (TextView) findViewById(R.id.ttlUpTrains);
		ttlDownTrains = (TextView) findViewById(R.id.ttlDownTrains);
		tlUpTrains = (TableLayout) findViewById(R.id.tlUpTrains);
		tlDownTrains = (TableLayout) findViewById(R.id.tlDownTrains);
		
		// Get the station list
		alStations = new ArrayList<String>();
		// Labels follow the "name (line)" pattern that getStationFromFull later cuts at the first
		// "(".
		for (CBApp.StationInfo st: mApp.malStationInfo)
			alStations.add(st.msStation + " (" + st.msLin + ")");
	
		// Set the start station auto complete 
		ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(this, R.layout.listitem, alStations);
		startView.setAdapter(startAdapter);
	
		// Set the destination station auto complete 
		ArrayAdapter<String> destAdapter = new ArrayAdapter<String>(this, R.layout.autoc, alStations);
		destAdapter.setDropDownViewResource(R.layout.autoc);
		destView.setAdapter(destAdapter);

		startView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
	    	public void onFocusChange(View v, boolean hasFocus){
	            if(hasFocus){
	            	iSelectedInputIdx = 1;
	            }
	    	}
		});
		
		destView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
	    	public void onFocusChange(View v, boolean hasFocus){
	            if(hasFocus){
	            	iSelectedInputIdx = 2;
	            }
	    	}
		});

	
		startView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  // The clicked label is turned back into its StationInfo. The field then gets the
			  // canonical label, the trains are listed, and focus moves to the destination field.
			  sStartFull = parent.getItemAtPosition(position).toString();
			  final CBApp.StationInfo stStart = getStationFromFull(sStartFull);
			  startView.setText(stStart.msStation + " (" + stStart.msLin + ")");
			  showTrains(stStart);
			  destView.requestFocus();
		  }
		});

	}
	
	
	@Override
	public void onResume() {

		// Station and schedule data are loaded once and cached on the application object.
		if (mApp.malStationInfo == null)
			mApp.malStationInfo = mApp.readStationInfo(this);
		if (mApp.malScheduleWR == null)
			mApp.malScheduleWR = mApp.readresourcefiles.readScheduleWR(this);
		// Shows results for the last known location at once, before any new fix arrives.
		updateWithNewLocation(mApp.getMyLocation());
		setupLocationListeners();


		super.onResume();
	}

	@Override
	public void onPause() {
		// The updates that onResume asked for stop until it asks again.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListenerNetwork);
		locationManager.removeUpdates(locationListenerGPS);
		locationManager.removeUpdates(locationListenerWiFi);
		super.onPause();
	}
	
	private void updateWithNewLocation(Location location) {
		// The location is stored even when null; without a location or station data nothing on
		// screen changes.
		currentLocation = location;
		if (location == null || mApp.malStationInfo == null)
		{
			return;
		}
		
		final CBApp.StationInfo nearestStation = mApp.getNearestStation(location.getLatitude(), location.getLongitude()); 
		if (nearestStation != null)
		{
			startView.setText(nearestStation.msStation + " (" + nearestStation.msLin + ")");
			// The titles use the first and last stations of the nearest station's line, matched
			// ignoring case. The first match wins, and a line with no entry keeps the old title.
			for (CBApp.StationInfo fs : mApp.malFirstStations)
			{
				if (fs.msLin.equalsIgnoreCase(nearestStation.msLin))
				{
					ttlDownTrains.setText("Down (To " + fs.msStation + ")");
					break;
				}
			}
			for (CBApp.StationInfo ls : mApp.malLastStations)
			{
				if (ls.msLin.equalsIgnoreCase(nearestStation.msLin))
				{
					ttlUpTrains.setText("Up (To " + ls.msStation + ")");
					break;
				}
			}
			showTrains(nearestStation);
			return;
		}
	}

	private void showTrains (CBApp.StationInfo stn)
	{
		if (stn != null)
		{
			Toast.makeText(getApplicationContext(), "Trains at: "+stn.msStation + " (" + stn.msLin + ")", Toast.LENGTH_SHORT).show();
			LayoutInflater inflater = this.getLayoutInflater();
			// Old rows are cleared so that a new station replaces the table rather than extending
			// it.
			tlDownTrains.removeAllViews();
            
            final Calendar c = Calendar.getInstance();
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
        	// The lookup gets the line, direction "D", the station name and the current clock
        	// time.
        	final ArrayList<TrainsAtStn> trainsAtStn = mApp.mDBHelper.getSchedule(mApp, stn.msLin, "D", stn.msStation, mHour, mMinute);
    		for (TrainsAtStn ts: trainsAtStn)
    		{
	    		// The row is inflated without being attached and is added to tlDownTrains at the
	    		// end of the loop.
	    		TableRow tr = (TableRow) inflater.inflate(R.layout.trainschedule, tl, false);
	            TextView startStn = (TextView) tr.findViewById(R.id.startStn);
	            TextView startTime = (TextView) tr.findViewById(R.id.startTime);
	            TextView destStn = (TextView) tr.findViewById(R.id.destStn);
	            TextView destTime = (TextView) tr.findViewById(R.id.destTime);
	            TextView myTime = (TextView) tr.findViewById(R.id.myTime);
	            TextView fastOrSlow = (TextView) tr.findViewById(R.id.fastOrSlow);
	        	int fh;
	        	String fm;
	        	

	        	startStn.setText(ts.startStn);
            	fh = ts.startTime/100;
            	// Times are HHMM integers. For 1407, the hour is 1407/100 = 14 and the minutes are
            	// 1407%100 = 7, padded to "07", giving "14:07"; 5 gives "0:05".
            	fm = String.format("%02d", ts.startTime%100);
            	startTime.setText(Integer.toString(fh) + ":" + fm);
	        	fastOrSlow.setText(ts.fastOrSlow);
	        	

            	destStn.setText(ts.destStn);
            	fh = ts.destTime/100;
            	fm = String.format("%02d", ts.destTime%100);
            	destTime.setText(Integer.toString(fh) + ":" + fm);

            	// myTime uses the same HHMM format, so 930 shows as "9:30".
            	fh = ts.myTime/100;
            	fm = String.format("%02d", ts.myTime%100);
	            myTime.setText(Integer.toString(fh) + ":" + fm);

	            tlDownTrains.addView(tr);
	    	}
		}
	}
	
    /**
     * Each call makes fresh listeners and keeps them in fields, which onPause needs in order to
     * unregister them. A minimum time and distance of 0 ask for updates as often as the providers
     * give them.
     */
    void setupLocationListeners() {
    	 
    	updateWithNewLocation(mApp.getMyLocation());
    	LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    	locationListenerNetwork = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	// A fix that is not better than the shared current location is ignored; an
		    	// accepted fix becomes the shared location before the screen is updated.
		    	if (!mApp.isBetterLocation(location, mApp.mCurrentLocation))
		    	{
		    		return;
		    	}
		    	mApp.mCurrentLocation = location;
		    	updateWithNewLocation(location);
		    }
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
    	};
    	locationListenerGPS = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	if (!mApp.isBetterLocation(location, mApp.mCurrentLocation))
		    		return;
		    	mApp.mCurrentLocation = location;
		    	updateWithNewLocation(location);
		    }
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
    	};
    	locationListenerWiFi = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	if (!mApp.isBetterLocation(location, mApp.mCurrentLocation))
		    		return;
		    	mApp.mCurrentLocation = location;
		    	updateWithNewLocation(location);
		    }
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
    	};
    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);
    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerWiFi);
    }

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b = false;
		// Back is consumed, and only a Yes in the dialog calls finish; No just dismisses it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Quit")
					.setMessage("Do you want to Quit?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("No", null).show();

			b = true;
		} else
			b = super.onKeyDown(keyCode, event);

		return (b);

	}
	
	
	/**
	 * Cuts the label at the first "(" and trims it, so "Alpha (X)" matches a station named
	 * "alpha", ignoring case. The first match is returned, or null if there is none. The label
	 * must contain "(".
	 */
	CBApp.StationInfo getStationFromFull(String stnfull)
	{
		CBApp.StationInfo stninfo = null;
		final String stn = stnfull.substring(0, stnfull.indexOf("("));
		

    	for (CBApp.StationInfo st : mApp.malStationInfo)
		{
			if (st.msStation.equalsIgnoreCase(stn.trim()))
			{
				stninfo = st;
				break;
			}
		}
		return(stninfo);
	}
	

    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menutrains, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b=false;
		switch (item.getItemId()) {
		case R.id.mnuRefreshLocation:
			updateWithNewLocation(mApp.getMyLocation());
			b = true;
			break;
		case R.id.mnuBuses:
			// Switching to buses rebuilds the tab host from scratch with the bus tabs.
			mApp.tabhost.clearAllTabs();
			mApp.CBTabActivity.setupBusTabs();
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return (b);
	}
	
}
