package obmetor.record.launcher.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Registry of the activities that registered themselves, to finish them all at once.
 */
public class ActivityStack {
    private static final ArrayList<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Whether a registered, unfinished activity has this class name.
     */
    public static synchronized boolean containsActivity(Context context, String className) {
        for (Activity activity : activities) {
            if (activity.getClass().getName().equals(className) && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
