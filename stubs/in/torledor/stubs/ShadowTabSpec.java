package in.torledor.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for part of the host (Robolectric): lets the real TabHost.TabSpec run.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
