/*
 * Shows ways to travel between two bus stops: direct buses, buses from stops near the start,
 * one-change connections through a stop inside the start–destination bounding box, and a
 * bus–train–bus trip through the nearest stations. On each resume, init parses CBApp.msRouteParams
 * as JSON holding start and destination stop ids and loads both stops through mDBHelper. It then
 * clears the four result tables and fills them in order, and each later section depends on the
 * counts returned by earlier ones. showDB clears alBusesFound and showNearBuses adds to it, so a
 * bus already listed is not repeated. Every bus row opens the journey tab through showJourney, and
 * the top panel lets the user pick a route by typed bus number or from a spinner filtered by radio
 * buttons.
 */
package in.torledor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class ActRoute extends Activity {
    
	Activity mActivity;
	CBApp mApp;

	/**
	 * masRoutes backs the route spinner; the other lists are category lists built in setupUI, each
	 * with a header entry at index 0, and a radio click copies one of them into masRoutes.
	 */
	ArrayList<String> masRoutes,
	                  masAll,
	                  masLtd,
	                  masAS,
	                  masACExp,
	                  masCor;
	
	TextView tvTtlNB, 
	         tvTtlTrains,
	         tvTtlDB,
             tvTtlBusesAtStop,
             tvTtlCB,
             tvRouteStart,
             tvRouteDest;

	
	ScrollView mSV;
	TableLayout tlDB,
	            tlNB,
	            tl,
	            tlCB,
	            tlTrains;
	
	LinearLayout barDB,
	             barNB,
	             barCB,
                 barTrains;
	
    /**
     * Holds the last CBApp.msRouteParams that init rendered; init compares the two with ==, so
     * results are rebuilt only when the shared field refers to a different String object.
     */
    private String msRouteParams;
    
	Location myLocation;	
	/**
	 * Bus numbers already listed in the direct and nearby sections; showDB clears it and
	 * showNearBuses both checks and extends it.
	 */
	ArrayList<String> alBusesFound;
	/**
	 * Each bus row inflated by showDB, showNearBuses or showBusRow is appended here;
	 * InitTask.onPostExecute adds these rows to tlDB.
	 */
	ArrayList<TableRow> alTr;

	Spinner routeSpinner;
	ArrayAdapter<String> routeSpinnerAdapter;

	/**
	 * MAXWALKINGDIST is compared in showTrains with Location.distanceBetween results, which are in
	 * metres; SHOWMAXNEARBUSES bounds how many near stops showNearBuses scans.
	 */
	int SHOWMAXNEARSTOPS = 2,
	    SHOWMAXNEARBUSES = 2,
	    SHOWMAXTRAINS = 2,
	    MAXWALKINGDIST = 500;

	protected InitTask _initTask;
	public ReadResourceFiles oRR;
	String[] stopnames;

	ArrayList<String> malStopNames = null;
	AutoCompleteTextView startView, busNoView;
	AutoCompleteTextView destView;
	StopInfo moStart, moDest;
	ArrayList<StopInfo> alNearStops = new ArrayList<StopInfo>();
	/**
	 * setupUI rebuilds the bus category lists only while this is false; onCreate sets it to false
	 * before the first setupUI call.
	 */
	boolean bRouteInfoValid;
	
	String msStartId, msDestId;
    /**
     * Reads the app object and location, sets the routes layout, then runs setupUI, which needs
     * the views from that layout; the results themselves are built later by init in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (CBApp) getApplication();
        myLocation = mApp.getMyLocation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routes);
        bRouteInfoValid = false;
        setupUI();
    }

    @Override
    public void onResume() {
    	init();
        super.onResume();
    }
    
    /**
     * The spinner calls onItemSelected once after its adapter is set; while this is true, that
     * call only clears the flag and resets the selection instead of opening a journey.
     */
    boolean firstTimeRouteSpinner = true;
    /**
     * Refreshes the screen from CBApp.msRouteParams, but only when it holds a route that has not
     * yet been rendered; otherwise the input panel is shown and old results stay.
     */
    void init(){
        mApp = (CBApp) getApplication();
        myLocation = mApp.getMyLocation();
        // Closes any progress dialog still open on the shared app object from an earlier screen.
        if (mApp.mProgressDialog != null){
        	mApp.mProgressDialog.dismiss();
        }

		LinearLayout llf = (LinearLayout) findViewById(R.id.FoundRoutes);
    	if (TextUtils.isEmpty(CBApp.msRouteParams)){
    		llf.setVisibility(View.GONE);
    	}else{
    		llf.setVisibility(View.VISIBLE);
    	}
		if (alBusesFound == null){
			alBusesFound = new ArrayList<String>();
		}
		// If the views were not bound, setupUI runs again, and that also resets alBusesFound and
		// alTr to new lists.
		if (barCB == null || barTrains == null){
			setupUI();
		}
		
		if (TextUtils.isEmpty(CBApp.msRouteParams) || msRouteParams == CBApp.msRouteParams){
			LinearLayout lli = (LinearLayout) findViewById(R.id.InputRoute);
			lli.setVisibility(View.VISIBLE);
		}else{
			msRouteParams = CBApp.msRouteParams; 
			mSV.setVisibility(View.VISIBLE);
			try{
				// The JSON must have sStartId and sDestId; on a parse failure the error is logged
				// and msStartId and msDestId keep their earlier values.
				JSONObject json = new JSONObject(CBApp.msRouteParams);
				msStartId = json.getString("sStartId");
				msDestId = json.getString("sDestId");
			}catch(Exception e){
				CBLog.e("ActRoute: init - ", e.getMessage());
			}
			// Both stops are stored on mApp, and the next two lines read their stopname and area.
			mApp.moStart = mApp.mDBHelper.getStopInfo(msStartId);
			mApp.moDest = mApp.mDBHelper.getStopInfo(msDestId);
			
			tvRouteStart.setText(mApp.moStart.stopname + " (" + mApp.moStart.area + ") " + " to");
			tvRouteDest.setText(mApp.moDest.stopname + " (" + mApp.moDest.area +   ") ");
			
			// Each show method appends rows, so the tables are emptied first to avoid showing
			// results of the previous route.
			tlDB.removeAllViews();
			tlNB.removeAllViews();
			tlCB.removeAllViews();
			tlTrains.removeAllViews();
			
			// showDB also clears alBusesFound, so the nearby step below starts from only the
			// direct buses.
			int nDB = showDB(mApp.moStart, mApp.moDest);
			if (nDB == 0){
				tvTtlDB.setText("No Direct Buses found");
			}
			int nNB = 0;
			tvTtlNB.setText("");
	        // Nearby buses are looked up only when there are at most two direct buses; with three,
	        // this block is skipped and nNB stays 0.
	        if (nDB <= 2){ 
                Log.i("ActRoute: ", "Show Near Buses");
                nNB = showNearBuses(mApp.moStart, mApp.moDest);
                if (nNB == 0){
                   tvTtlNB.setText("No Buses from Nearby Stops");
                }else{
                	barNB.setVisibility(LinearLayout.VISIBLE);
                	barNB.invalidate();
                	tvTtlNB.setVisibility(TextView.VISIBLE);
                	tvTtlNB.invalidate();
                	tvTtlNB.setText("Buses nearby ("+Integer.toString(nNB)+")");
                }
	        }

	        barCB.invalidate();
            tvTtlCB.setText("");
            tvTtlCB.invalidate();

	        // The connection search scans every stop inside the bounding box, so it runs only when
	        // neither direct nor nearby buses were found.
	        if (nDB==0 && nNB==0){
                int nCB = showConnectBuses(mApp.moStart, mApp.moDest);
                if (nCB == 0){
                    tvTtlCB.setText("No Connecting Buses");
                }else{
                	barCB.setVisibility(1);
                	barCB.invalidate();
                }
	        }

	        // The train section is shown for every route; when showTrains finds nothing, its title
	        // is cleared below.
	        barTrains.setVisibility(LinearLayout.VISIBLE);
	        barTrains.invalidate();
	        tvTtlTrains.setVisibility(LinearLayout.VISIBLE);
	        tvTtlTrains.invalidate();

	        int nTrains = showTrains(mApp.moStart, mApp.moDest);
            if (nTrains == 0){
            	barTrains.invalidate();
            	tvTtlTrains.setText("");
            	tvTtlTrains.invalidate();
            }
		}
    }
    
    /**
     * Lists each bus number served by both stops, compared after trimming and ignoring case, once
     * per bus, with first, last and frequency data from mApp.malRouteInfo. Example: start buses
     * {"1", " 2", "3"} and destination buses {"2", "3", "3"} give rows for "2" and "3"; the second
     * "3" match is found in alBusesFound and skipped, so the result is 2.
     */
    private int showDB(StopInfo oStart, StopInfo oDest) {
	    int nDBuses = 0;
		// A null stop returns before alBusesFound is cleared, so the earlier list remains.
		if (oStart == null || oDest == null) return 0;
		alBusesFound.clear();
		String[] sStartBuses = oStart.masBuses;
		String[] sDestBuses = oDest.masBuses;

		if (sStartBuses == null || sDestBuses == null) return 0;

		final LayoutInflater inflater = getLayoutInflater();
		//inflate a new TableRow and set the text values
		TableRow tr;
		for (String sb : sStartBuses) {
			for (String sd : sDestBuses) {
				if (sd.trim().equalsIgnoreCase(sb.trim())){
					boolean bf = false;
					// Linear duplicate check against buses already added for this route.
					for (String sf : alBusesFound){
						if (sf.trim().equalsIgnoreCase(sb.trim())){
							bf = true;
							break;
						}
					}
					if (!bf){
						alBusesFound.add(sb);
				        tr = (TableRow) inflater.inflate(R.layout.directbuses, tlDB, false);
				        final TextView b = (TextView) tr.findViewById(R.id.tvDBBusNo);
				        final TextView tvDBFirst = (TextView) tr.findViewById(R.id.tvDBFirst);
				        final TextView tvDBLast = (TextView) tr.findViewById(R.id.tvDBLast);
				        final TextView tvDBFrequency = (TextView) tr.findViewById(R.id.tvDBFrequency);
				        final String sbus = sb;
				        RouteInfo ri = null;
				        // Uses the first RouteInfo whose trimmed number matches; empty times and a
				        // zero frequency leave the layout's own text in place.
				        for (RouteInfo rInfo : mApp.malRouteInfo){
				        	if (rInfo.msBusNo.trim().equalsIgnoreCase(sb.trim())){
				        		     ri = rInfo;
				        		     break;
				        		}
				        	}
				        if (ri != null){
				        	if (ri.msFirstBus.trim().length()>0) tvDBFirst.setText(ri.msFirstBus);
				        	if (ri.msLastBus.trim().length()>0) tvDBLast.setText(ri.msLastBus);
				        	if (ri.miFrequency > 0) tvDBFrequency.setText(Integer.toString(ri.miFrequency) + " mn");
				        }
						// The listener keeps the untrimmed bus string and this route's stops for
						// showJourney.
						b.setOnClickListener(new View.OnClickListener() {

				            @Override
				            public void onClick(View arg0) {
				            	Log.i("Btn clk: ", sbus);
				            	showJourney(sbus, oStart, oDest);
				            }
				        });

						b.setText(sb.trim());
						mApp.changeBusColor(b);
						alTr.add(tr);
				        nDBuses++;
    					tlDB.addView(tr);
					}
				}
			}
		}
		if (nDBuses > 0){
			tvTtlDB.setText("Direct Buses ("+Integer.toString(nDBuses)+")");
		}
		return nDBuses;
	}

    /**
     * For each stop returned by getNearStops around the start, other than the start itself, getDB
     * finds the buses that go directly to the destination. A stop whose buses are all listed
     * already is skipped. Otherwise it gets a "Walk To" header with its distance, followed by one
     * row per new bus. The header number is the bus count plus one, so if the first stop adds two
     * buses, the next header reads "3.".
     */
    private int showNearBuses(StopInfo oStart, final StopInfo oDest) {
	    int nNBuses = 0;
		if (oStart == null || oDest == null){
			return 0;
		}
		final LayoutInflater inflater = getLayoutInflater();
		//inflate a new TableRow and set the text values
		TableRow tr;

		boolean bBusFound;
		
		ArrayList<String> foundBuses;
		ArrayList<StopInfo> oSNearStops = mApp.mDBHelper.getNearStops(oStart.lat, oStart.lon, this);
		ArrayList<StopInfo> oDNearStops = new ArrayList<StopInfo>();
		
		for (final StopInfo siNearStart : oSNearStops){
			if (siNearStart.msStopNameId != oStart.msStopNameId){
				foundBuses = getDB(siNearStart, oDest);
				boolean bSkipThisStop = true;
				// A stop with no direct bus keeps bSkipThisStop true as well, so it adds nothing.
				for (String fbs : foundBuses){
					boolean bThisBusFound = false;
					for (String bf: alBusesFound)
					{
						if (fbs.trim().equalsIgnoreCase(bf.trim())){
							bThisBusFound = true;
						}
					}
					if (!bThisBusFound) {
						bSkipThisStop = false;
						break;
					}
				}
				if (!bSkipThisStop){
					if (foundBuses.size() > 0){
						TextView ttl = new TextView(this);
						ttl.setText(Integer.toString(nNBuses+1) + ". Walk To: " + siNearStart.stopname + " (" + Integer.toString((int) siNearStart.dist) + " m)");
						ttl.setBackgroundColor(Color.parseColor("#FFD5E1DD"));
						ttl.setTextColor(Color.BLACK);
				        ttl.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
						tlNB.addView(ttl, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					}
					bBusFound = false;
					for (String sb : foundBuses) {
						bBusFound = false;
						for (String sf : alBusesFound){
							if (sf.trim().equalsIgnoreCase(sb.trim())){
								bBusFound = true;
								break;
							}
						}
						if (!bBusFound){
							alBusesFound.add(sb);
					        tr = (TableRow) inflater.inflate(R.layout.directbuses, tlNB, false);
					        final String sbus = sb;
					        final TextView b = (TextView) tr.findViewById(R.id.tvDBBusNo);
					        final TextView tvDBFirst = (TextView) tr.findViewById(R.id.tvDBFirst);
					        final TextView tvDBLast = (TextView) tr.findViewById(R.id.tvDBLast);
					        final TextView tvDBFrequency = (TextView) tr.findViewById(R.id.tvDBFrequency);
					        RouteInfo ri = null;
					        for (RouteInfo rInfo : mApp.malRouteInfo){
					        	if (rInfo.msBusNo.trim().equalsIgnoreCase(sb.trim())){
					        		     ri = rInfo;
					        		     break;
					        		}
					        	}
					        if (ri != null){
					        	if (ri.msFirstBus.trim().length()>0) tvDBFirst.setText(ri.msFirstBus);
					        	if (ri.msLastBus.trim().length()>0) tvDBLast.setText(ri.msLastBus);
					        	if (ri.miFrequency > 0) tvDBFrequency.setText(Integer.toString(ri.miFrequency) + " mn");
					        }
							b.setOnClickListener(new View.OnClickListener() {

					            @Override
					            public void onClick(View arg0) {
					            	Log.i("Btn clk: ", sbus);
					            	// The journey starts from the nearby stop the user walks to,
					            	// not from the original start.
					            	showJourney(sbus, siNearStart, oDest);
					            }
					        });
							b.setText(sb.trim());
							mApp.changeBusColor(b);
							alTr.add(tr);
					        nNBuses++;
        					tlNB.addView(tr);
						}
					}
				}
				// The check runs after a whole stop is processed, so one stop can push the count
				// past the limit. Example: 2 buses, then 3 buses gives 5 before the loop stops.
				if (nNBuses > SHOWMAXNEARBUSES) break;
			}
		}
		return nNBuses;
	}

    /**
     * Finds the stations nearest the start and the destination; it returns 0 if either is missing
     * or both are the same object. It then searches for bus legs from the start to the start
     * station and from the destination station to the destination. Only the first start leg is
     * drawn: walk, bus rows, walk to station, train, and then either a walk or the first
     * destination bus leg. It returns 1 when that is drawn, else 0.
     */
    private int showTrains(StopInfo oStart, StopInfo oDest) {
		float[] di = new float[1];
		float[] diTot = new float[1];
		float[] diStnStart = new float[1];
		float[] diStnDest = new float[1];
		int nTrains = 0;
        
        double startLat = oStart.lat;
        double startLon = oStart.lon;
        double destLat = oDest.lat;
        double destLon = oDest.lon;

        // diTot and the three leg distances below feed only the log line.
        Location.distanceBetween(startLat, startLon, destLat, destLon, diTot);
        
        if (oStart == null || oDest == null) return 0;
        CBApp.StationInfo nearestStartStation = mApp.getNearestStation(startLat, startLon);
        CBApp.StationInfo nearestDestStation = mApp.getNearestStation(destLat, destLon);
        if (nearestStartStation == null || nearestDestStation == null || nearestStartStation == nearestDestStation) return 0;
        Location.distanceBetween(startLat, startLon, nearestStartStation.mdLat, nearestStartStation.mdLon, diStnStart);
        Location.distanceBetween(nearestStartStation.mdLat, nearestStartStation.mdLon, nearestDestStation.mdLat, nearestDestStation.mdLon, di);
        Location.distanceBetween(destLat, destLon, nearestDestStation.mdLat, nearestDestStation.mdLon, diStnDest);
        CBLog.i("By train: " + Integer.toString((int) (diStnStart[0] + diStnDest[0] + di[0])),", Total: "+Integer.toString((int) diTot[0]));
        Log.i("Nearest start station: ", nearestStartStation.msStation);
        Log.i("Nearest dest station: ", nearestDestStation.msStation);

        ArrayList<Conect> startConect = busPntAPntB(startLat,
        		                                   startLon,
        				                           nearestStartStation.mdLat,
        				                           nearestStartStation.mdLon);

        ArrayList<Conect> destConect = busPntAPntB(nearestDestStation.mdLat,
        	                                      nearestDestStation.mdLon,
        	                                      destLat,
        	                                      destLon);

        // The title is set before the loop; if startConect is empty the loop never runs, 0 is
        // returned and init clears the title again.
        if (startConect == null || destConect == null) return 0;
        tvTtlTrains.setText("Trains");
        // only the first connection to the start station is shown
        for(Conect ct : startConect) {
        	TextView walkToStop = new TextView(this);
        	walkToStop.setText("Walk To: " + ct.mSIa.stopname);
        	walkToStop.setBackgroundColor(Color.parseColor("#FFD5E1DD"));
        	walkToStop.setTextColor(Color.BLACK);
        	walkToStop.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
        	tlTrains.addView(walkToStop);
        	TextView busesToStn = new TextView(this);
        	busesToStn.setText("Bus  to " + ct.mSIb.stopname);
        	busesToStn.setBackgroundColor(Color.WHITE);
        	busesToStn.setTextColor(Color.BLACK);
        	busesToStn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
        	tlTrains.addView(busesToStn);
        	// sDB is joined with ", ", so splitting on "," leaves leading spaces; showBusRow trims
        	// them for display and timetable lookup.
        	String[] sba = ct.sDB.split(",");
		    LayoutInflater inflater = getLayoutInflater();

		    for (String s : sba){
		    	showBusRow(inflater, tlTrains, s, ct.mSIa, ct.mSIb);
		    }
		    // di is reused here and overwritten with the distance from the bus leg's end stop to
		    // the start station.
		    Location.distanceBetween(ct.mSIb.lat, ct.mSIb.lon, nearestStartStation.mdLat, nearestStartStation.mdLon, di);
            TextView walkToTrain = new TextView(this);
            walkToTrain.setBackgroundColor(Color.WHITE);
            walkToTrain.setTextColor(Color.BLACK);
            walkToTrain.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
		    walkToTrain.setText("Walk to "+nearestStartStation.msStation+" Train Stn. (" + Integer.toString((int) di[0]) + " m)");
	    	tlTrains.addView(walkToTrain);

		    TextView trainToDest = new TextView(this);
		    Location.distanceBetween(oDest.lat, oDest.lon, nearestDestStation.mdLat, nearestDestStation.mdLon, di);
		    trainToDest.setText("Train to: " +nearestDestStation.msStation);
		    trainToDest.setBackgroundColor(Color.WHITE);
		    trainToDest.setTextColor(Color.BLACK);
		    trainToDest.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
	    	tlTrains.addView(trainToDest);
        	
	    	TextView toDestination = new TextView(this);
	    	Location.distanceBetween(oDest.lat, oDest.lon, nearestDestStation.mdLat, nearestDestStation.mdLon, di);
	    	// Example: 420 m from the destination station gives a walk line; 650 m gives the first
	    	// destination bus leg instead.
	    	if (di[0] <= MAXWALKINGDIST){
	    		toDestination.setText("Walk to Destination: "+oDest.stopname+ " ("+ Integer.toString((int)di[0]) + " m)");
	    		tlTrains.addView(toDestination);
	    	}else{
	    		// Only the first destination connection is drawn because of the break; if
	    		// destConect is empty, no final leg line is added.
	    		for(Conect ctb : destConect) {
		        	Location.distanceBetween(ctb.mSIb.lat, ctb.mSIb.lon, oDest.lat, oDest.lon, di);
		        	toDestination.setText("Bus to "+ctb.mSIb.stopname+ " ("+ mApp.showDistance(di[0]) + ")");
	            	toDestination.setBackgroundColor(Color.parseColor("#FFD5E1DD"));
	            	toDestination.setTextColor(Color.BLACK);
			        toDestination.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
		        	tlTrains.addView(toDestination);
				    String[] sda = ctb.sDB.split(",");

				    for (String s : sda){
				    	showBusRow(inflater, tlTrains, s, ctb.mSIa, ctb.mSIb);
				    }
		    		break;
		    	}
	    	}
		    // The break after a single pass caps the result at 1.
		    nTrains++;
		    break;
        }
		return nTrains;
	}

	/**
	 * Gathers the stops near each point through getNearStops and pairs them with getBusesBetween.
	 */
	ArrayList<Conect> busPntAPntB(double pntALat, double pntALon, double pntBLat, double pntBLon){
		ArrayList<StopInfo> startStops = mApp.mDBHelper.getNearStops(pntALat, pntALon, this);
		ArrayList<StopInfo> destStops = mApp.mDBHelper.getNearStops(pntBLat, pntBLon, this);
		return getBusesBetween(startStops, destStops);
	}
	
	/**
	 * One bus link from stop mSIa to stop mSIb; msBus is the first bus they share and sDB lists
	 * every shared bus, joined with ", ".
	 */
	private class Conect{
		String msBus;
		StopInfo mSIa,
		         mSIb;
		String sDB;
		
		Conect(String sb, StopInfo sia, StopInfo sib){
			msBus = sb;
			mSIa = sia;
			mSIb = sib;
			sDB = "";
		}
	}
	
	/**
	 * Each start/destination stop pair with at least one common bus becomes one Conect, compared
	 * ignoring case but without trimming. Later common buses of the same pair are appended to its
	 * sDB. The result is sorted by the summed dist of both stops, smallest first. For example,
	 * 120+300=420 sorts before 200+250=450. The difference is cast to int, so sums less than 1
	 * apart compare as equal.
	 */
	ArrayList<Conect> getBusesBetween(ArrayList<StopInfo> startStops, ArrayList<StopInfo> destStops){
		if (startStops == null || destStops == null) return null;
		ArrayList<Conect> conect = new ArrayList<Conect>();
		for (StopInfo s : startStops){
			for (StopInfo d : destStops){
				boolean bAddStop = true; 
				for (String sb : s.masBuses){
					for (String db : d.masBuses){
						if (sb.equalsIgnoreCase(db)){
							for (Conect ci : conect){
								if (ci.msBus.equalsIgnoreCase(sb)){
									break;
								}
							}
							if (bAddStop){
								conect.add(new Conect(sb, s, d));
								conect.get(conect.size()-1).sDB = db;
								bAddStop = false;
							}else{
								Conect tct = conect.get(conect.size()-1);
								tct.sDB = tct.sDB + ", "+db;
							}
						}
					}
				}
			}
			// The size is checked only after all destination stops of a start stop have been
			// paired, so the list can hold more than four entries.
			if (conect.size() > 3) break;
		}
		Collections.sort(conect, new Comparator<Conect>() {
			public int compare(Conect c1, Conect c2) {
				return (int)(c1.mSIa.dist+c1.mSIb.dist- (c2.mSIa.dist+c2.mSIb.dist));
			}
		});
		return conect;
	}

	/**
	 * Shared row builder for the train and connection sections. It casts tvDBBusNo to Button,
	 * while showDB reads the same id as a TextView, so the layout view must be a Button. The click
	 * opens the journey with the given leg's stops.
	 */
	void showBusRow(LayoutInflater inflater, TableLayout tl, String sBus, StopInfo oStart, StopInfo oDest){
		CBLog.i("Bus: " + sBus, "S: "+ oStart.stopname+", B: " + oDest.stopname); 
		TableRow tr = (TableRow) inflater.inflate(R.layout.directbuses, tl, false);
        final String sb = sBus;
        final Button b = (Button) tr.findViewById(R.id.tvDBBusNo);
        final TextView tvDBFirst = (TextView) tr.findViewById(R.id.tvDBFirst);
        final TextView tvDBLast = (TextView) tr.findViewById(R.id.tvDBLast);
        final TextView tvDBFrequency = (TextView) tr.findViewById(R.id.tvDBFrequency);
        RouteInfo ri = null;
        for (RouteInfo rInfo : mApp.malRouteInfo){
        	if (rInfo.msBusNo.trim().equalsIgnoreCase(sb.trim())){
        		     ri = rInfo;
        		     break;
        		}
        	}
        if (ri != null){
        	if (ri.msFirstBus.trim().length()>0) tvDBFirst.setText(ri.msFirstBus);
        	if (ri.msLastBus.trim().length()>0) tvDBLast.setText(ri.msLastBus);
        	if (ri.miFrequency > 0) tvDBFrequency.setText(Integer.toString(ri.miFrequency) + " mn");
        }
		b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Log.i("Btn clk: ", sb);
            	showJourney(sb, oStart, oDest);
            }
        });
		b.setText(sBus.trim());
		mApp.changeBusColor(b);
		alTr.add(tr);
		tl.addView(tr);
	}

	/**
	 * Selects every stop in stopbus lying in the lat/lon box between start and destination. A stop
	 * becomes a candidate CB when some bus goes from the start to it and some bus goes from it to
	 * the destination. Candidates are sorted by total bus count, largest first. Near-duplicates
	 * are dropped, and each remaining one is drawn as two headed groups of bus rows.
	 */
	private int showConnectBuses(StopInfo oStart, StopInfo oDest){
		int nCBuses = 0;
	    String rsql;
	    Cursor curs;
		ArrayList<CB> aCB = new ArrayList<CB>();
		ArrayList<String> als = new ArrayList<String>();
		ArrayList<String> ald = new ArrayList<String>();
		float[] sdi = new float[1];
		float[] ddi = new float[1];
		ArrayList<CB> resCB = new ArrayList<CB>();

		// Orders the corners so BETWEEN gets low then high. Example: start (19.10, 72.90) and
		// destination (19.00, 72.85) give lat 19.00 to 19.10 and lon 72.85 to 72.90.
		Double lat1 = (oStart.lat <= oDest.lat) ? oStart.lat : oDest.lat;
		Double lat2 = (oStart.lat <= oDest.lat) ? oDest.lat : oStart.lat;
		Double lon1 = (oStart.lon <= oDest.lon) ? oStart.lon : oDest.lon;
		Double lon2 = (oStart.lon <= oDest.lon) ? oDest.lon : oStart.lon;
		
	    // The bounds are written into the SQL as text with Double.toString, and the columns are
	    // CAST to DOUBLE so the comparison is numeric.
	    rsql  = "SELECT stopnameid FROM stopbus ";
	    rsql += "WHERE CAST(lat AS DOUBLE) BETWEEN " + Double.toString(lat1)	  							   
 				                              + " AND " + Double.toString(lat2) 
	    		                              + " AND CAST(lon AS DOUBLE) BETWEEN " + Double.toString(lon1)	  
	                                          + " AND " + Double.toString(lon2);
					
	    curs = mApp.mDBHelper.RunQuery(rsql, null);
		if (curs != null){
		    // The Activity manages the cursor's lifecycle, so it is not closed in this method.
		    startManagingCursor(curs);
			curs.moveToFirst();
			while (!curs.isAfterLast()){
				String stopnameid = curs.getString(curs.getColumnIndexOrThrow("stopnameid"));
				StopInfo si = mApp.mDBHelper.getStopInfo(stopnameid);
				als.clear();
	    		ald.clear();
				// The second leg is looked up only when a first leg exists.
				als = getDB(oStart, si);
				if (als.size() > 0){
					ald = getDB(si, oDest);
				}
				if (als.size() > 0 && ald.size() > 0){
					Location.distanceBetween(oStart.lat, oStart.lon, si.lat, si.lon, sdi);
					Location.distanceBetween(si.lat, si.lon, oDest.lat, oDest.lon, ddi);
					aCB.add(new CB(si, als, ald, (int)sdi[0],(int)ddi[0]));
					CBLog.i("Common Buses found (",si.area+") "+si.stopname);
					for (String s : als){
						CBLog.i("S Bus: ",s);
					}
					for (String s : ald){
						CBLog.i("d bus",s);
					}
				}
				curs.moveToNext();
			}
		}
		if (aCB.size() > 0){
			// Descending by total buses: a stop with 3+2=5 buses sorts before one with 2+1=3.
			Collections.sort(aCB, new Comparator<CB>() {
				public int compare(CB c1, CB c2) {
					return c2.iSourceBuses+c2.iDestBuses - (c1.iSourceBuses+c1.iDestBuses);
				}
			});
			boolean bAlreadyFound;
			for (CB cb : aCB){
				bAlreadyFound = false;
				for (CB rcb : resCB){
					// sameStringArray checks one direction only, so a later candidate is dropped
					// when both its bus lists are contained in a kept one. Example: kept {1,
					// 2}/{5} drops {2}/{5} but keeps {2, 7}/{5}.
					if (sameStringArray(cb.asStartBuses, rcb.asStartBuses)  && sameStringArray(cb.asDestBuses, rcb.asDestBuses)){
						bAlreadyFound = true;
						break;
					}
				}
				if (!bAlreadyFound){
					resCB.add(cb);
				}
			}
		}
		LayoutInflater inflater = getLayoutInflater();
		for (CB cb : resCB){
			TextView ttl = new TextView(this);
			ttl.setText(Integer.toString(nCBuses+1) + ". Take Bus to: " + cb.sConnectingStop.stopname);
			ttl.setBackgroundColor(Color.parseColor("#FF9DAD93"));
			ttl.setTextColor(Color.BLACK);
            ttl.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
			tlCB.addView(ttl, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            for (String sb : cb.asStartBuses){
				showBusRow(inflater, tlCB, sb, oStart, cb.sConnectingStop);
			}
            
            TextView ttlConnect = new TextView(this);
            ttlConnect.setText("From: "+ cb.sConnectingStop.stopname + " to " + oDest.stopname);
			ttlConnect.setBackgroundColor(Color.parseColor("#FFCBC8A3"));
			ttlConnect.setTextColor(Color.BLACK);
            ttlConnect.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));	            
			tlCB.addView(ttlConnect, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            for (String sb : cb.asDestBuses){
				showBusRow(inflater, tlCB, sb, cb.sConnectingStop, oDest);
			}
            
            CBLog.i("No. of Start Buses: "+cb.sStartBuses.toString() + " : ", Integer.toString(cb.asStartBuses.size()));
		    nCBuses++;
		}
		if (nCBuses > 0){
			tvTtlCB.setText("Connections ("+Integer.toString(nCBuses) + ")");
		}
		return nCBuses;
	}
	
	/**
	 * True when every entry of sa is in sb, compared after trimming and ignoring case. An empty
	 * first list gives true.
	 */
	private boolean sameStringArray(ArrayList<String> sa, ArrayList<String> sb){
		boolean bFound = true;
		for (String s1 :sa){
			bFound = false;
			String st = s1.trim();
			for (String s2 : sb){
				if (st.equalsIgnoreCase(s2.trim())){
					bFound = true;
					break;
				}
			}
			if (!bFound) break;
		}
		return bFound;
	}
	
	/**
	 * One connecting stop with copies of the buses from the start to it and from it to the
	 * destination. The counts drive the sort, and the joined strings go to the log. Example: ["1",
	 * "4"] gives "1, 4" and iSourceBuses 2.
	 */
	class CB{
		StopInfo sConnectingStop;
		ArrayList<String> asStartBuses,
				          asDestBuses;

		StringBuilder sStartBuses,
	         sDestBuses;

		int iSourceBuses,
		    iDestBuses;

		CB(StopInfo cs, ArrayList<String> sb, ArrayList<String> db, int sd, int dd){
			sConnectingStop = cs;
			asStartBuses = new ArrayList<String>();
			asDestBuses = new ArrayList<String>();
			sStartBuses = new StringBuilder();
			sDestBuses = new StringBuilder();

			String comma = "";
			iSourceBuses = 0;
			iDestBuses = 0;

			for (String s : sb){
				sStartBuses.append(comma+s);
				asStartBuses.add(s);
				iSourceBuses++;
				comma = ", ";
			}
			comma = "";
			for (String s : db){
				sDestBuses.append(comma+s);
				asDestBuses.add(s);
				iDestBuses++;
				comma = ", ";
			}
		}
	}
	
    /**
     * Returns each start-stop bus that also serves the destination, compared after trimming and
     * ignoring case, keeping the start's spelling. Duplicates are possible: a start "5" against
     * destination entries "5" and "5 " is added twice. A null start gives null.
     */
    ArrayList<String> getDB(StopInfo oStart, StopInfo oDest) {
	    ArrayList<String> foundBuses = new ArrayList<String>();
		if (oStart == null){
			foundBuses = null;
		}else{
			for (String sb : oStart.masBuses){
			    for (String sd : oDest.masBuses){
					if (sb.trim().equalsIgnoreCase(sd.trim())){
						foundBuses.add(sb);
					}
				}
			}
		}
		return foundBuses;
	}

    /**
     * Stores the bus and stops on mApp and writes CBApp.msJourneyParams as JSON with sStartBusNo,
     * sStartId and sDestId; a null stop gives an empty id. It then switches to tab 2.
     */
    void showJourney(String sbusno, StopInfo oStart, StopInfo oDest){
	   	mApp.msBusNo = sbusno;
	   	mApp.moStart = oStart;
	   	mApp.moDest =  oDest;
        Intent JourneyIntent = new Intent(ActRoute.this,ActJourney.class);
        String sStart = (oStart == null) ? "" : oStart.msStopNameId;
        String sDest = (oDest == null) ? "" : oDest.msStopNameId;
        JourneyIntent.putExtra("journey", "{\"sStartBusNo\":\""+ sbusno + "\", " 
                              + "\"sStartId\":\""+ sStart + "\", "
                              + "\"sDestId\":\""+ sDest + "\"}");
        CBApp.msJourneyParams = "{\"sStartBusNo\":\""+ sbusno + "\", " 
                              + "\"sStartId\":\""+ sStart + "\", "
                              + "\"sDestId\":\""+ sDest + "\"}";
        mApp.tabhost.setCurrentTab(2);
    }
    
    /**
     * Builds the bus category lists when bRouteInfoValid is false, binds all views, resets
     * alBusesFound and alTr, and attaches the spinner, button and radio listeners. masRoutes is
     * the spinner adapter's own list, so the radio listener can refill it in place.
     */
    void setupUI(){
            if (!bRouteInfoValid){
		    	masRoutes = new ArrayList<String>();
		    	masRoutes.add(0, "All Buses");
		    	masAll = new ArrayList<String>();
		    	masAll.add(0, "All Buses");
		    	masLtd = new ArrayList<String>();
		    	masLtd.add(0, "Limited Buses (L)");
		    	masAS = new ArrayList<String>();
		    	masAS.add(0, "A/C Buses (AS)");
		    	masACExp = new ArrayList<String>();
		    	masACExp.add(0, "A/C Express Buses (A)");
		    	masCor = new ArrayList<String>();
		    	masCor.add(0, "Corridor Buses (C)");
		    	
		    	// Each entry reads "number - first stop : last stop". Test order matters: "AC Exp
		    	// 60" also contains "C", so without the first check it would fall into the
		    	// corridor list. A number containing both "L" and "C" goes to limited.
		    	for (RouteInfo ri : mApp.malRouteInfo){
		    		String sBusExp = ri.msBusNo + " - " + ri.msFirstStop + " : " + ri.msLastStop;
		    		masRoutes.add(sBusExp);
		    		masAll.add(sBusExp);
		    		
		    		if (ri.msBusNo.indexOf("AC Exp") > -1){
		    			masACExp.add(sBusExp);
		    		}else if (ri.msBusNo.indexOf("AS") > -1){
		    			masAS.add(sBusExp);
		    		}else if (ri.msBusNo.indexOf("L") > -1) {
		    			masLtd.add(sBusExp);
		    		}else if (ri.msBusNo.indexOf("C") > -1) {
		    			masCor.add(sBusExp);
		    		}
		    	}
            }

		mSV = (ScrollView) findViewById(R.id.ScrollViewMain);
		tvTtlDB = (TextView) findViewById(R.id.ttlDB);
		tvTtlNB = (TextView) findViewById(R.id.ttlNB);
		tvTtlCB = (TextView) findViewById(R.id.ttlCB);
		tvTtlTrains = (TextView) findViewById(R.id.ttlTrains);
		tlDB = (TableLayout) findViewById(R.id.tlDB);
		tvTtlBusesAtStop = (TextView) findViewById(R.id.ttlBusesAtStop);
		tl = (TableLayout) findViewById(R.id.tblBusesAtStop);
		tlNB = (TableLayout) findViewById(R.id.tblNB);
		tlCB = (TableLayout) findViewById(R.id.tblCB);
		tlTrains = (TableLayout) findViewById(R.id.tblTrains);
		
		tvRouteStart = (TextView) findViewById(R.id.tvRouteStart); 
		tvRouteDest = (TextView) findViewById(R.id.tvRouteDest);
					
		barDB = (LinearLayout) findViewById(R.id.barDB);
		barNB = (LinearLayout) findViewById(R.id.barNB);
		barCB = (LinearLayout) findViewById(R.id.barCB);
		barTrains = (LinearLayout) findViewById(R.id.barTrains);
		
		alBusesFound = new ArrayList<String>();
        alTr = new ArrayList<TableRow>();

        busNoView  = (AutoCompleteTextView) findViewById(R.id.autocomplete_busno);
        Button btnShowRoute = (Button) findViewById(R.id.btnShowRoute);  
    	routeSpinner = (Spinner) findViewById(R.id.route_spinner);

    	routeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, masRoutes);
    	routeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	routeSpinner.setAdapter(routeSpinnerAdapter);
    	
        ArrayAdapter<String> busNoAdapter =
            new ArrayAdapter<String>(this, R.layout.listitem, mApp.malBusNos);    	
        busNoView.setAdapter(busNoAdapter);

        // Removes spaces from the typed text and upper-cases it, then compares it with each route
        // number with its spaces removed; the last match wins. Example: "as 1" becomes "AS1" and
        // matches "AS 1". The journey opens with no stops.
        btnShowRoute.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v){
				String bno = null,
				       busno = busNoView.getText().toString().replaceAll(" ","").toUpperCase();
			   	for (RouteInfo ri : mApp.malRouteInfo){
				   	if (busno.equalsIgnoreCase(ri.msBusNo.trim().replaceAll(" ", ""))){
				   		bno = ri.msBusNo;
				   	}
				}
			   	if (bno != null){
			   		showJourney(bno, null, null);
			   	}else{
					Toast.makeText(getApplicationContext(), "Cannot find Bus", Toast.LENGTH_SHORT).show();
	        	}
           }
        });
        
        // Item 0 is the header. The bus number is the text before the character just ahead of the
        // first '-'. Example: "123 - A : B" has '-' at 4, so len is 3 and the result is "123". For
        // "5 - X : Y", '-' is at 2 and len is 1, so nothing opens. The selection returns to 0
        // before showJourney.
        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        	@Override
	        	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
           		long arg3) {
	        		int item = routeSpinner.getSelectedItemPosition(); 
	        		if (!firstTimeRouteSpinner && item != 0) {  
	        			String bno = masRoutes.get(item);
	        			int len = bno.indexOf('-')-1;
	        			if (len > 1){ 
	        				bno = bno.substring(0, len).trim();
	        				routeSpinner.setSelection(0);
	        				showJourney(bno, null, null);
	        			}
	        		}else{
	         			firstTimeRouteSpinner = false;
	         			routeSpinner.setSelection(-1);
	         		}
           		}

	        	@Override
	        	public void onNothingSelected(AdapterView<?> arg0) { 
	        	}           
	        });

 	    RadioButton radio_all = (RadioButton)findViewById(R.id.radio_all);
 	    RadioButton radio_limited = (RadioButton)findViewById(R.id.radio_limited);
 	    RadioButton radio_as = (RadioButton)findViewById(R.id.radio_as);
 	    RadioButton radio_acexp = (RadioButton)findViewById(R.id.radio_acexp);
 	    RadioButton radio_cor = (RadioButton)findViewById(R.id.radio_cor);

 	    // Refills masRoutes from the category list whose label matches the button text: "all", "ac
 	    // exp", "ac" (A/C list), "l" or "c". Any other label leaves the spinner empty.
 	    // notifyDataSetChanged works because the adapter holds masRoutes itself.
 	    View.OnClickListener radio_listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	RadioButton rb = (RadioButton) v;
            	masRoutes.clear();
            	String rt = rb.getText().toString();
            	if (rt.equalsIgnoreCase("all")){
        	    	for (String s : masAll){
            	    	masRoutes.add(s);
        	    	}
            	}
            	if (rt.equalsIgnoreCase("ac exp")){
        	    	for (String s : masACExp){
            	    	masRoutes.add(s);
        	    	}
            	}else if (rt.equalsIgnoreCase("ac")){
        	    	for (String s : masAS){
            	    	masRoutes.add(s);
        	    	}
            	}else if (rt.equalsIgnoreCase("l")){
        	    	for (String s : masLtd){
            	    	masRoutes.add(s);
        	    	}
            	}else if (rt.equalsIgnoreCase("c")){
        	    	for (String s : masCor){
            	    	masRoutes.add(s);
        	    	}
            	}
            	routeSpinnerAdapter.notifyDataSetChanged();
          }
       };

       radio_all.setOnClickListener(radio_listener);
       radio_limited.setOnClickListener(radio_listener);
       radio_as.setOnClickListener(radio_listener);
       radio_acexp.setOnClickListener(radio_listener);
       radio_cor.setOnClickListener(radio_listener);
    }
    	
	/**
	 * Re-reads the app object and location after a configuration change, which this activity
	 * handles without being recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);        
	        mApp = (CBApp) getApplication();
	        myLocation = mApp.getMyLocation();
	}
	
	/**
	 * Pops this screen's entry, then pops the previous tab index and shows it; the activity
	 * finishes only when the stack is empty. Example: stack [0, 3] pops 3, then pops 0 and shows
	 * tab 0.
	 */
	@Override
	public void finish() {
		if (mApp.stackActivity.size()>0) mApp.stackActivity.pop();
        if (mApp.stackActivity.size()>0){
		    mApp.tabhost.setCurrentTab(mApp.stackActivity.pop());
        }else{
            super.finish();
        }
    }

	/**
	 * Loads both stops by msStartId and msDestId and runs showDB in doInBackground. onPostExecute
	 * dismisses m_ProgressDialog and adds every row from alTr to tlDB.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>{
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }
	
	    @Override
	    protected String doInBackground(Context... params) {
			StopInfo oStart = mApp.mDBHelper.getStopInfo(msStartId);
	        StopInfo oDest = mApp.mDBHelper.getStopInfo(msDestId);
	        showDB(oStart, oDest);
	        return "COMPLETE!";
	    }            
	    
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }     
	
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        //handle UI component updates and dismiss progress indicator
	        m_ProgressDialog.dismiss();
	    	for (TableRow tr : alTr){
	    			tlDB.addView(tr);
	    	}
	    }
	}

	/**
	 * The dialog that InitTask.onPostExecute dismisses; it starts as null.
	 */
	private ProgressDialog m_ProgressDialog = null;

}
