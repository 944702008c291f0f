package in.torledor.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for part of the host (Robolectric): lets the real TabActivity run in place of
 * Robolectric's own shadow, which keeps a bare TabHost.
 */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowBackActivity {
}
