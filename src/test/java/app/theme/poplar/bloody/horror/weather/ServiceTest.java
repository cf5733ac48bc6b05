/*
 * Exercises WidgetUpdateService and the widget it redraws. Each test places a MainWidgetProvider
 * widget with the first layout and runs the service through Host. It then sends sticky broadcasts
 * for battery, time and screen changes and reads the widget's text views, the services started,
 * the scheduled alarms and the app receivers still registered. broadcast() idles the main looper
 * after each send, so the receivers have run before the next assertion.
 */
package app.theme.poplar.bloody.horror.weather;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import common.AnalyticsAgent;
import common.BatteryMonitor;
import common.ReceiverHelper;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppCase {

    /**
     * Action the service is started with for a redraw; minute ticks, screen-on and time-zone
     * changes are all expected to start it with this action.
     */
    private static final String REFRESH = "app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd";

    /**
     * App widget id returned by placeWidget, used to read that widget's views back.
     */
    private int widgetOne;

    private ServiceController<WidgetUpdateService> startService() throws Exception {
        widgetOne = Host.placeWidget(MainWidgetProvider.class, R.layout.widget_main_1);
        return Host.runService();
    }

    private void broadcast(Intent intent) {
        // Sent sticky, so a battery level sent before the service starts is still delivered when
        // it registers its watcher.
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A scale of 100 makes the level a percentage, so 45 shows as "45%".
     */
    private void battery(int level) {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private String widgetOneText(int id) {
        // Running the service first brings the widget's views up to date before the text is read.
        Host.runService();
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetOne).findViewById(id))
                .getText().toString();
    }

    /** The app's own receivers registered now (the watchers and the sync manager). */
    private List<Class<?>> registered() {
        List<Class<?>> receivers = new ArrayList<Class<?>>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // The common. prefix keeps receivers registered by the framework out of the list.
            if (receiver.getClass().getName().startsWith("common.")) {
                receivers.add(receiver.getClass());
            }
        }
        return receivers;
    }

    @Test
    public void fullUpdateRedrawsWithTheLevelReloadsWeatherAndSchedulesTheNextHour() throws Exception {
        // The battery level and the saved city are set before the start, so the first full update
        // already shows 45% and loads the weather.
        battery(45);
        setCity("2643743|London");
        startService();
        assertEquals("45%", widgetOneText(R.id.widget_battery_1));
        assertTrue(settle(loaded(ClockWeatherWidgetProvider.class)));
        assertEquals(WeatherWidgetProvider.WeatherLoadState.SUCESSED, loadState(WeatherWidgetProvider.class));
        WidgetUpdateService.requestRefresh(app);
        // After requestRefresh, the redrawn widget shows the loaded condition and temperature.
        assertEquals("Rain 57°F", widgetOneText(R.id.widget_weather_1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long hourAhead = 0;
        // Only one-shot alarms (interval 0) count, and the last one listed wins. The next full
        // update must fire 3600000 ms from now, within 60000 ms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == 0) {
                hourAhead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            }
        }
        assertEquals(3600000, hourAhead, 60000);
    }

    @Test
    public void batteryTimeAndProviderUpdatesRedrawTheWidgets() throws Exception {
        startService();
        battery(45);
        assertEquals("45%", widgetOneText(R.id.widget_battery_1));
        // The same level is also drawn on the digital widget's static canvas.
        assertTrue(drawnTexts(WeatherWidgetProvider.class, "canvas").contains("45%"));
        battery(80);
        assertEquals("80%", widgetOneText(R.id.widget_battery_1));
        at(2026, 11, 16, 16, 45);
        // A minute tick starts the service with REFRESH, and the redraw shows the new minute, 45.
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(REFRESH, shadowOf(app).peekNextStartedService().getAction());
        assertTrue(widgetOneText(R.id.widget_time_1).endsWith(":45"));
        at(2026, 11, 16, 16, 50);
        // Calling onUpdate directly also redraws, now with minute 50.
        new MainWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { widgetOne });
        assertTrue(widgetOneText(R.id.widget_time_1).endsWith(":50"));
    }

    @Test
    public void screenOffReleasesTheWatchersScreenOnBringsThemBack() throws Exception {
        startService();
        // Screen off unregisters both watchers, and a time change in that state starts no service.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(registered().contains(ReceiverHelper.class));
        assertFalse(registered().contains(BatteryMonitor.class));
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app).peekNextStartedService());
        // Screen on registers both again and at once starts a REFRESH.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(registered().contains(ReceiverHelper.class));
        assertTrue(registered().contains(BatteryMonitor.class));
        assertEquals(REFRESH, shadowOf(app).getNextStartedService().getAction());
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(REFRESH, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void nullIntentOnlyReportsAndStopReleasesEverything() throws Exception {
        ServiceController<WidgetUpdateService> service = startService();
        int events = AnalyticsAgent.events().size();
        // A null intent only logs an event whose last word is service_command and starts no
        // service. replaceAll drops everything up to the last space.
        service.get().onStartCommand(null, 0, 99);
        assertEquals("service_command", AnalyticsAgent.events().get(events).replaceAll(".* ", ""));
        assertNull(shadowOf(app).peekNextStartedService());
        // stopSync stops WidgetUpdateService, and destroy() then leaves none of the app's
        // receivers registered; the list itself is the failure message.
        WidgetUpdateService.stopSync(app);
        assertEquals(WidgetUpdateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(registered().toString(), registered().isEmpty());
    }
}
