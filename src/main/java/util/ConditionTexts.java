package util;

import app.theme.poplar.bloody.horror.weather.R;

/**
 * Maps an OpenWeatherMap condition id to the string of its group.
 */
public class ConditionTexts {

    private static final int[] TEXTS = { R.string.weather_storm, R.string.weather_rain,
            R.string.weather_snow, R.string.weather_fog, R.string.weather_clear,
            R.string.weather_clouds };

    /**
     * The group of a condition id: 2xx storm, 3xx and 5xx rain, 6xx snow, 7xx fog, 800 clear,
     * other 80x clouds. Ids outside those groups count as clouds.
     */
    static int group(int weatherId) {
        switch (weatherId / 100) {
            case 2:
                return 0;
            case 3:
            case 5:
                return 1;
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                return weatherId == 800 ? 4 : 5;
        }
    }

    public static int textResId(String condition, int weatherId) {
        return TEXTS[group(weatherId)];
    }
}
