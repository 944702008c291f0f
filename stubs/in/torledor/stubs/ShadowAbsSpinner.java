package in.torledor.stubs;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Stand-in for part of the host (Robolectric): lets the real AbsSpinner run, so that a selection
 * reaches the listener after layout, as on a device, not at once from setSelection.
 */
@Implements(AbsSpinner.class)
public class ShadowAbsSpinner extends ShadowAdapterView {
}
