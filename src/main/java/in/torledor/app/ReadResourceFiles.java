/*
 * Loads comma-separated text assets line by line and turns them into lists of StopInfo,
 * TrainSchedule and RouteInfo records, then answers stop queries over those lists. Every reader
 * goes through readAsset, which drops blank lines, and each reader then splits lines on commas. A
 * line that fails to parse is logged and skipped instead of aborting the load. readStopBus needs
 * the list from readStopInfo to fill in display names and landmarks. getNear and readBusStops
 * write into the StopInfo objects they are given (dist, mcDirection), so those changes are seen by
 * anyone else holding the same objects.
 */
package in.torledor.app;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReadResourceFiles {
	/**
	 * Character buffer of 153600 chars (1024 × 150) for the BufferedReader.
	 */
	private static final int BUFFERSIZE=1024*150;
	
	ReadResourceFiles() {

	}


	/**
	 * Returns the non-blank lines in file order, untrimmed, or no lines when opening or reading
	 * throws IOException. Returns null when closing throws it; a RuntimeException is rethrown
	 * after closing.
	 */
	public ArrayList<String> readAsset(String sFileName, Activity act) {
		String s;
		BufferedReader reader=null;
		ArrayList<String> alStr = new ArrayList<String>();
		InputStream inputStream;
		try {
			inputStream = act.getAssets().open(sFileName);
			reader = new BufferedReader(new InputStreamReader(inputStream),BUFFERSIZE);
			// Lines made only of whitespace are skipped, so callers never split an empty record,
			// but kept lines still carry their original spacing.
			while (true) {
				s = reader.readLine();
				if (s != null) {
					if (s.trim().length() != 0) {
						alStr.add(s);
					}
				} else {
					break;
				}
			}
		} catch (IOException e) {
			CBLog.e("ChaloBEST: Cannot open file", e.getMessage());
			alStr.clear();
			// The reader stays null when the asset could not be opened, so there is nothing to
			// close.
			if(reader==null) return alStr;
			try {
				reader.close();
			} catch (IOException ex) {
				CBLog.e("ChaloBEST: Cannot close file ", ex.getMessage());
			}
			return alStr;
		} catch (RuntimeException e) {
			if(reader!=null) {
				try {
					reader.close();
				} catch (IOException ex) {
					CBLog.e("ChaloBEST: Cannot close file ", ex.getMessage());
					return null;
				}
			}
			throw e;
		}
		// Normal path: closing happens only after the whole asset has been read into alStr.
		try {
			reader.close();
		} catch (IOException e) {
			CBLog.e("ChaloBEST: Cannot close file ", e.getMessage());
			return null;
		}

		return alStr;
	}
	
	/**
	 * Fields 0 to 3 and 8 are kept as trimmed strings, while fields 4 and 5 are latitude and
	 * longitude and fields 6 and 7 are integers. An empty numeric field becomes -1, so
	 * "a,b,c,d,19.1,72.8,,,x" gives lat 19.1, lon 72.8, stopcode -1, area_id -1. A line with fewer
	 * than nine fields throws inside the try and is skipped.
	 */
	public ArrayList<StopInfo> readStopInfo(Activity act) {
		ArrayList<String> mStopInfo = readAsset("data/stopnames.txt", act);
		ArrayList<StopInfo> malStopInfo = new ArrayList<StopInfo>();
		for (String s : mStopInfo) {
			if(s.trim().length()==0) continue;
			String[] saLine = s.split(",");
			try {
				double lat, lon;
				int stopcode, area_id;
				if (saLine[4].trim().length() > 0)
					lat = Double.parseDouble(saLine[4].trim());
				else
					lat = -1;
				if (saLine[5].trim().length() > 0) 
					lon = Double.parseDouble(saLine[5].trim());
				else
				    lon = -1;
				if (saLine[6].trim().length() > 0) 
					stopcode = Integer.parseInt(saLine[6].trim());
				else
					stopcode = -1;
				if (saLine[7].trim().length() > 0) 
					area_id = Integer.parseInt(saLine[7].trim());
				else
					area_id = -1;
				malStopInfo.add(new StopInfo(saLine[0].trim(),
						saLine[1].trim(), saLine[2].trim(), saLine[3].trim(),
						lat, lon, stopcode, area_id,saLine[8].trim()));
			} catch (Exception e) {
				Log.e("Stop: "+s,e.getMessage());
			}
		}
		return malStopInfo;
	}
	/**
	 * Empties alStopBus and refills it in place, so the returned list is the caller's own. Field 5
	 * holds bus numbers separated by semicolons. Field 0 is matched case-insensitively against
	 * msStopNameId to borrow the display name and landmark.
	 */
	public final ArrayList<StopInfo> readStopBus(Activity act,
			ArrayList<StopInfo>alStopInfo, ArrayList<StopInfo> alStopBus) {
		ArrayList<String> mStopBusInfo = readAsset("data/stopbus.txt", act);
		alStopBus.clear();
		for (String s : mStopBusInfo) {
			String[] sLine = s.split(",");
			try {
				String[] sBuses = sLine[5].split(";");
				Double lat, lon;
				if (sLine[3].trim().length() > 0)
					lat = Double.parseDouble(sLine[3].trim());
				else
					lat = -1.0;
				if (sLine[4].trim().length() > 0)
					lon = Double.parseDouble(sLine[4].trim());
				else
					lon = -1.0;
				String dspname="";
				String lmark="";
				// Linear scan that takes the first match; with no match, dspname and lmark stay
				// empty strings.
				for (StopInfo si : alStopInfo) {
					if (si.msStopNameId.equalsIgnoreCase(sLine[0])) {
						dspname=si.msDisplayName.trim();
						lmark=si.sLandMark;
						break;
					}
				}
				alStopBus.add(new StopInfo(sLine[1].trim(), sLine[2].trim(),lmark,dspname,
						sLine[0].trim(), lat, lon, -1, -1, sBuses)
						);
			} catch (Exception e) {
				Log.e("Chalobest.java: stopbus -", s + ", error: " + e.getMessage());
			}
		}
		return alStopBus;

	}

	/* Find stops near current location */
	static final double MAXWALKINGDIST=1500.0;
	/**
	 * Degrees. The cheap coordinate check skips stops before distanceBetween; 0.015 degree is
	 * about 1.66 km of latitude and 1.58 km of longitude in Mumbai, so no stop within
	 * MAXWALKINGDIST (metres) is skipped.
	 */
	static final double MAXLATLONDIFF=0.015;
	/**
	 * Each stop that passes the coordinate box has its dist overwritten, including stops farther
	 * than MAXWALKINGDIST that are then left out. A stop stored at -1,-1 is skipped unless the
	 * query point lies within 0.015 degree of it.
	 */
	public ArrayList<StopInfo> getNear(Activity act, ArrayList<StopInfo> alStops, double dLat, double dLon) {

		ArrayList<StopInfo> alNearStops = new ArrayList<StopInfo>();
		float[] res = new float[1];

		for (StopInfo si : alStops) {
			if(Math.abs(si.lat - dLat) > MAXLATLONDIFF || Math.abs(si.lon-dLon)>MAXLATLONDIFF) continue;
			Location.distanceBetween(dLat, dLon, si.lat, si.lon, res);
			si.dist = res[0];
			if (si.dist <= MAXWALKINGDIST) {
				alNearStops.add(si);
			}
		}
		Collections.sort(alNearStops, new Comparator<StopInfo>() {
			public int compare(StopInfo s1, StopInfo s2) {
				// The distance difference is truncated to int, so stops less than a metre apart
				// compare equal; 300.4 against 300.9 gives (int)-0.5 = 0. Because Collections.sort
				// is stable, such ties keep their order from alStops.
				return (int) (s1.dist - s2.dist);
			}
		});

		return alNearStops;
	}
	
	/**
	 * Field 3 is a start time "H:M", so "6:15" gives starthr 6 and startmin 15. If parsing fails,
	 * both values stay -1 and the row is still added.
	 */
	public ArrayList<TrainSchedule> readScheduleWR(Activity act) {
		ArrayList<String> mTrainSchedule = readAsset("data/schedulewru.txt", act);
		
		ArrayList<TrainSchedule> malTrainSchedule = new ArrayList<TrainSchedule>();
		for (String s : mTrainSchedule) {
			String[] saLine = s.split(",");
			String tm[]=saLine[3].trim().split(":");
			int starthr=-1;
			int startmin=-1;
			try {
			starthr=Integer.parseInt(tm[0]);
			startmin=Integer.parseInt(tm[1]);
			} catch (Exception e) {
				CBLog.i("Train Schedule Time: (", e.getMessage()+") "+saLine[3]);
			}

			if (s.trim().length() > 0)
				try {
					malTrainSchedule.add(new TrainSchedule(
							saLine[0].trim(), saLine[1].trim(), saLine[2].trim(),
							starthr, startmin,saLine[4].trim()));
				} catch (Exception e) {
					Log.e("Route: ", s);
				}
		}
		return malTrainSchedule;
	}

	/**
	 * For each row that parses, the route number from field 1 is appended to alBuses with all
	 * spaces removed, so "A 21" becomes "A21". An empty frequency field becomes 0.
	 */
	public ArrayList<RouteInfo> readRouteInfo(Activity act,ArrayList<String> alBuses) {
		ArrayList<String> mRouteInfo = readAsset("data/routeinfo.txt", act);
		ArrayList<RouteInfo> malRouteInfo = new ArrayList<RouteInfo>();
		for (String s : mRouteInfo) {
			String[] saLine = s.split(",");

			if (s.trim().length() > 0)
				try {
					int freq;
					String fstop, lstop;
					if(saLine[6].trim().length() > 0)
						freq=Integer.parseInt(saLine[6].trim());
					else
						freq=0;
					if(saLine[2]!=null) 
						fstop=saLine[2].trim();
					else
						fstop="";
					if(saLine[3]!=null)
					    lstop=saLine[3].trim();
					else
						lstop="";
					
					malRouteInfo.add(new RouteInfo(
							saLine[1].trim(),fstop,lstop, saLine[4].trim(),
							saLine[5].trim(), freq));
					// Runs only after the RouteInfo was added, so alBuses and the returned list
					// stay in step.
					alBuses.add(saLine[1].trim().replaceAll(" ", ""));
				} catch (Exception e) {
					Log.e("Route: ", s);
				}
		}
		return malRouteInfo;
	}

	/**
	 * The asset name comes from the bus number, so "A 21" reads data/bus/bra21.txt. Stop ids are
	 * normalised by removing non-alphanumerics and lowercasing, so "Dadar T.T." becomes "dadartt".
	 * Field 0 is the stop's sequence number on the route.
	 */
	public ArrayList<StopInfo> readBusStops(CBApp app, Activity act, String sBusNo,String sStartNameId, String sDestNameId) {
		String bFile = "data/bus/br" + sBusNo.toLowerCase().replaceAll(" ","")+ ".txt";
		ArrayList<String> mStopInfo = readAsset(bFile, act);
		ArrayList<StopInfo> alBusStopInfo = new ArrayList<StopInfo>();
		String startId = sStartNameId.replaceAll("[^a-zA-Z0-9]", "").toLowerCase(); 
		String destId = sDestNameId.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
		CBLog.i("sDestNameId: ", destId);
		int iStartStopNo=0, iDestStopNo=0;
 		for (String sLine : mStopInfo) {
			String[] saLine = sLine.split(",");
			try {
				String sStopNameId=saLine[2].trim().replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
				CBLog.i("sStopNameId: ", sStopNameId);
				// Because of else-if, when the start and destination normalise to the same id,
				// only the start number is recorded.
				if(sStopNameId.equalsIgnoreCase(startId)) {
				    iStartStopNo=Integer.parseInt(saLine[0]);
				} else if (sStopNameId.equalsIgnoreCase(destId)) {
					iDestStopNo=Integer.parseInt(saLine[0]);
				}
				// A stop found through mDBHelper is preferred; otherwise a StopInfo is built from
				// the file's own fields.
				StopInfo oStop=app.mDBHelper.getStopInfo(sStopNameId);
				if(oStop != null) {
					alBusStopInfo.add(oStop);
				} else {
					alBusStopInfo.add(new StopInfo(saLine[1].trim(),
							saLine[2].trim(), saLine[3].trim(), Integer.parseInt(saLine[0].trim()), 
							Double.parseDouble(saLine[4].trim()),
							Double.parseDouble(saLine[5].trim()),0));
				}
			} catch (Exception e) {
				CBLog.e("Bus stop: " + sLine, e.getMessage());
			}
		}
 		CBLog.i("Startstopid: ", startId+ " sno: "+Integer.toString(iStartStopNo));
 		CBLog.i("DestStopid: ", destId+ " sno: "+Integer.toString(iDestStopNo));
 		char cDir='u';
 		// Travelling towards lower sequence numbers reverses the list and marks it 'd'. If neither
 		// stop was found, both numbers stay 0 and the direction is 'u'.
 		if(iStartStopNo>iDestStopNo) {
 			Collections.reverse(alBusStopInfo);
 			cDir='d';
 		}
 		// Every stop in the list is marked, including shared objects returned by mDBHelper.
 		for(StopInfo si : alBusStopInfo) {
 			si.mcDirection=cDir;
 		}
 		return alBusStopInfo;
	}

}
