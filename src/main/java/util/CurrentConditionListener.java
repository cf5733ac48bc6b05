/*
 * Receives the current weather for the weather widget. On success the weather is stored in the
 * shared WeatherManager, and then the provider's state is set to SUCESSED and its rebuilt views
 * are pushed. A weather or connection error sets FAILED and pushes views without touching the
 * stored weather.
 */
package util;

import android.content.Context;

import app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider;
import app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider.WeatherLoadState;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * The weather widget's current weather: stored, then the widget shows it; an error fails the load.
 */
public class CurrentConditionListener implements WeatherClient.WeatherEventListener {

    private final Context context;

    public CurrentConditionListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        // Stored before the views are built, so readers of getCurrentWeather, such as
        // TimeFormatter.update, see the new weather.
        WeatherManager.getInstance(context).setCurrentWeather(weather);
        show(WeatherLoadState.SUCESSED);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        // The weather stored earlier, if any, stays in WeatherManager after a failure.
        show(WeatherLoadState.FAILED);
    }

    @Override
    public void onConnectionError(Throwable t) {
        show(WeatherLoadState.FAILED);
    }

    /**
     * Sets the load state, then rebuilds and pushes all of the widget's views.
     */
    private void show(WeatherLoadState state) {
        WeatherWidgetProvider.setLoadState(state);
        WeatherWidgetProvider.pushViews(context, WeatherWidgetProvider.createViews(context));
    }
}
