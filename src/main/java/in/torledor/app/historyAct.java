/*
 * Wraps a single int act value that is set once in the constructor.
 */
package in.torledor.app;

class historyAct
{
	int act;

	historyAct(int a)
	{
		act = a;
	}
}
