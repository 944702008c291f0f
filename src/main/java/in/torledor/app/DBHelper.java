package in.torledor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves queries from a prebuilt SQLite file copied from assets. The create and upgrade hooks are
 * empty because the schema ships inside the file.
 */
public class DBHelper extends SQLiteOpenHelper{
	public static final int SHORT_WALK = 700;
	/**
	 * Measured in degrees; 0.01 of latitude is about 1.1 km.
	 */
	public static double CLOSE_LATLONG = 0.01; //~1km
	public static String COLUMN_SEARCHSTR = "searchstr";
	
	//copy based db implementation
	private static String DB_PATH = "/data/data/in.torledor.app/databases/";
	/**
	 * The same name is used for the asset and for the file under DB_PATH.
	 */
	private static String DB_NAME = "cb.jet";
	private SQLiteDatabase myDataBase; 
	private final Context mContext;

	//db fields: stopbus:  area, stopname, busnos,  
	public static String COL_AREA = "area";
	public static String COL_STOPNAME = "stopname";
	public static String COL_LASTSTOP = "laststop";	
	public static String COL_BUSNO = "busno";
    	
	/**
	 * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public DBHelper(Context context) {
		// The version is 1 and onUpgrade is empty, so bumping the version does not refresh the
		// copied file.
		super(context, DB_NAME, null, 1);
		this.mContext = context;		
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}	

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 */
	public void createDataBase() throws IOException{
		boolean dbExist = checkDataBase();	 
    	if(dbExist){
    		//do nothing - database already exist
    	}else{
    		// Lets SQLiteOpenHelper create the databases folder and an empty file, which
    		// copyDataBase then overwrites.
    		this.getReadableDatabase();
        	
        	try {
        		ProgressDialog pd = ProgressDialog.show(mContext, "Please wait", "Initializing Application ...", true);
    			copyDataBase();
    			pd.dismiss();
    		} catch (IOException e) {
        		// A copy failure becomes an unchecked Error, so the app does not continue without
        		// its data.
        		throw new Error("TorleDor:DBHelper.createDatabase - Error copying database: " + e.getMessage());
        	}
    	}
	}
 
