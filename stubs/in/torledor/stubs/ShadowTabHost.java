package in.torledor.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for part of the host (Robolectric): lets the real TabHost run, so that its tabs start
 * their activities through the LocalActivityManager.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
