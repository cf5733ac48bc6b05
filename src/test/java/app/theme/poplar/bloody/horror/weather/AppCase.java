package app.theme.poplar.bloody.horror.weather;

import android.app.Application;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import common.BatteryMonitor;
import common.EventReporter;
import common.ReceiverHelper;
import common.SyncManager;
import stubs.Host;
import stubs.StandInServer;
import stubs.WallpaperShadow;
import util.TimeFormatter;
import util.WeatherManager;
import util.WeatherSettings;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Shared set-up: the app's process-wide state starts fresh (the sandbox keeps static fields
 * between tests), and the host with its stand-ins is prepared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /**
     * The application from Host.app, fetched again for each test after Host.prepare.
     */
    protected Application app;

    @Before
    public void resetProcess() {
        // Clearing each class's "instance" field makes the next getInstance build it anew with
        // this test's application; for example, WeatherManager then holds no weather.
        for (Class<?> single : new Class<?>[] { WeatherManager.class, BatteryMonitor.class,
                ReceiverHelper.class, SyncManager.class, EventReporter.class, TimeFormatter.class }) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        // lastLocation becomes "" and the bitmap and canvas fields become null; the hasField check
        // skips fields that a provider does not declare.
        for (String field : new String[] { "lastLocation", "widgetBitmap", "canvas", "widgetCanvas" }) {
            for (Class<?> provider : new Class<?>[] { WeatherWidgetProvider.class, ClockWeatherWidgetProvider.class }) {
                if (ReflectionHelpers.hasField(provider, field)) {
                    ReflectionHelpers.setStaticField(provider, field, field.equals("lastLocation") ? "" : null);
                }
            }
        }
        // Loads left running by an earlier test would otherwise leave the state at LOADDING.
        WeatherWidgetProvider.setLoadState(WeatherWidgetProvider.WeatherLoadState.UNKOWN);
        ClockWeatherWidgetProvider.setLoadState(ClockWeatherWidgetProvider.WidgetLoadState.UNKOWN);
        WallpaperShadow.liveWallpaper = null;
        Host.prepare();
        StandInServer.failWeather = false;
        app = Host.app();
        // A fixed 15:30 local time, so the clock texts each test sees are known in advance.
        at(2026, Calendar.DECEMBER, 16, 15, 30);
    }

    /**
     * month is the zero-based Calendar constant, such as Calendar.DECEMBER.
     */
    protected static void at(int year, int month, int day, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.set(year, month, day, hour, minute, 0);
        // Sets Robolectric's clock, which the code under test reads as the current time.
        SystemClock.setCurrentTimeMillis(when.getTimeInMillis());
    }

    protected void setCity(String stored) {
        WeatherSettings.setLocation(app.getContentResolver(), stored);
    }

    /**
     * Turns every provider on or off, so WeatherSettings.getLocationProvider returns a provider or
     * null.
     */
    protected void locationProviders(boolean enabled) {
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, enabled);
        }
    }

    /**
     * Returned as Object because the two providers use different enum types.
     */
    protected static Object loadState(Class<?> provider) {
        return ReflectionHelpers.getStaticField(provider, "loadState");
    }

    protected static boolean settle(Callable<Boolean> done) throws Exception {
        return Host.settle(done);
    }

    /**
     * Done when the state is anything but LOADDING. Comparing as text works for both enum types; a
     * null state reads as "null", which also counts as done.
     */
    protected static Callable<Boolean> loaded(final Class<?> provider) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !"LOADDING".equals(String.valueOf(loadState(provider)));
            }
        };
    }

    /**
     * The texts drawn on a provider's widget canvas since the last call.
     */
    protected static List<String> drawnTexts(Class<?> provider, String canvasField) {
        // Null until the provider has built its canvas, which gives an empty list.
        Canvas canvas = ReflectionHelpers.getStaticField(provider, canvasField);
        List<String> texts = new ArrayList<String>();
        if (canvas != null) {
            ShadowLegacyCanvas shadow = extract(canvas);
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                texts.add(shadow.getDrawnTextEvent(i).text);
            }
            // Clearing the history means the next call returns only texts drawn after this one.
            shadow.resetCanvasHistory();
        }
        return texts;
    }
}
