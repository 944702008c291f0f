/*
 * Static wrappers that hold no state; each forwards its tag and message to the matching Log level
 * in a single call.
 */
package in.torledor.app;

import android.util.Log;

/**
 * The app's logging, written through android.util.Log. A null message is logged as "null".
 */
public class CBLog {
	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
