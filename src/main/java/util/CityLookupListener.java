/*
 * Handles the weather library's city search for the weather widget. A non-empty result passes the
 * first city's id to WeatherWidgetProvider.refreshWeather. A null or empty list, a weather error
 * or a connection error all go to fail, which sets the provider's state to FAILED and pushes
 * freshly built views.
 */
package util;

import android.content.Context;

import app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider;
import app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider.WeatherLoadState;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * The weather widget's city lookup by location: the first city found loads its weather, none found or an
 * error fails the load.
 */
public class CityLookupListener implements WeatherClient.CityEventListener {

    private final Context context;

    public CityLookupListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        // A null list is treated the same as an empty one.
        if (cities == null || cities.isEmpty()) {
            fail();
        } else {
            // Only the first city is used; any others in the list are ignored.
            WeatherWidgetProvider.refreshWeather(context, cities.get(0).getId());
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
     * The shared failure path for all three error cases, so they look the same on the widget.
     */
    private void fail() {
        WeatherWidgetProvider.setLoadState(WeatherLoadState.FAILED);
        WeatherWidgetProvider.pushViews(context, WeatherWidgetProvider.createViews(context));
    }
}