	/**
	 * The file counts as present only if SQLite can open it read-only; any SQLiteException means
	 * it is absent.
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
 		try{
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY+SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch(SQLiteException e){
			Log.d("TorleDor", e.getMessage());
		}
		if(checkDB != null){
			checkDB.close();
		}
		return checkDB != null;
	}
	 
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException{
		//Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(DB_NAME);
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
		File f = new File(DB_PATH);
		if (!f.exists())
			f.mkdir();
		//Open the empty db as the output stream
		OutputStream myOutput;
		try 
		{
			myOutput = new FileOutputStream(outFileName);
		} 
		catch (FileNotFoundException e) 
		{
			CBLog.e("DBHelper.copyDataBase): ", e.getMessage());
			throw e;
		}
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream; the copy moves 1 KB chunks.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * Copies the asset if it is missing, then opens it once; later calls keep the existing handle.
	 * The handle is read-only, so no writes go through this class.
	 */
	public void openDataBase() throws SQLException{
		boolean dbExist = checkDataBase();
		
	 	if(!dbExist) {
	 		try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database: " + e.getMessage());
			}
	 	}
		//Open the database
		String myPath = DB_PATH + DB_NAME;
		if (myDataBase == null)
			myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY+SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public synchronized void close() {
	 
    	// Close this class's own handle first, then any handle the base class opened.
    	if(myDataBase != null)
    		myDataBase.close();
 
    	super.close();
 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns up to six WR trains reaching stn after hr:min. Each station is a column of
	 * schedule_<lin>, named by the station lowercased with spaces removed. Times are hhmm
	 * integers, so 9:05 is compared as 905.
	 */
	public ArrayList<TrainsAtStn> getSchedule(CBApp app, String lin, String dir, String stn, int hr, int min){
		String s = stn.replaceAll(" ", "").toLowerCase();
		
		ArrayList<TrainsAtStn> trainsAtStn = new ArrayList<TrainsAtStn>();

		String sel = "SELECT * FROM schedule_" + lin + " WHERE dir = ?" + 
				" AND " + s + " > " + Integer.toString(hr*100+min)+ 
					" AND " + s + " != \"\" LIMIT 6";

		Cursor cur = myDataBase.rawQuery(sel, new String[] {dir});

    	//get array of stations for WR from app.malStationInfo loaded from db 
		ArrayList<CBApp.StationInfo> alStationsWR = new ArrayList<CBApp.StationInfo>(); 
		for(CBApp.StationInfo st : app.malStationInfo)
		{
			if(st.msLin.equalsIgnoreCase("WR"))
				alStationsWR.add(st);
		}
		// Down trains run in reverse station order, so the stations are sorted by descending
		// station number.
		if("D".equals(dir)) Collections.sort(alStationsWR, new Comparator<CBApp.StationInfo>(){ @Override
		public int compare(CBApp.StationInfo s0, CBApp.StationInfo s1) {
			return s1.miStationNo - s0.miStationNo;
		}});		

        int stationTime = 0;
        ArrayList<StnTime> alStnTime = new ArrayList<StnTime>();
    	
        if(cur.getCount()>0){
        	while(cur.moveToNext()){
        		// i counts only stations that have a positive time, so myStnIdx indexes alStnTime,
        		// not alStationsWR.
        		int myStnIdx=-1, i = 0;
        		String fastOrSlow = cur.getString(cur.getColumnIndex("fors"));

        		for(CBApp.StationInfo st : alStationsWR)
            	{
        			try{
        				stationTime = cur.getInt(cur.getColumnIndex(st.msStation.replaceAll(" ", "").toLowerCase()));
        			}catch(Exception e){
        				CBLog.i("schedule stn: ", st.msStation + " - " + Integer.toString(stationTime));
        				// A station without a column has no time, not the previous station's.
        				stationTime = 0;
        			}
        			
        			// The index is taken before this station's time is added, so it points at the
        			// entry this station adds when its time is positive.
        			if(st.msStation.replaceAll(" ", "").equalsIgnoreCase(s))
        				myStnIdx = i;

        			if(stationTime > 0){
        				alStnTime.add(new StnTime(st.msStationAbbr, stationTime));
        				i++;
        			}
            	}
				// Stations without a time are skipped, so entry 0 is the train's first stop and
				// the last entry is its last stop.
				if(myStnIdx >= 0)
					trainsAtStn.add(new TrainsAtStn(alStnTime.get(0).msStation, alStnTime.get(0).iTime, alStnTime.get(myStnIdx).msStation, alStnTime.get(myStnIdx).iTime,
							alStnTime.get(alStnTime.size()-1).msStation, alStnTime.get(alStnTime.size()-1).iTime,fastOrSlow));
				// Cleared for each row so that every train's stops start at index 0.
				alStnTime.clear();
        	}
        }    		
		cur.close();
		return trainsAtStn;
	}
	
	protected Cursor RunQuery(String sQuery)
	{
		return RunQuery(sQuery, null);
	}

	//returns null when the query yields no rows
	protected Cursor RunQuery(String sQuery, String[] sParams)
    {
        try
        {
            Cursor cCursor = myDataBase.rawQuery(sQuery, sParams);
            if (cCursor != null) {
        		int nRows = cCursor.getCount();
        		if (nRows > 0) {
        			cCursor.moveToFirst();
        			return cCursor;
        		}
        		cCursor.close();
        		return null;
            }
        }
        catch (SQLException e)
        {
        	CBLog.e(toString(), ".RunQuery: " + e.toString());
            throw e;
        }
        
        CBLog.e(toString(), ".RunQuery: " + sQuery + " - " + sParams + " returned null");			
        return null;
    }
    
	/**
	 * Closes the passed cursor before running the new query, so the caller must not use that
	 * cursor afterwards.
	 */
	protected Cursor RunQuery(Cursor cCursor, String sQuery, String[] sParams)
    {
        try
        {
            if (cCursor != null) {
            	cCursor.close();            	
            }
            cCursor = myDataBase.rawQuery(sQuery, sParams);
            if (cCursor != null) {
        		int nRows = cCursor.getCount();
        		if (nRows > 0) {
        			cCursor.moveToFirst();
        			return cCursor;
        		}
        		cCursor.close();
        		return null;
            }
        }
        catch (SQLException e)
        {
        	CBLog.e(toString(), ".RunQuery: " + e.toString());
            throw e;
        }
        
        CBLog.e(toString(), ".RunQuery: " + sQuery + " -  returned null");			
        return null;
    }

	StopInfo getStopInfo(String stopnameid)
	{		
		Cursor curs =null;
		StopInfo si=null;

        String rsql = "SELECT area, stopname, landmark, stopnameid, lat, lon, " + 
        					" stopcode, areacode, dspname, busnos ";
        rsql += " FROM stopbus ";
        // Substring match on stopnameid joined with the landmark lowercased and unspaced. Only the
        // first matching row is used; null is returned when nothing matches or on SQLException.
        rsql += " WHERE stopnameid || replace(lower(landmark), ' ', '') LIKE ?";

        try{
		    curs = RunQuery(rsql, new String[] {"%" + stopnameid + "%"});
			if (curs != null)
			{
				curs.moveToFirst();
				if (!curs.isAfterLast()) {
					//Trim strings in case the query returns trailing spaces
					si = new StopInfo(
							//area, stopname, landmark, stopnameid, lat, lon, stopcode, areacode, dspname
							curs.getString(curs.getColumnIndexOrThrow("area")).trim(), //area
							curs.getString(curs.getColumnIndexOrThrow("stopname")).trim(), //stopname
							curs.getString(curs.getColumnIndexOrThrow("landmark")).trim(), //landmark
							curs.getString(curs.getColumnIndexOrThrow("stopnameid")).trim(),
							//stopnameid
							curs.getDouble(curs.getColumnIndexOrThrow("lat")),
							curs.getDouble(curs.getColumnIndexOrThrow("lon")),
							//stopcode, areacode
							curs.getInt(curs.getColumnIndexOrThrow("stopcode")),
							curs.getInt(curs.getColumnIndexOrThrow("areacode")),
							//dspname
							curs.getString(curs.getColumnIndexOrThrow("dspname")).trim()
					);
					si.msBusList = curs.getString(curs.getColumnIndexOrThrow("busnos"));
					// busnos holds bus numbers separated by ';'; an empty list gives no buses.
					if(si.msBusList != null)
						si.masBuses = si.msBusList.length() > 0 ? si.msBusList.split(";") : new String[0];
				}
				curs.close();
			}
        }
        catch (SQLException e)
        {
        	Log.e("DBHelper: getStopInfo = ", e.toString());
        	if(curs != null) curs.close();
        }
		return si;
	}
	
	
	//get distance between location coordinates and stops in array    	
	ArrayList<StopInfo> getNearStops(Double dLat, Double dLon, Activity activity)
	{
        ArrayList<StopInfo> asi;
        // -1 marks a missing location fix; then null is returned, not an empty list.
        if((dLat != -1) && (dLon != -1)) //bypass call if location not received
        { 
        	asi = new ArrayList<StopInfo>();
        	float[] res = new float[1];
	        
	        // A box of ±0.01 degrees around the point narrows the candidates before exact
	        // distances are computed.
	        String rsql = "SELECT stopnameid FROM stopbus WHERE ABS(lat -" + Double.toString(dLat) + " ) <= .01 " +
	        		"AND ABS(lon - " + Double.toString(dLon) + " ) <= .01";

	        Cursor curs = RunQuery(rsql, null);
	        if (curs != null) {
	        	activity.startManagingCursor(curs);
	        	curs.moveToFirst();
				while (!curs.isAfterLast()) {
					String sStopNameId = curs.getString(curs.getColumnIndexOrThrow("stopnameid"));
					StopInfo si = getStopInfo(sStopNameId);
					if (si != null) {
						// distanceBetween writes the distance in metres into res[0].
						Location.distanceBetween(dLat, dLon, si.lat, si.lon, res);
						si.dist = res[0];
						//Query looks within 0.01 lat and lon (~1km); keep only stops up to 1.5km away
						if (si.dist <= ReadResourceFiles.MAXWALKINGDIST)
							asi.add(si);
					}
					curs.moveToNext();
				}            				
			}
	
			//nearest stops first
			Collections.sort(asi, new Comparator<StopInfo>(){ @Override
			public int compare(StopInfo s0, StopInfo s1) {
				// Ascending distance, so the nearest stop comes first.
				return (int)(s0.dist-s1.dist);
			}});
		}
        else
        	asi = null;

        return asi;
	}
	
	ArrayList<String> getStopNames()
	{
		ArrayList<String> aStopNames = new ArrayList<String>();
		// Entries look like "area: stopname", in _id order. The list is empty when the table has
		// no rows.
		String rsql = "SELECT area, stopname FROM stopbus ORDER BY _id";

        Cursor curs = RunQuery(rsql, null);
		if (curs != null)
		{
			curs.moveToFirst();
			while (!curs.isAfterLast()) {
				aStopNames.add(curs.getString(curs.getColumnIndexOrThrow("area")).trim() + ": " +
					curs.getString(curs.getColumnIndexOrThrow("stopname")).trim());
				curs.moveToNext();
			}
			curs.close();
		}

		return aStopNames;
	}
	
	/**
	 * One stop of a train: the station abbreviation and its hhmm time.
	 */
	class StnTime
	{
		String msStation;
		int iTime;
		public StnTime(String st, int t){
			msStation = st;
			iTime = t;
		}
	}
}
