/*
 * Data holder filled once by its constructor, which takes the three station-and-time pairs in
 * journey order, first, asked and last, followed by the fast or slow marker.
 */
package in.torledor.app;

/**
 * One train at a station: its first station, the station asked about and its last station, each
 * with the hhmm time there, and whether it runs fast or slow.
 */
class TrainsAtStn {
	String startStn;
	int startTime;
	String myStn;
	int myTime;
	String destStn;
	int destTime;
	String fastOrSlow;

	TrainsAtStn(String sstn, int stime, String mstn, int mtime, String dstn, int dtime, String fors) {
		startStn = sstn;
		startTime = stime;
		myStn = mstn;
		myTime = mtime;
		destStn = dstn;
		destTime = dtime;
		fastOrSlow = fors;
	}
}
