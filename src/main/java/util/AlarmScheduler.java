/*
 * Keeps a repeating alarm that fires once a minute, on the minute, and starts WidgetUpdateService
 * with its refresh action. schedule and cancel rebuild the same PendingIntent, so cancel removes
 * exactly the alarm that schedule set.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

/**
 * A repeating alarm each minute that sends WidgetUpdateService its refresh action, so the clocks
 * move.
 */
public class AlarmScheduler {

    private static final long MINUTE = 60 * 1000L;

    /**
     * The same action, component and request code 0 give an equal PendingIntent on every call,
     * which is what lets cancel match it and a second schedule replace the first.
     */
    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent("app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd");
        intent.setComponent(new ComponentName(context, WidgetUpdateService.class));
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Rounds up to the next whole minute: at 125,000 ms, 125,000 / 60,000 = 2, plus 1, times
        // 60,000 gives 180,000. At exactly 120,000 the result is also 180,000, never the current
        // instant.
        long nextMinute = (System.currentTimeMillis() / MINUTE + 1) * MINUTE;
        // RTC alarms do not wake a sleeping device; they are delivered when it next wakes.
        manager.setRepeating(AlarmManager.RTC, nextMinute, MINUTE, createIntent(context));
    }

    public static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createIntent(context));
    }
}
