/*
 * Receives the weather library's forecast for the clock widget, and through the ForecastListener
 * subclass for the weather widget. On success it stores the forecast in the shared WeatherManager.
 * Errors are only logged, so the widget's load state and any forecast already stored stay as they
 * were.
 */
package util;

import android.content.Context;
import android.util.Log;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

/**
 * The clock widget's forecast: stored for WeatherActivity. An error leaves the widget's state
 * alone.
 */
public class ForecastWeatherListener implements WeatherClient.ForecastWeatherEventListener {

    private final Context context;

    public ForecastWeatherListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        // Replaces any forecast stored earlier, whichever widget asked for it.
        WeatherManager.getInstance(context).setForecast(forecast);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        // getClass gives the subclass's name as the log tag, for example "ForecastListener" when
        // the weather widget's listener fails.
        Log.w(getClass().getSimpleName(), "forecast failed", e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        Log.w(getClass().getSimpleName(), "forecast failed", t);
    }
}
