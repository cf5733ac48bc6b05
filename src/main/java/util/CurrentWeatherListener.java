/*
 * Receives the current weather for the clock widget. On success it stores the weather in the
 * shared WeatherManager, sets SUCESSED and pushes rebuilt views; on an error it sets FAILED and
 * pushes views. Both widgets' listeners write the same WeatherManager slot, so the most recent
 * success from either widget is what both read.
 */
package util;

import android.content.Context;

import app.theme.poplar.bloody.horror.weather.ClockWeatherWidgetProvider;
import app.theme.poplar.bloody.horror.weather.ClockWeatherWidgetProvider.WidgetLoadState;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * The clock widget's current weather: stored, then the widget shows it; an error fails the load.
 */
public class CurrentWeatherListener implements WeatherClient.WeatherEventListener {

    private final Context context;

    public CurrentWeatherListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        // Written before show runs, so the rebuilt views and TimeFormatter read this weather.
        WeatherManager.getInstance(context).setCurrentWeather(weather);
        show(WidgetLoadState.SUCESSED);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        // A failure leaves the last stored weather in place.
        show(WidgetLoadState.FAILED);
    }

    @Override
    public void onConnectionError(Throwable t) {
        show(WidgetLoadState.FAILED);
    }

    /**
     * The state is updated, then the full set of clock widget views is rebuilt and pushed.
     */
    private void show(WidgetLoadState state) {
        ClockWeatherWidgetProvider.setLoadState(state);
        ClockWeatherWidgetProvider.pushViews(context, ClockWeatherWidgetProvider.createViews(context));
    }
}
