/*
 * Draws the first widget's single RemoteViews layout: the clock and date from the shared
 * TimeFormatter, the last battery level handed in, and a line of weather text built from the
 * current weather WeatherManager already holds. Both widget callbacks defer to
 * WidgetUpdateService; the static updateWidget and updateLevel entry points record the level and
 * then call updateProvider, which rebuilds every view and pushes it to all placed instances.
 * Tapping the weather text opens WeatherActivity.
 */
package app.theme.poplar.bloody.horror.weather;

import util.ConditionTexts;
import util.TimeFormatter;
import util.WeatherManager;
import util.WeatherSettings;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * Widget 1: time, date, battery level and the weather in plain text. It draws from the weather
 * the other two widgets load, so a forced update asks for nothing more.
 */
public class MainWidgetProvider extends AppWidgetProvider {

    /**
     * Shared by every redraw; it stays 0, shown as "0%", until updateLevel first runs in this
     * process.
     */
    private static int batteryLevel;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The system's update request is not drawn here; setComponent makes the intent explicit,
        // so it is delivered to WidgetUpdateService.
        Intent intent = new Intent("app.theme.poplar.bloody.horror.weather.ACTION_Tfgbafdnknk");
        intent.setComponent(new ComponentName(context, WidgetUpdateService.class));
        context.startService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        WidgetUpdateService.startSync(context);
    }

    /**
     * Only the level reaches the drawing, through updateLevel.
     */
    public static void updateWidget(Context context, boolean force, int level) {
        updateLevel(context, level);
    }

    public static void updateLevel(Context context, int level) {
        // Stored before redrawing because updateProvider reads the static field, not a parameter.
        batteryLevel = level;
        updateProvider(context);
    }

    public static void updateProvider(Context context) {
        // A fresh RemoteViews is filled on each call, so every field below must be set each time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_1);
        TimeFormatter time = TimeFormatter.getInstance();
        // Refreshes the shared formatter before its getters are read.
        time.update(context);
        views.setTextViewText(R.id.widget_time_1, time.getHour() + ":" + time.getMinute());
        views.setTextViewText(R.id.widget_date_1,
                time.getWeekday() + " " + time.getMonth() + " " + time.getDay());
        views.setTextViewText(R.id.widget_battery_1, batteryLevel + "%");

        CurrentWeather current = WeatherManager.getInstance(context).getCurrentWeather();
        // Null until any weather has been loaded, which gives the no-data text instead.
        if (current == null) {
            views.setTextViewText(R.id.widget_weather_1, context.getString(R.string.weather_no_data_1));
        } else {
            String unit = WeatherSettings.getTempUnit(context.getContentResolver());
            // The float is truncated before conversion, e.g. 21.8 with unit "F" becomes
            // convertTemp(21, false).
            int temp = WeatherSettings.convertTemp((int) current.weather.temperature.getTemp(), unit.equals("C"));
            int text = ConditionTexts.textResId(current.weather.currentCondition.getCondition(),
                    current.weather.currentCondition.getWeatherId());
            views.setTextViewText(R.id.widget_weather_1, context.getString(text) + " " + temp + "°" + unit);
        }
        Intent intent = new Intent(context, WeatherActivity.class);
        // With request code 0 and an equal intent, each redraw gets back the same PendingIntent.
        views.setOnClickPendingIntent(R.id.widget_weather_1, PendingIntent.getActivity(context, 0, intent, 0));

        ComponentName name = new ComponentName(context, MainWidgetProvider.class);
        // Updating by ComponentName gives every placed instance of this provider the same views.
        AppWidgetManager.getInstance(context).updateAppWidget(name, views);
    }
}
