/*
 * Stand-in for the analytics SDK the app was built against, which can't be had. It is compiled
 * with the main code and only logs each call with android.util.Log (tag "AnalyticsAgent"),
 * keeping the logged events in memory so tests can read them through events().
 */
package common;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsAgent {

    private static final String TAG = "AnalyticsAgent";

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void setAppKey(String appKey) {
        log("app_key " + appKey);
    }

    public static void setPackageName(String packageName) {
        log("package " + packageName);
    }

    public static void init(Context context) {
        log("start");
    }

    public static void onResume(Context context) {
        log("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        log(event);
    }

    /**
     * A copy of the events logged so far, oldest first.
     */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }

    private static void log(String event) {
        Log.d(TAG, event);
        EVENTS.add(event);
    }
}
