/*
 * Describes a bus stop: its area, name, landmark, coordinates and bus numbers, plus the search and
 * distance fields used to build display text. Each constructor fills a different subset of fields;
 * the no-argument and name-id-only ones leave mbStopValid false, and the others set it true. A
 * stop can instead carry a raw comma-separated fileLine, which parseFileLine splits into fields;
 * toStopFull calls it when area is still null. CreateDispStr reads msSearchStr, lat, lon, dist and
 * masBuses to fill the three display strings.
 */
package in.torledor.app;

import java.util.ArrayList;

public class StopInfo {
	/**
	 * At this rate, 500 m gives (int)(6 + 0.5) = 6 minutes in CreateDispStr.
	 */
	private static double AVG_WALK_SPEED = 0.012; // minutes of walking per metre
	int id;
	String area;
	String stopname;
	String sStreet;
	String sLandMark;
	String[] masBuses;
	String msDisplayName;
	String msStopNameId;
	double lat, lon;
	String fileLine;
	String msStopFull;
	boolean mbStopValid;

	String msSearchStr; // The string (place name) that was searched for to give this stop. Example: Teenbatti
	String msDispSearchStr; // The information to be displayed, example - Near - Teenbatti, Co-ord. - 21.245, 81.023
	String msDispDist;
	String msDispBusList;

	StringBuilder sbBusList;
	boolean bGPS;
	float dist;
	boolean bSelect;
	
	
	
	String busno; 

	double latu, lond;  // u for up; d for down
	double lonu, latd;

	String msBusList;

	int iConnectStopNo;

	int iStartStopNo, iDestStopNo;
	String sConnectBusNo;
	char mcDirection;
	ArrayList<BusInfo> businfo;

	StopInfo(String ar, String sname, String lmark, String snameid, double lt, double ln,
			int sc, int ac, String dn) {
		area = ar;
		stopname = sname;
		sLandMark = lmark;
		miStopCode = sc;
		miAreaCode = ac;
		msDisplayName = dn;
		msStopNameId = snameid;
		lat = lt;
		lon = ln;
		mbStopValid = true;
		msStopFull = "";
	}

	StopInfo(String ar, String sname, String lmark, int sno, double l, double ln, int startstopno) {
		area = ar;
		stopname = sname;
		sLandMark = lmark;

		lat = l;
		lon = ln;
		iStartStopNo = startstopno;
		mbStopValid = true;
		msStopFull = "";
	}

	StopInfo() {
		bGPS = false;
		bSelect = false;
		busno = "";

		iConnectStopNo = 0;
		msSearchStr = "";
		sLandMark = "";
		mcDirection = 'U';
		businfo = new ArrayList<BusInfo> ();
		// -1 marks an unknown distance, which CreateDispStr turns into an empty distance line.
		dist = -1;
		
		sbBusList = new StringBuilder("");

		mbStopValid = false;
		msStopFull = "";
	}

	StopInfo(String ar, String sname, String lmark, String dn, String snameid, double lt,
			double ln, int sc, int ac, String[] sb) {
		area = ar;
		stopname = sname;
		sLandMark = lmark;
		msDisplayName = dn;
		miStopCode = sc;
		miAreaCode = ac;

		masBuses = sb;
		msStopNameId = snameid;
		lat = lt;
		lon = ln;
		// The array is trimmed in place, so the caller's array changes as well.
		int l = masBuses.length;

		for (int i = 0; i < l; i++) {
			masBuses[i] = masBuses[i].trim();
		}
		mbStopValid = true;
		msStopFull = "";
	}

	/**
	 * masBuses stays null here.
	 */
	StopInfo(String snameid) {  // The use here is when we only have the stop name id
		msStopNameId = snameid;
		stopname = snameid;
		area = "N/A";
		mbStopValid = false;
		msStopFull = "";
		sLandMark = "";
	}

	/**
	 * Reads field 0 as area, 1 as name, 2 as landmark, 3 as the untrimmed name id, 4 and 5 as lat
	 * and lon (blank gives -1) and 9 as buses. A line with fewer than ten fields throws inside the
	 * try, which logs it and keeps the fields already assigned.
	 */
	void parseFileLine() {
		String[] saLine;
		saLine = fileLine.split(",");

		try {
			area = saLine[0].trim();
			stopname = saLine[1].trim();
			lat = saLine[4].trim().length() > 0 ? Double
					.parseDouble(saLine[4].trim()) : -1;
			lon = saLine[5].trim().length() > 0 ? Double.parseDouble(saLine[5]
					.trim()) : -1;
			sLandMark = saLine[2].trim();
			msStopNameId = saLine[3];

			String bnos = saLine[9].trim();
			if (bnos.length() > 0)
				masBuses = bnos.split("\\s*;\\s*");
		} catch (Exception Ex) {
			CBLog.e("Stop: " + fileLine, Ex.getMessage());
		}
	}

	public void CreateDispStr()
	{
		msDispSearchStr = "Near - " + msSearchStr + "\n";
		msDispSearchStr += "Co-ord. - " + lat + ", " + lon + "\n";
		// For example, dist 100 gives "Dist. : 100 m., approx. 1 min. walk", since 1.2 + 0.5
		// truncates to 1.
		if (dist == -1)
			msDispDist = "";
		else if (dist <= 15 )
			msDispDist = "You are at the stop.\n";
		else 
		{
			msDispDist = "Dist. : " + (int)dist + " m., approx. ";
			msDispDist += (int) ((dist*AVG_WALK_SPEED) + 0.5) + " min. walk\n";
		}

		msDispBusList = BusStr();
	}

	/**
	 * Joins with ", ", so {"1", "2"} gives "1, 2" and an empty or null array gives "".
	 */
	public String BusStr()
	{
		String sComma = "";
		String msDispBusStr = "";
		for (String sBusNo: masBuses == null ? new String[0] : masBuses)
		{
			msDispBusStr += sComma + sBusNo;
			sComma = ", ";
		}
		return msDispBusStr;
	}

	public String getDispName()
	{
		// Falls back to stopname when msDisplayName is null or blank.
		return ( ( (msDisplayName == null) || (msDisplayName.trim().length() <= 0) ) ? stopname : msDisplayName);
	}
	
	public String getStopArea()
	{
		return stopname + " (" + area + ")";
	}
	public String getAreaStop()
	{
		return area + ": " + stopname;
	}

	int miStopCode;
	int miAreaCode;
	
	public String toStopFull() {
		// The result is built once and cached, so later changes to the fields are not reflected.
		// For example, area "A", stop "S" and landmark "L" give "A: S/ L", because the trim
		// removes the leading space of " / L".
		if (msStopFull.trim().length() <= 0) {
			// A null area means only fileLine is set, so it must be parsed before the parts are
			// joined.
			if (area == null)
				parseFileLine();

			String temp = "";
			if (sLandMark.trim().length() > 0)
				temp = " / " + sLandMark.trim();
			msStopFull = area.trim() + ": " + stopname.trim() + temp.trim();
		}
		return msStopFull;
	}
}
