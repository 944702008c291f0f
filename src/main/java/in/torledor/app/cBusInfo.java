/*
 * Holds a bus number with its frequency and its first and last bus times, which are stored as
 * doubles.
 */
package in.torledor.app;

class cBusInfo {
	String msBusNo;
	int miFrequency;
	double miFirstBusTime;
	double miLastBusTime;

	public cBusInfo(String bn, int freq, double mif, double mil) {
		this.msBusNo = bn;
		this.miFrequency = freq;
		this.miFirstBusTime = mif;
		this.miLastBusTime = mil;
	}

}
