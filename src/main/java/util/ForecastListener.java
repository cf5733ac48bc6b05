package util;

import android.content.Context;

/**
 * The weather widget's forecast: stored for WeatherActivity, as the clock widget's is. An error
 * leaves the widget's state alone.
 */
public class ForecastListener extends ForecastWeatherListener {

    public ForecastListener(Context context) {
        super(context);
    }
}
