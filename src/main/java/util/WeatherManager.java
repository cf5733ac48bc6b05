/*
 * Holds, once per process, the weather library's config and client and the last current weather
 * and forecast that the listeners stored. getInstance builds the client the first time, from the
 * application context, with the OpenWeatherMap provider and the okhttp client. Listeners write the
 * weather and forecast through the setters, and TimeFormatter and the widgets read them back.
 * Nothing is persisted, so a new process starts with no weather.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

/**
 * One per process: the weather library's config and client (OpenWeatherMap provider, okhttp
 * client), and the last current weather and forecast that the listeners stored.
 */
public class WeatherManager {

    private static WeatherManager instance;

    /**
     * The same object is passed to the builder and returned by getConfig.
     */
    private final WeatherConfig config = new WeatherConfig();

    /**
     * Null when building the client failed, so callers of getClient must check for null.
     */
    private WeatherClient client;

    /**
     * Null until a listener stores a result; TimeFormatter then shows no weather.
     */
    private CurrentWeather currentWeather;

    private WeatherForecast forecast;

    /**
     * Receives the application context from getInstance.
     */
    private WeatherManager(Context context) {
        try {
            client = new WeatherClient.ClientBuilder().attach(context)
                    .provider(new OpenweathermapProviderType())
                    .httpClient(WeatherDefaultClient.class)
                    .config(config).build();
        } catch (WeatherProviderInstantiationException e) {
            // A failed provider setup leaves the manager usable, but with no client.
            client = null;
        }
    }

    /**
     * Synchronized lazy creation; only the first caller's context is used.
     */
    public static synchronized WeatherManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherManager(context.getApplicationContext());
        }
        return instance;
    }

    public WeatherClient getClient() {
        return client;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public CurrentWeather getCurrentWeather() {
        return currentWeather;
    }

    public void setCurrentWeather(CurrentWeather weather) {
        currentWeather = weather;
    }

    public WeatherForecast getForecast() {
        return forecast;
    }

    /**
     * Replaces the forecast from any earlier request, whichever widget made it.
     */
    public void setForecast(WeatherForecast weatherForecast) {
        forecast = weatherForecast;
    }
}
