/*
 * Covers the weather loading behind the widgets. WeatherWidgetProvider loads into the
 * WeatherManager singleton either the city saved through setCity or, when none is saved, the city
 * nearest the device. The tests read the provider's load state, the loaded city, the forecast and
 * the unit conversion. WeatherActivity's city search is driven through its views and checked by
 * its toasts, the stored location and the service it starts.
 */
package app.theme.poplar.bloody.horror.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;
import util.TimeFormatter;
import util.WeatherManager;
import util.WeatherSettings;

import static app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider.WeatherLoadState.FAILED;
import static app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider.WeatherLoadState.LOADDING;
import static app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider.WeatherLoadState.NOPROVIDER;
import static app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider.WeatherLoadState.SUCESSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherTest extends AppCase {

    private static final Class<?> DIGITAL = WeatherWidgetProvider.class;

    private String loadedCity() {
        // City of the singleton's current weather; this throws if no current weather is held.
        return WeatherManager.getInstance(app).getCurrentWeather().weather.location.getCity();
    }

    @Test
    public void savedCityLoadsCurrentWeatherAndForecast() throws Exception {
        // Saved locations take the form id|name.
        setCity("1850147|Tokyo");
        WeatherWidgetProvider.loadWeather(app);
        assertTrue(settle(loaded(DIGITAL)));
        assertEquals(SUCESSED, loadState(DIGITAL));
        assertEquals("Tokyo", loadedCity());
        // 77 is the temperature loaded for Tokyo, compared within 0.01.
        assertEquals(77f, WeatherManager.getInstance(app).getCurrentWeather().weather.temperature.getTemp(), 0.01);
        // The forecast is awaited on its own after the load state reports loaded; it holds three
        // entries.
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return WeatherManager.getInstance(app).getForecast() != null;
            }
        });
        assertEquals(3, WeatherManager.getInstance(app).getForecast().getForecast().size());
    }

    @Test
    public void withoutCityTheNearestCityToTheDeviceLoads() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.0);
        here.setLongitude(11.0);
        here.setTime(SystemClock.elapsedRealtime());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // All providers go off first, then only the network provider comes back, with a last known
        // fix at latitude 59 and longitude 11, for which Oslo loads.
        locationProviders(false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        WeatherWidgetProvider.loadWeather(app);
        assertTrue(settle(loaded(DIGITAL)));
        assertEquals("Oslo", loadedCity());
    }

    @Test
    public void noProviderOrServerErrorEndsTheLoad() throws Exception {
        // With no city and no provider the load ends at once in NOPROVIDER, without waiting.
        locationProviders(false);
        WeatherWidgetProvider.loadWeather(app);
        assertEquals(NOPROVIDER, loadState(DIGITAL));
        StandInServer.failWeather = true;
        setCity("2643743|London");
        // refreshWidget sets LOADDING right away; with failWeather set, the load ends in FAILED
        // and no current weather is kept.
        WeatherWidgetProvider.refreshWidget(app);
        assertEquals(LOADDING, loadState(DIGITAL));
        assertTrue(settle(loaded(DIGITAL)));
        assertEquals(FAILED, loadState(DIGITAL));
        assertNull(WeatherManager.getInstance(app).getCurrentWeather());
    }

    @Test
    public void loadsOnceWhileLoadingAndAgainOnlyWhenTheLocationChanges() throws Exception {
        setCity("2643743|London");
        // The second refresh comes while the London load is running and finds no city and no
        // provider. The state still stays LOADDING and London still loads, so a running load is
        // not replaced.
        WeatherWidgetProvider.refreshWidget(app);
        locationProviders(false);
        setCity(null);
        WeatherWidgetProvider.refreshWidget(app);
        assertEquals(LOADDING, loadState(DIGITAL));
        settle(loaded(DIGITAL));
        assertEquals("London", loadedCity());
        // With the current weather cleared but the location unchanged, a refresh leaves the state
        // at SUCESSED; only the move to Cairo loads again.
        WeatherManager.getInstance(app).setCurrentWeather(null);
        WeatherWidgetProvider.refreshWidget(app);
        assertEquals(SUCESSED, loadState(DIGITAL));
        setCity("360630|Cairo");
        WeatherWidgetProvider.refreshWidget(app);
        settle(loaded(DIGITAL));
        assertEquals("Cairo", loadedCity());
    }

    @Test
    public void fahrenheitConvertsToRoundedCelsius() {
        // (69 − 32) × 5 / 9 ≈ 20.56 rounds to 21, and (26 − 32) × 5 / 9 ≈ −3.33 rounds to −3; with
        // false the value passes through unchanged.
        assertEquals(21, WeatherSettings.convertTemp(69, true));
        assertEquals(-3, WeatherSettings.convertTemp(26, true));
        assertEquals(69, WeatherSettings.convertTemp(69, false));
    }

    private WeatherActivity searchCity(WeatherActivity activity, String name) throws Exception {
        // Every search ends in a toast, so waiting for the toast count to grow marks when the
        // answer came, whatever it says.
        final int toasts = ShadowToast.shownToastCount();
        ((EditText) activity.findViewById(R.id.weather_city)).setText(name);
        activity.findViewById(R.id.weather_city_search).performClick();
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        return activity;
    }

    @Test
    public void weatherActivitySetsTheCityByNameAndTheUnit() throws Exception {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // Before any load, the current-weather view reads "No data".
        assertEquals("No data", ((TextView) activity.findViewById(R.id.weather_current)).getText().toString());
        searchCity(activity, "");
        assertEquals("Enter a city name", ShadowToast.getTextOfLatestToast());
        searchCity(activity, "Atlantis");
        assertEquals("No city found", ShadowToast.getTextOfLatestToast());
        // An unknown city leaves the stored location unset.
        assertNull(WeatherSettings.getLocation(app.getContentResolver()));
        searchCity(activity, "paris");
        // A lowercase query still stores the server's id and capitalised name.
        assertEquals("2988507|Paris", WeatherSettings.getLocation(app.getContentResolver()));
        // Both widgets load Paris; waiting for both keeps a late answer out of the next test.
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return loadState(DIGITAL) == SUCESSED
                        && loadState(ClockWeatherWidgetProvider.class) == ClockWeatherWidgetProvider.WidgetLoadState.SUCESSED;
            }
        });
        assertEquals("Paris", loadedCity());
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return WeatherManager.getInstance(app).getForecast() != null;
            }
        });

        ((RadioGroup) activity.findViewById(R.id.weather_unit)).check(R.id.weather_unit_c);
        String forecast = ((TextView) activity.findViewById(R.id.weather_forecast)).getText().toString();
        assertTrue(forecast.startsWith(TimeFormatter.format(System.currentTimeMillis(), "dd/MM/yyyy",
                Locale.getDefault()) + "  "));
        assertEquals("C", WeatherSettings.getTempUnit(app.getContentResolver()));
        assertEquals("app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd",
                shadowOf(app).getNextStartedService().getAction());
    }
}
