/*
 * Keeps one process-wide receiver bound to the Application, so registration outlives any single
 * activity or service. start registers for battery broadcasts and reads the level at once from the
 * sticky intent; each later broadcast recomputes the percentage and calls the callback only when
 * the value differs.
 */
package common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows ACTION_BATTERY_CHANGED between start and stop and keeps the level in percent. A changed
 * level is handed to the callback.
 */
public class BatteryMonitor extends BroadcastReceiver {

    /**
     * Created by the first getInstance call; the Application passed to later calls is not used.
     */
    private static BatteryMonitor instance;

    private final Application application;

    private BatteryCallback callback;

    /**
     * Guards against registering twice or unregistering when not registered, which
     * Context.unregisterReceiver rejects with an exception.
     */
    private boolean started = false;

    private int level = 0;

    private BatteryMonitor(Application application) {
        this.application = application;
    }

    public static synchronized BatteryMonitor getInstance(Application application) {
        if (instance == null) {
            instance = new BatteryMonitor(application);
        }
        return instance;
    }

    public void setCallback(BatteryCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (!started) {
            started = true;
            Intent sticky = application.registerReceiver(this,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The sticky reply seeds the level without calling the callback, so the first reported
            // change is measured against it.
            if (sticky != null) {
                level = readLevel(sticky);
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            application.unregisterReceiver(this);
        }
    }

    public int getLevel() {
        return level;
    }

    private static int readLevel(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Level 45 on scale 50 gives 90; integer division truncates, and a scale of 0 or less
        // gives 0.
        return scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale : 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int newLevel = readLevel(intent);
        // Repeated broadcasts with the same percentage do nothing.
        if (newLevel != level) {
            level = newLevel;
            if (callback != null) {
                callback.onLevelChanged(newLevel);
            }
        }
    }
}
