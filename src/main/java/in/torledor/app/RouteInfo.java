/*
 * Holds one bus route's number, first and last stops, first and last bus, and an integer
 * frequency, all set once by the constructor.
 */
package in.torledor.app;

class RouteInfo {
	String msBusNo;
	String msFirstStop;
	String msLastStop;
	String msFirstBus;
	String msLastBus;
	int miFrequency;

	public RouteInfo(String busno, String fStop, String lStop, String fb,
			String lb, int freq) {
		this.msBusNo = busno;
		this.msFirstStop = fStop;
		this.msLastStop = lStop;
		this.msFirstBus = fb;
		this.msLastBus = lb;
		this.miFrequency = freq;
	}

}
