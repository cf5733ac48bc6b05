/*
 * Shows the current weather and forecast that WeatherManager holds, and lets the user change the
 * temperature unit and look up a city by name. A unit change is stored in WeatherSettings, asks
 * WidgetUpdateService for a refresh and redraws this screen; a found city is stored as a location
 * string and starts a widget sync. The weather shown is read from WeatherManager whenever
 * showWeather runs, and this screen itself fetches only the city list.
 */
package app.theme.poplar.bloody.horror.weather;

import util.ConditionTexts;
import util.TimeFormatter;
import util.WeatherManager;
import util.WeatherSettings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.ApiKeyRequiredException;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.DayForecast;
import com.survivingwithandroid.weather.lib.model.Weather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

import java.util.List;
import java.util.Locale;

/**
 * Opened from a widget's weather area: shows the stored weather and forecast, sets the city by
 * name and the temperature unit.
 */
public class WeatherActivity extends Activity {

    private EditText cityField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        // Kept as a field because the search button reads its text at click time, not at creation.
        cityField = (EditText) findViewById(R.id.weather_city);
        findViewById(R.id.weather_city_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name of only spaces counts as empty in searchCity.
                searchCity(cityField.getText().toString().trim());
            }
        });
        RadioGroup units = (RadioGroup) findViewById(R.id.weather_unit);
        // Any stored unit other than "C" checks the Fahrenheit button.
        units.check(getTempUnit().equals("C") ? R.id.weather_unit_c : R.id.weather_unit_f);
        units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The chosen button is mapped back to the "C" or "F" string that WeatherSettings
                // and describe compare against.
                WeatherSettings.setTempUnit(getContentResolver(), checkedId == R.id.weather_unit_c ? "C" : "F");
                WidgetUpdateService.requestRefresh(WeatherActivity.this);
                // Redraws here too, because the text on this screen was converted with the old
                // unit.
                showWeather();
            }
        });
        showWeather();
    }

    private String getTempUnit() {
        return WeatherSettings.getTempUnit(getContentResolver());
    }

    /**
     * Builds "condition text, temperature, degree sign, unit"; the unit is read again on each
     * call, so text built after a unit change uses the new one.
     */
    private String describe(Weather weather, float temp) {
        String unit = getTempUnit();
        return getString(ConditionTexts.textResId(weather.currentCondition.getCondition(),
                weather.currentCondition.getWeatherId()))
                + " " + WeatherSettings.convertTemp((int) temp, unit.equals("C")) + "°" + unit;
    }

    private void showWeather() {
        CurrentWeather current = WeatherManager.getInstance(this).getCurrentWeather();
        TextView currentView = (TextView) findViewById(R.id.weather_current);
        // Null before any weather has been loaded.
        if (current == null) {
            currentView.setText(R.string.weather_no_data_1);
        } else {
            currentView.setText(current.weather.location.getCity() + ": "
                    + describe(current.weather, current.weather.temperature.getTemp()));
        }
        // Stays empty when no forecast is held, which clears the forecast text.
        StringBuilder days = new StringBuilder();
        WeatherForecast forecast = WeatherManager.getInstance(this).getForecast();
        if (forecast != null) {
            for (DayForecast day : forecast.getForecast()) {
                // The timestamp is in seconds and is multiplied by 1000 for milliseconds, e.g.
                // 86400 becomes 86400000; each line shows that day's maximum temperature.
                days.append(TimeFormatter.format(day.timestamp * 1000, "dd/MM/yyyy", Locale.getDefault())).append("  ")
                        .append(describe(day.weather, day.forecastTemp.max)).append('\n');
            }
        }
        ((TextView) findViewById(R.id.weather_forecast)).setText(days);
    }

    /**
     * Saves the first city the library finds for the name and reloads the widgets' weather.
     */
    private void searchCity(String name) {
        WeatherClient client = WeatherManager.getInstance(this).getClient();
        // An empty name shows a message and sends no request.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.city_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            client.searchCity(name, new WeatherClient.CityEventListener() {
                @Override
                public void onCityListRetrieved(List<City> cities) {
                    // A null or empty result gets the same not-found message as the error
                    // callbacks.
                    if (cities == null || cities.isEmpty()) {
                        Toast.makeText(WeatherActivity.this, R.string.city_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the first match is kept; any other cities of the same name are dropped.
                    City city = cities.get(0);
                    // Stored as "id|name" so the widgets can load the weather by the id.
                    WeatherSettings.setLocation(getContentResolver(),
                            WeatherLocationPreference.format(city.getId(), city.getName()));
                    // A sync rather than a plain refresh, so the weather for the new city is
                    // loaded.
                    WidgetUpdateService.startSync(WeatherActivity.this);
                    Toast.makeText(WeatherActivity.this, getString(R.string.city_saved, city.getName()),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onWeatherError(WeatherLibException e) {
                    Toast.makeText(WeatherActivity.this, R.string.city_not_found, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onConnectionError(Throwable t) {
                    Toast.makeText(WeatherActivity.this, R.string.city_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (ApiKeyRequiredException e) {
            // Thrown by searchCity itself, before any callback, and shown as not found.
            Toast.makeText(this, R.string.city_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
