package util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.survivingwithandroid.weather.lib.WeatherClient;

/**
 * The weather location and temperature unit, kept in Settings.System, and the unit conversion.
 */
public class WeatherSettings {

    public static final String KEY_LOCATION = "weather_location";

    public static final String KEY_TEMP_UNIT = "weather_temp_unit";

    public static String getLocation(ContentResolver resolver) {
        return Settings.System.getString(resolver, KEY_LOCATION);
    }

    public static void setLocation(ContentResolver resolver, String location) {
        Settings.System.putString(resolver, KEY_LOCATION, location);
    }

    /**
     * "C" or "F"; "F" when none was chosen, the unit the library is asked for.
     */
    public static String getTempUnit(ContentResolver resolver) {
        String unit = Settings.System.getString(resolver, KEY_TEMP_UNIT);
        return unit == null ? "F" : unit;
    }

    public static void setTempUnit(ContentResolver resolver, String unit) {
        Settings.System.putString(resolver, KEY_TEMP_UNIT, unit);
    }

    /**
     * The library reports Fahrenheit: rounded Celsius when celsius is set, else as is.
     */
    public static int convertTemp(int fahrenheit, boolean celsius) {
        return celsius ? Math.round((fahrenheit - 32) * 5 / 9f) : fahrenheit;
    }

    /**
     * The best enabled provider for the library's default criteria, or null when none is.
     */
    public static String getLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getBestProvider(WeatherClient.createDefaultCriteria(), true);
    }
}
