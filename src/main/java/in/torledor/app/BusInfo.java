/*
 * Pairs a bus number with an integer stop number.
 */
package in.torledor.app;

public class BusInfo {

	String sBusNo;
	int iStopNo;
	
	BusInfo(String busno, int stopno)
	{
		sBusNo = busno;
		iStopNo = stopno;
	}
	
}
