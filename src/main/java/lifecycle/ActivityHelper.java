package lifecycle;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the activities the plug-in screens have created, weakly, so a finished activity is not
 * held in memory.
 */
public class ActivityHelper {
    private static final ActivityHelper instance = new ActivityHelper();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityHelper getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Entries whose activity was collected are dropped on the way.
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null) {
                it.remove();
            } else if (a == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }
}
