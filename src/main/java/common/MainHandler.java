package common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.theme.poplar.bloody.horror.weather.MainActivity;

/**
 * Main-thread handler of MainActivity. Message 2 binds the home service again; message 3 retries
 * the bind up to three times, a second apart, while no remote service is connected.
 */
public class MainHandler extends Handler {

    public static final int MSG_BIND = 2;
    public static final int MSG_RETRY_BIND = 3;
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY = 1000;

    private final MainActivity activity;

    public MainHandler(MainActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_BIND:
                activity.bindHomeService();
                break;
            case MSG_RETRY_BIND:
                if (activity.remoteService == null
                        && MainActivity.getRequestCount(activity) < MAX_RETRIES) {
                    MainActivity.nextRequestId(activity);
                    activity.bindHomeService();
                    sendEmptyMessageDelayed(MSG_RETRY_BIND, RETRY_DELAY);
                }
                break;
            default:
                break;
        }
    }
}
