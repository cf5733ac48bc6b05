package app.theme.weather.pref;

/**
 * The stored weather location is "cityId|city name"; the widgets load the weather by the id.
 */
public class WeatherLocationPreference {

    public static String format(String cityId, String name) {
        return cityId + "|" + name;
    }

    /**
     * The city id of a stored location, "" when none is stored.
     */
    public static String parseLocation(String stored) {
        if (stored == null) {
            return "";
        }
        int end = stored.indexOf('|');
        return end < 0 ? stored : stored.substring(0, end);
    }
}
