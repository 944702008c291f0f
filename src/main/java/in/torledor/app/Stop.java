/*
 * Plain holder for a stop's area, name, landmark and stop id strings.
 */
package in.torledor.app;

class Stop
{
	String area;
	String stop;
	String landmark;
	String msStopId;
	
	public Stop(String a, String s, String l, String sid)
	{
		area = a;
		stop = s;
		landmark = l;
		msStopId = sid;			
	}
}
