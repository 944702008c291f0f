package in.torledor.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for part of the host (Robolectric), which has no LocalActivityManager of its own: each
 * tab's activity is started once with Robolectric's ActivityController, as a child of the tab
 * activity; switching tabs pauses the activity shown and resumes the one asked for, and the tab
 * activity's pause and resume reach the activity shown.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager realManager;
	private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<>();
	private String currentId;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = controllers.get(id);
		// An id already started keeps its first activity whatever intent is passed; Android's
		// LocalActivityManager destroys and restarts it when the new intent differs.
		if (controller != null && id.equals(currentId))
			return controller.get().getWindow();
		dispatchPause(false);
		if (controller == null) {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			controller = Robolectric.buildActivity(c, intent).create();
			((ShadowActivity) Shadow.extract(controller.get())).setParent(ReflectionHelpers.getField(realManager, "mParent"));
			controllers.put(id, controller.start().postCreate(null));
		}
		currentId = id;
		dispatchResume();
		return controller.get().getWindow();
	}

	@Implementation
	protected void dispatchResume() {
		if (currentId != null && !controllers.get(currentId).get().isResumed())
			controllers.get(currentId).resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (currentId != null && controllers.get(currentId).get().isResumed())
			controllers.get(currentId).pause();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : controllers.get(currentId).get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return controllers.containsKey(id) ? controllers.get(id).get() : null;
	}
}
