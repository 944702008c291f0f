package in.torledor.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for part of the host (Robolectric), whose Activity shadow answers Back without the
 * activity's own finish() and finishes a tab's activity alone: here Back calls the activity's
 * finish(), and a tab's activity finishing finishes its tab activity, as on a device.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected void onBackPressed() {
		// Finishes at once; Android's Activity.onBackPressed first pops a fragment back stack.
		activity.finish();
	}

	@Implementation
	@Override
	protected void finish() {
		if (getParent() != null)
			getParent().finishFromChild(activity);
		else
			super.finish();
	}
}
