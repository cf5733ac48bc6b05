/*
 * Handles the weather library's city search for the clock widget, just as CityLookupListener does
 * for the weather widget. A non-empty result passes the first city's id to
 * ClockWeatherWidgetProvider.requestWeather. A null or empty list, a weather error or a connection
 * error all set the clock provider's state to FAILED and push freshly built views.
 */
package util;

import android.content.Context;

import app.theme.poplar.bloody.horror.weather.ClockWeatherWidgetProvider;
import app.theme.poplar.bloody.horror.weather.ClockWeatherWidgetProvider.WidgetLoadState;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * The clock widget's city lookup by location: the first city found loads its weather, none found or an
 * error fails the load.
 */
public class CitySearchListener implements WeatherClient.CityEventListener {

    private final Context context;

    public CitySearchListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        // Null is handled like an empty list, so no city id is read from it.
        if (cities == null || cities.isEmpty()) {
            fail();
        } else {
            // Later cities in the list are never consulted.
            ClockWeatherWidgetProvider.requestWeather(context, cities.get(0).getId());
        }
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        fail();
    }

    @Override
    public void onConnectionError(Throwable t) {
        fail();
    }

    /**
     * All three failure callbacks end here, so the clock widget shows a failure the same way
     * whatever the cause.
     */
    private void fail() {
        ClockWeatherWidgetProvider.setLoadState(WidgetLoadState.FAILED);
        ClockWeatherWidgetProvider.pushViews(context, ClockWeatherWidgetProvider.createViews(context));
    }
}
