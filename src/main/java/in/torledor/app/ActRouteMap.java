/*
 * Shows a bus route on an osmdroid map. onResume reads the journey from the JSON string in
 * CBApp.msJourneyParams, resolves the start and destination stops, and rebuilds every overlay from
 * scratch. plotBusRoute reads the route's stops, draws the in-bounds ones as a gray path, adds a
 * tappable marker for each stop, and centres the map first on the first stop and then on the
 * device location. The zoom level is kept in the static CBApp.miMapZoom, saved in onPause and
 * applied in onCreate. Going back uses the app's shared activity stack and tab host, and the
 * activity only closes when that stack is empty.
 */
package in.torledor.app;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class ActRouteMap extends Activity implements View.OnTouchListener{

	private MapView osmView;
	private SimpleLocationOverlay myLocationOverlay;
	private PathOverlay pathOverlay;
	CBApp mApp;
	private String msBusNo;
	private String msStartNameId;
	private String msDestNameId;
	/**
	 * Route direction read by plotBusRoute; onCreate sets it to 1 and nothing in this class
	 * changes it.
	 */
	private int nDir;
	private ResourceProxy mResourceProxy;
	private ItemizedOverlay<OverlayItem> mStopsOverlay;
	private StopInfo oStart;
	private StopInfo oDest;
	
	
    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nDir = 1;
		setContentView(R.layout.routestopsmap);
		mApp = (CBApp) this.getApplication();
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		CloudmadeUtil.retrieveCloudmadeKey(getApplicationContext());
		osmView = (MapView) this.findViewById(R.id.mapview);
		
		osmView.setMultiTouchControls(true);
		osmView.setBuiltInZoomControls(true);
		// Restores the zoom that onPause stored, so the zoom level survives leaving this screen.
		osmView.getController().setZoom(CBApp.miMapZoom);
		osmView.getController().setCenter(new GeoPoint(19.1, 72.8));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menumap, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b=false;
		switch(item.getItemId())
		{            
		case R.id.mnuRefreshMapLocation:
			showLocation();
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;            
		}
		return(b);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.menumapcontext, menu);
		CBLog.i("OnCreateContextMenu: ", "");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean b=true;
		
		// The cast and info.id need the context menu to have been opened on an AdapterView row,
		// where the row id is reported.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		CBLog.i("onContextItemSelected: ", Integer.toString((int)info.id));
		Toast.makeText(this, "Menu item selected", Toast.LENGTH_SHORT).show();

		switch (item.getItemId()) {           
		case R.id.mnuSetStart:
			break;
		case R.id.mnuSetDest:
			break;
		default:
			b = super.onContextItemSelected(item);
			break;
		}
		
		return(b);
	
	}

	@Override
	public void onResume() {

		mApp = (CBApp) this.getApplication();
		// Overlays are dropped on every resume because createOverlays adds new ones each time;
		// without this the path, marker and location layers would pile up.
		osmView.getOverlays().clear();
		osmView.invalidate();
		
		// The JSON must hold sStartBusNo, sStartId and sDestId; a blank stop id falls back to the
		// bus's first or last stop. Any parse or lookup failure is only logged, so the fields keep
		// whatever values they held before.
		if (CBApp.msJourneyParams != null)
		{
				JSONObject json;
				try {
					json = new JSONObject(CBApp.msJourneyParams);
					msBusNo = json.getString("sStartBusNo");
					msStartNameId = json.getString("sStartId");
					if (msStartNameId.trim().length() == 0)
						oStart = mApp.getFirstStopNameId(msBusNo);
					else
						oStart = mApp.mDBHelper.getStopInfo(msStartNameId.trim());
					msDestNameId = json.getString("sDestId");
					if (msDestNameId.trim().length() == 0)
						oDest = mApp.getLastStopNameId(msBusNo);
					else
						oDest = mApp.mDBHelper.getStopInfo(msDestNameId.trim());
					 
				} catch (Exception e) {
					CBLog.e("ActRouteMap: Resume", e.getMessage());
				}
				
				// The ids are replaced by those of the resolved stops, so plotBusRoute gets real
				// ids even when the JSON gave blank ones.
				if (oStart != null)
					msStartNameId = oStart.msStopNameId;
				if (oDest != null)
					msDestNameId = oDest.msStopNameId;
				
			}
		
		
		// Without a bus number the map shows only base tiles.
		if (msBusNo != null)
			createOverlays();

		super.onResume();
	}

	@Override
	public void onPause() {
		// Stores the zoom in the shared static and persists preferences, matching the restore in
		// onCreate.
		CBApp.miMapZoom = osmView.getProjection().getZoomLevel();
		mApp.savePreferences();
		super.onPause();
	}
	
	
	
	/**
	 * Overlays draw in list order, so the path lies under the stop markers that plotBusRoute adds,
	 * and the location marker is drawn last, on top.
	 */
	private void createOverlays() 
	{
		pathOverlay = new PathOverlay(Color.LTGRAY, this);
		osmView.getOverlays().add(pathOverlay);
		plotBusRoute();
		myLocationOverlay = new SimpleLocationOverlay(this);
		osmView.getOverlays().add(myLocationOverlay);

	}

	
	/**
	 * Runs after createOverlays has made pathOverlay. A blank bus number yields an empty stop
	 * overlay, which is still added to the map.
	 */
	void plotBusRoute() 
	{
		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		if (msBusNo.trim().length() > 0)
		{
			ArrayList<StopInfo> allBusRoute;
			int i=0;
			
			// With nDir 1, as set in onCreate, stops are read from start to destination; any other
			// value swaps the two ids.
			if (nDir == 1)
				allBusRoute = mApp.readresourcefiles.readBusStops(mApp, this, msBusNo, msStartNameId, msDestNameId);	
			else
				allBusRoute = mApp.readresourcefiles.readBusStops(mApp, this, msBusNo, msDestNameId, msStartNameId);
			
		
			for (StopInfo si : allBusRoute)
			{
				// only stops inside the city bounds are joined into the route path
			    if ((si.lat > MINLAT && si.lat < MAXLAT) && (si.lon > MINLON && si.lon < MAXLON))
				pathOverlay.addPoint((int) (si.lat * 1E6), (int) (si.lon * 1E6));
				// Every stop gets a marker, in or out of bounds. Coordinates become integer
				// microdegrees: 19.25 becomes 19250000, and the cast drops any further fraction.
				items.add(new OverlayItem(si.getStopArea(), msBusNo, new GeoPoint((int) (si.lat * 1E6), (int) (si.lon * 1E6))));
				// This centring on the first stop is overridden below whenever a device location
				// is known.
				if (i==0 && mApp.inCityBoundingRect(si))
					osmView.getController().setCenter(new GeoPoint(si.lat, si.lon));
				i++;
			}
			
			Location loc = mApp.getMyLocation();
			if (loc != null)
				osmView.getController().setCenter(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
			showLocation();		
			
		}
		// the overlay
    	mStopsOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
				Toast.makeText(ActRouteMap.this, "Bus no.: " + item.mDescription + "\nStop: '" + item.mTitle, Toast.LENGTH_LONG).show();
				return true;
			}

			@Override
			public boolean onItemLongPress(final int index, final OverlayItem item) {
				Toast.makeText(ActRouteMap.this, "Item '" + item.mTitle + "' (index=" + index + ") got long pressed", Toast.LENGTH_LONG).show();
				return false;
			}
    	}, mResourceProxy);
    	osmView.getOverlays().add(mStopsOverlay);

	}
	
	  private void pathChanged() {
		if (!isFinishing()&&lastTrackPointIdProcessed!=null) {
        	ArrayList<String> progressSelectionArgs = new ArrayList<String>();
        	progressSelectionArgs.add(lastTrackPointIdProcessed.toString());
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	        // Converts the lifted finger's screen pixels to map coordinates and shows them in
	        // degrees.
	        final GeoPoint p = (GeoPoint) osmView.getProjection().fromPixels((int)event.getX(), (int)event.getY());
	        Toast.makeText(getBaseContext(),
	                (p.getLatitudeE6()  / 1E6) + "," +
	                (p.getLongitudeE6() /1E6 ),
	                Toast.LENGTH_SHORT).show();
	    }
	    return super.onTouchEvent(event);
	}
	
	private Integer lastTrackPointIdProcessed = null;
	private final double MINLAT = 18.875103;
	private final double MAXLAT = 19.596019;
	private final double MINLON = 72.732239;
	private final double MAXLON = 73.130493;

	
	/**
	 * The first popped entry is discarded. If another entry remains, it is popped as well and its
	 * tab is shown. With two entries the stack ends empty on the second one's tab, and with one
	 * entry the activity really finishes.
	 */
	public void finish()
	{
		if (mApp.stackActivity.size() > 0)
			mApp.stackActivity.pop();
		
		if (mApp.stackActivity.size() > 0)
		{
	        mApp.tabhost.setCurrentTab(mApp.stackActivity.pop());
		} else
	        super.finish();
	}

	public boolean onTouch(View v, MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	        final GeoPoint p = (GeoPoint) osmView.getProjection().fromPixels((int)event.getX(), (int)event.getY());
	        Toast.makeText(getBaseContext(),
	                (p.getLatitudeE6()  / 1E6) + "," +
	                (p.getLongitudeE6() /1E6 ),
	                Toast.LENGTH_SHORT).show();
	    }
	    // Returning false lets the view go on handling the touch.
	    return false;
	}
	
	/**
	 * Does nothing when the app has no location; otherwise it centres on that location and names
	 * the nearest stop.
	 */
	void showLocation()
	{
		Location loc = mApp.getMyLocation();
		if (loc == null)
			return;
		osmView.getController().setCenter(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
		final StopInfo oNStop = mApp.getNearestStop(loc.getLatitude(), loc.getLongitude(), this);
		// No stop within walking distance names none.
		if (oNStop != null)
			Toast.makeText(this, "Near stop - " + oNStop.area + " : " + oNStop.stopname, Toast.LENGTH_LONG).show();			

	}	

}
