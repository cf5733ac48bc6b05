/*
 * Keeps MainActivity's remote launcher interface set while the service is bound and null after it
 * disconnects, and makes each write under the activity's lock.
 */
package common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.theme.poplar.bloody.horror.weather.MainActivity;

/**
 * Keeps MainActivity.remoteService in step with the launcher's remote service binding.
 */
public class HomeServiceConnection implements ServiceConnection {

    private final MainActivity activity;

    public HomeServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (activity.lock) {
            // Written under the lock, so code that holds the same lock sees either a complete
            // interface or null.
            activity.remoteService = IRemoteLauncher.Stub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (activity.lock) {
            activity.remoteService = null;
        }
    }
}
