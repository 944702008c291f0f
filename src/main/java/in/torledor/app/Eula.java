/*
 * Shows a disclaimer that cannot be dismissed by cancelling, unless its own preferences file
 * records that it was accepted. Only the accept button writes that flag, so after a refusal the
 * dialog appears again on the next start.
 */
package in.torledor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The disclaimer. It is shown until the user accepts it; Refuse closes the activity that shows it.
 */
class Eula {
	private static final String PREFS_EULA = "eula";
	private static final String EULA_ACCEPTED = "eula.accepted";
	private final Activity mActivity;

	Eula(Activity activity) {
		mActivity = activity;
	}

	void show() {
		final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_EULA, 0);
		// Returns without showing anything once the disclaimer has been accepted, so callers can
		// call show on every start.
		if (prefs.getBoolean(EULA_ACCEPTED, false))
			return;
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit stores the flag at once, before the next start checks it.
						prefs.edit().putBoolean(EULA_ACCEPTED, true).commit();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).show();
	}
}
