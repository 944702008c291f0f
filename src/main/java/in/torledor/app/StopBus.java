/*
 * Pairs a stop id with the bus numbers taken from one semicolon-separated string.
 */
package in.torledor.app;

class StopBus
{
	String msStopId;
	String[] masBuses;
	
	public StopBus(String sid, String b)
	{
		msStopId = sid;
		// For example, "1; 2 ;3" gives {"1","2","3"} once the loop below trims each part.
		masBuses = b.split(";");
		int l = masBuses.length;
		
		for (int i = 0; i < l; i++)
		{
			masBuses[i] = masBuses[i].trim();
		}
	}
}
