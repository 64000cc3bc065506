/*
 * Keeps one process-wide list of live activities so the app can finish them all at once. register
 * hooks the application's lifecycle callbacks so each created activity is added and each destroyed
 * one removed, and addActivity also takes direct calls. finishAll finishes every listed activity
 * and empties the list, and containsActivity asks whether one of a given class is still running.
 * Every method takes the class lock because lifecycle callbacks and direct callers share the one
 * static list.
 */
package obmetor.record.launcher.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Registry of the app's living activities (MyApplication registers them all through
 * {@link #register}; SetActivity also adds itself), to finish them all at once.
 */
public class ActivityStack {
    private static final ArrayList<Activity> activities = new ArrayList<>();

    /** Called once from the application's onCreate: a new process holds no activity yet. */
    public static synchronized void register(Application application) {
        activities.clear();
        // Only the created and destroyed callbacks do anything; the other callbacks are left
        // empty.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                addActivity(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                removeActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static synchronized void addActivity(Activity activity) {
        // The check keeps one entry per activity when the lifecycle callback and a direct call
        // both add the same activity.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized void finishAll() {
        // The loop runs over a copy, so removals made while activities finish cannot disturb it.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Later onActivityDestroyed calls then find nothing to remove, and ArrayList.remove does
        // nothing in that case.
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
