package util;

import app.theme.poplar.bloody.horror.weather.R;

/**
 * Maps an OpenWeatherMap condition id to the icon of its group (see ConditionTexts.group).
 */
public class WeatherIcons {

    private static final int[] ICONS = { R.drawable.weather_storm, R.drawable.weather_rain,
            R.drawable.weather_snow, R.drawable.weather_fog, R.drawable.weather_clear,
            R.drawable.weather_clouds };

    public static int getIconResId(String condition, int weatherId) {
        return ICONS[ConditionTexts.group(weatherId)];
    }
}
