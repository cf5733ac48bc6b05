/*
 * A process-wide broadcast receiver that, while registered, passes every minute tick, clock set
 * and time zone change to the current ReceiverCallback. Callers get the one instance through
 * getInstance, set a callback, then call register, and call unregister to stop. The registered
 * flag makes repeated register or unregister calls do nothing, so the receiver is never registered
 * twice.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for the minute tick, a time set and a time zone change while registered.
 */
public class ReceiverHelper extends BroadcastReceiver {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ReceiverHelper instance;

    private final Context context;

    private ReceiverCallback callback;

    private boolean registered = false;

    private ReceiverHelper(Context context) {
        // The application context is stored, so registering does not tie the receiver to the
        // activity or service that first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads cannot build two instances; the context given on later
     * calls is ignored.
     */
    public static synchronized ReceiverHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiverHelper(context);
        }
        return instance;
    }

    public void setCallback(ReceiverCallback callback) {
        this.callback = callback;
    }

    public void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setCallback, or after it was given null, are dropped.
        if (callback != null) {
            callback.onTimeChanged();
        }
    }
}
