/*
 * A process-wide broadcast receiver for screen on and screen off. Callers get the one instance
 * through getInstance, set a SyncCallback, then start; stop unregisters it. The started flag makes
 * repeated start or stop calls do nothing, and onReceive sends screen off to onScreenOff and every
 * other action to onScreenOn.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows the screen going on and off for the life of the widget service.
 */
public class SyncManager extends BroadcastReceiver {

    private static SyncManager instance;

    private final Context context;

    private SyncCallback callback;

    private boolean started = false;

    /**
     * Keeps the application context, so the registration does not depend on the caller's lifetime.
     */
    private SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized lazy creation; only the first caller's context is used.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context);
        }
        return instance;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(this, filter);
            started = true;
        }
    }

    public void stop() {
        if (started) {
            context.unregisterReceiver(this);
            started = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive with no callback set are ignored.
        if (callback == null) {
            return;
        }
        // The filter holds only these two actions, so anything that is not screen off is screen
        // on.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            callback.onScreenOff();
        } else {
            callback.onScreenOn();
        }
    }
}
