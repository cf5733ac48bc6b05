/*
 * Checks what the three widget providers draw. Texts are captured from their static canvases
 * through drawnTexts, and pixels are read from the bitmaps they render under native graphics. The
 * tests also read the first widget's text views and the alarms and services that enabling and
 * disabling start or cancel. Finally they check the hour, month and day strings TimeFormatter
 * gives for the 12/24-hour setting and the locale. The clock is set through at(), and the weather
 * comes from a city saved with setCity.
 */
package app.theme.poplar.bloody.horror.weather;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.StandInServer;
import util.TimeFormatter;
import util.WeatherSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppCase {

    private static final Class<?> CLOCK = ClockWeatherWidgetProvider.class;
    private static final Class<?> DIGITAL = WeatherWidgetProvider.class;

    /**
     * Resets the default locale after each test, since formatsFollowTheClockSettingAndTheCountry
     * switches it to CHINA.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    private List<String> clockTexts() {
        // Redraws every clock widget first, so the texts read from the static widgetCanvas are
        // current.
        ClockWeatherWidgetProvider.refreshAll(app);
        return drawnTexts(CLOCK, "widgetCanvas");
    }

    @Test
    public void clockWidgetShowsEachLoadStateThenTheWeather() throws Exception {
        locationProviders(false);
        // With no city and no provider, the clock shows "No location".
        assertTrue(clockTexts().contains("No location"));

        StandInServer.failWeather = true;
        setCity("2643743|London");
        // The first redraw after saving a city starts the load and shows "Loading…"; with
        // failWeather set, that load ends in "No data".
        assertTrue(clockTexts().contains("Loading…"));
        settle(loaded(CLOCK));
        assertTrue(clockTexts().contains("No data"));

        StandInServer.failWeather = false;
        setCity("2988507|Paris");
        // This redraw starts the Paris load. The redraw after settling shows the date with the
        // condition, the temperature in °F and the PM marker.
        clockTexts();
        settle(loaded(CLOCK));
        List<String> texts = clockTexts();
        assertTrue(texts.toString(), texts.contains("Wed DEC 16/CLEAR"));
        assertTrue(texts.contains("69°F"));
        assertTrue(texts.contains("PM"));
    }

    private Bitmap clockBitmap(int hour, int minute) throws Exception {
        int id = Host.placeWidget(ClockWeatherWidgetProvider.class, R.layout.widget_main_3);
        at(2026, Calendar.DECEMBER, 17, hour, minute);
        // Redraws at once at the set time, so the bitmap read from the widget_3 image view has the
        // hands for that hour and minute.
        ClockWeatherWidgetProvider.refreshWidget(app, false, 0);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_3)).getDrawable()).getBitmap();
    }

    /** The colour 25 px from the dial's pivot (13, 70) in the direction of the given angle. */
    private static int along(Bitmap bitmap, double degrees) {
        // Angles run clockwise from twelve: x grows with the sine and y shrinks with the cosine.
        // For 10° the point is x = 13 + 25·sin 10° ≈ 17.3 → 17 and y = 70 − 25·cos 10° ≈ 45.4 →
        // 45.
        double rad = Math.toRadians(degrees);
        return bitmap.getPixel((int) Math.round(13 + 25 * Math.sin(rad)), (int) Math.round(70 - 25 * Math.cos(rad)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handsPointAtTheTime() throws Exception {
        // At 0:20 the hour hand has moved a third of an hour, 30° / 3 = 10°, and the minute hand
        // 20 × 6° = 120°. 12:20 gives the same 10°, so hours wrap at twelve, and 15:30 gives 3.5 ×
        // 30° = 105° and 180°.
        int hourHand = Color.rgb(0xE8, 0x55, 0x2B);
        int minuteHand = Color.rgb(0xF2, 0xD6, 0x5C);
        Bitmap bitmap = clockBitmap(0, 20);
        assertEquals(hourHand, along(bitmap, 10));
        assertEquals(minuteHand, along(bitmap, 120));
        bitmap = clockBitmap(12, 20);
        assertEquals(hourHand, along(bitmap, 10));
        bitmap = clockBitmap(15, 30);
        assertEquals(hourHand, along(bitmap, 105));
        assertEquals(minuteHand, along(bitmap, 180));
        // A save count of 1 after drawing means every save on the shared canvas was restored.
        assertEquals(1, ((Canvas) ReflectionHelpers.getStaticField(CLOCK, "widgetCanvas")).getSaveCount());
    }

    /** The longest run of the battery bar's green along the bar's middle row. */
    private static int barLength(int level) {
        // Uses the app from Host because the method is static.
        WeatherWidgetProvider.updateBattery(Host.app(), level);
        Bitmap bitmap = ReflectionHelpers.getStaticField(DIGITAL, "widgetBitmap");
        int green = Color.rgb(0x4C, 0xC3, 0x6A);
        int run = 0;
        int best = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Any pixel that is not exactly the bar's green resets the run; row 160 runs through
            // the bar's middle.
            run = bitmap.getPixel(x, 160) == green ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void digitalWidgetBarFollowsTheBatteryLevel() {
        locationProviders(false);
        // The bar grows about 1.1 px per percent: 0 gives no bar, 45 about 50 px (49.5) and 100
        // about 110 px, each within 1 px.
        assertEquals(0, barLength(0));
        assertEquals(50, barLength(45), 1);
        assertEquals(110, barLength(100), 1);
    }

    @Test
    public void digitalWidgetDrawsTimeWeatherAndBatteryText() throws Exception {
        setCity("2643743|London");
        // updateBatteryWidget starts the London load, and the updateBattery call after settling
        // redraws with the loaded weather.
        WeatherWidgetProvider.updateBatteryWidget(app, true, 45);
        settle(loaded(DIGITAL));
        WeatherWidgetProvider.updateBattery(app, 45);
        List<String> texts = drawnTexts(DIGITAL, "canvas");
        // Hour and minute are drawn as separate texts, "03" and "30" in 12-hour form, next to the
        // condition, the temperature and the level.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "03", "30", "Rain", "57°F", "45%")));
        WeatherWidgetProvider.updateBattery(app, 0);
        // A level of 0 draws no percentage text.
        assertFalse(drawnTexts(DIGITAL, "canvas").contains("0%"));
    }

    @Test
    public void widgetOneShowsTimeBatteryAndWeather() throws Exception {
        int id = Host.placeWidget(MainWidgetProvider.class, R.layout.widget_main_1);
        MainWidgetProvider.updateProvider(app);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // Before any weather loads, the weather view shows "No data".
        assertEquals("No data", ((TextView) view.findViewById(R.id.widget_weather_1)).getText().toString());
        setCity("3143244|Oslo");
        WeatherSettings.setTempUnit(app.getContentResolver(), "C");
        // fetchWeather loads Oslo through the clock provider, and updateLevel redraws widget one
        // with the level and that weather, shown in Celsius because the unit was set to C.
        ClockWeatherWidgetProvider.fetchWeather(app);
        settle(loaded(CLOCK));
        MainWidgetProvider.updateLevel(app, 80);
        assertEquals("03:30", ((TextView) view.findViewById(R.id.widget_time_1)).getText().toString());
        assertEquals("80%", ((TextView) view.findViewById(R.id.widget_battery_1)).getText().toString());
        assertEquals("Snow -3°C", ((TextView) view.findViewById(R.id.widget_weather_1)).getText().toString());
    }

    @Test
    public void enablingStartsSyncAndTheMinuteAlarmDisablingCancelsIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Enabling the digital widget starts the service with its own action and schedules an
        // alarm repeating every 60000 ms; disabling cancels it and clears the static widgetBitmap.
        new WeatherWidgetProvider().onEnabled(app);
        assertEquals("app.theme.poplar.bloody.horror.weather.ACTION_WeiKGmtegdJ",
                shadowOf(app).getNextStartedService().getAction());
        assertEquals(60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        new WeatherWidgetProvider().onDisabled(app);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(ReflectionHelpers.getStaticField(DIGITAL, "widgetBitmap"));
        // The clock widget schedules and cancels the same minute alarm.
        new ClockWeatherWidgetProvider().onEnabled(app);
        assertEquals(60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        new ClockWeatherWidgetProvider().onDisabled(app);
        assertNull(alarms.peekNextScheduledAlarm());
        new ClockWeatherWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
        // onUpdate starts two services; the first is skipped so that the second can be checked for
        // the refresh action.
        shadowOf(app).getNextStartedService();
        assertEquals("app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void formatsFollowTheClockSettingAndTheCountry() {
        // With TIME_12_24 at "24" the hour reads 15; at "12" it reads 03.
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "24");
        ClockWeatherWidgetProvider.refreshAll(app);
        assertEquals("15", TimeFormatter.getInstance().getHour());
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "12");
        // Under the CHINA locale the month and day take Chinese forms, while the weekday stays
        // English.
        Locale.setDefault(Locale.CHINA);
        ClockWeatherWidgetProvider.refreshAll(app);
        TimeFormatter time = TimeFormatter.getInstance();
        assertEquals("03", time.getHour());
        assertEquals("12月", time.getMonth());
        assertEquals("16日", time.getDay());
        assertEquals("Wednesday", time.getWeekday());
    }
}
