/*
 * Keeps receiver and battery watchers and a sync manager running, and refreshes three widget
 * providers with the last battery level. Static helpers start the service with one of two actions
 * or stop it. onStartCommand dispatches on the action: a full update that also schedules the next,
 * a provider update, or a level-only refresh. Watchers are set up in onCreate and released in
 * onDestroy or through the static helper.
 */
package app.theme.poplar.bloody.horror.weather;

import common.BatteryCallback;
import common.BatteryMonitor;
import common.EventReporter;
import common.LauncherUtil;
import common.ReceiverCallback;
import common.ReceiverHelper;
import common.RemoteBinder;
import common.SyncCallback;
import common.SyncManager;
import common.UpdateScheduler;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class WidgetUpdateService extends Service {

    private RemoteBinder binder;

    private BatteryMonitor monitor;

    private ReceiverHelper receiverHelper;

    private SyncManager syncManager;

    /**
     * Stays 0 until the monitor is first read.
     */
    private int lastLevel = 0;

    public WidgetUpdateService() {
        super();
        // Built once in the constructor, so every onBind returns the same binder.
        binder = new RemoteBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initWatchers();

        syncManager = SyncManager.getInstance(this);
        syncManager.setCallback(new SyncCallback(this));
        syncManager.start();

        LauncherUtil.init(this);
    }

    /**
     * A callback is set only when a helper is fetched, but register and start run on each call;
     * after releaseWatchers nulls the fields, the next call fetches both again.
     */
    private void initWatchers() {
        if (receiverHelper == null) {
            receiverHelper = ReceiverHelper.getInstance(this);
            receiverHelper.setCallback(new ReceiverCallback( this));
        }
        receiverHelper.register();

        if (monitor == null) {
            monitor = BatteryMonitor.getInstance(getApplication());
            monitor.setCallback(new BatteryCallback(this));
        }
        monitor.start();
    }

    private void releaseWatchers() {
        // Null checks make a second release a no-op, and clearing the fields lets initWatchers
        // start fresh.
        if (receiverHelper != null) {
            receiverHelper.unregister();
            receiverHelper = null;
        }

        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
    }

    /**
     * Static wrappers let other classes call the private watcher methods on a given service.
     */
    public static void releaseWatchers(WidgetUpdateService service) {
        service.releaseWatchers();
    }

    public static void initWatchers(WidgetUpdateService service) {
        service.initWatchers();
    }

    public static void startSync(Context context) {
        if (context != null) {
            Intent intent = new Intent("app.theme.poplar.bloody.horror.weather.ACTION_WeiKGmtegdJ");
            // The explicit component sends the action only to this service.
            intent.setComponent(new ComponentName(context, WidgetUpdateService.class));
            context.startService(intent);
        }
    }

    public static void requestRefresh(Context context) {
        if (context != null) {
            Intent intent = new Intent("app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd");
            intent.setComponent(new ComponentName(context, WidgetUpdateService.class));
            context.startService(intent);
        }
    }

    public static void stopSync(Context context) {
        if (context != null) {
            // Stopping the service leads to onDestroy, which releases watchers and stops sync.
            context.stopService(new Intent(context, WidgetUpdateService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // The intent is null when the system restarts this sticky service, so no branch below
        // matches.
        if (intent != null) {
            action = intent.getAction();
        }

        // Once the monitor is released, lastLevel keeps the last reading, starting from 0. Later
        // refreshes reuse that level.
        if (monitor != null) {
            lastLevel = monitor.getLevel();
        }
        if ("app.theme.poplar.bloody.horror.weather.ACTION_WeiKGmtegdJ".equals(action)) {
            MainWidgetProvider.updateWidget(this, true, lastLevel);
            WeatherWidgetProvider.updateBatteryWidget(this, true, lastLevel);
            ClockWeatherWidgetProvider.refreshWidget(this, true, lastLevel);
            UpdateScheduler.schedule(this);
        } else if ("app.theme.poplar.bloody.horror.weather.ACTION_Tfgbafdnknk".equals(action)) {
            MainWidgetProvider.updateProvider(this);
        } else if ("app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd".equals(action)) {

            MainWidgetProvider.updateLevel(this, lastLevel);
            WeatherWidgetProvider.updateBattery(this, lastLevel);
            ClockWeatherWidgetProvider.refreshWidgetWithId(this, lastLevel);

        }

        // Reported for every command, including null or unknown actions.
        EventReporter.getInstance(getApplicationContext()).reportServiceCommand();

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Watchers are released before sync stops; both fields end up null.
        releaseWatchers();
        if (syncManager != null) {
            syncManager.stop();
            syncManager = null;
        }
    }

}
