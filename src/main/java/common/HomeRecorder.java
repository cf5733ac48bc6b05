/*
 * Stores the chosen home package in private SharedPreferences and measures elapsed time since a
 * request started, using elapsedRealtime so clock changes do not affect it.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Persists the chosen home (launcher) package and times the package-info request.
 */
public class HomeRecorder {

    private static final String PREFS_NAME = "home_prefs";
    private static final String KEY_HOME_PKG = "home_pkg";

    /**
     * Shared by every caller; it holds 0 until markRequestStart runs, so getElapsedTime then
     * returns time since boot.
     */
    private static long requestStart;

    public static void saveHomePackage(Context context, String pkg) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background; getHomePackage still sees the new value at once through
        // the same preferences object.
        prefs.edit().putString(KEY_HOME_PKG, pkg).apply();
    }

    public static String getHomePackage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null when no package has been saved.
        return prefs.getString(KEY_HOME_PKG, null);
    }

    public static void markRequestStart() {
        requestStart = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since the last markRequestStart().
     */
    public static long getElapsedTime() {
        return SystemClock.elapsedRealtime() - requestStart;
    }
}
