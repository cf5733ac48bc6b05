package common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

/**
 * Sets one alarm an hour ahead that sends WidgetUpdateService its full-update action; each full
 * update schedules the next, so the weather is reloaded hourly.
 */
public class UpdateScheduler {

    private static final long HOUR = 60 * 60 * 1000L;

    public static void schedule(Context context) {
        Intent intent = new Intent("app.theme.poplar.bloody.horror.weather.ACTION_WeiKGmtegdJ");
        intent.setComponent(new ComponentName(context, WidgetUpdateService.class));
        PendingIntent pending = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + HOUR, pending);
    }
}
