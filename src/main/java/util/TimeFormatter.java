/*
 * A process-wide holder of format patterns and of a snapshot of formatted text for the current
 * instant. Widgets set the patterns, call update(context) to take the snapshot, and then read the
 * getters. Until the first update, every getter except getWeather returns null. The weather text
 * comes from WeatherManager's stored current weather, mapped through ConditionTexts.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.model.CurrentWeather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats "now" with the patterns the widgets set. The hour and minute use Locale.ENGLISH, as the
 * widgets parse them as numbers. The weather is the resource entry name of the current
 * condition's text, or "" when no weather is stored.
 */
public class TimeFormatter {

    /**
     * Lazily created by getInstance; the patterns set by one caller apply to every later caller.
     */
    private static TimeFormatter instance;

    private String hourPattern = "HH";
    private String minutePattern = "mm";
    private String monthPattern = "MMM";
    private String dayPattern = "dd";
    private String weekdayPattern = "EEE";
    /**
     * Fixed to the default locale at the moment the singleton is built, until setWeekdayFormat
     * replaces it.
     */
    private Locale weekdayLocale = Locale.getDefault();

    /**
     * Snapshot fields, written together by update.
     */
    private String hour;
    private String minute;
    private String amPm;
    private String day;
    private String month;
    private String weekday;
    private String weather = "";

    public static synchronized TimeFormatter getInstance() {
        if (instance == null) {
            instance = new TimeFormatter();
        }
        return instance;
    }

    public void setTimeFormat(String hourPattern, String minutePattern) {
        this.hourPattern = hourPattern;
        this.minutePattern = minutePattern;
    }

    /**
     * The year pattern is taken for the callers' sake; no widget draws the year.
     */
    public void setDateFormat(String monthPattern, String dayPattern, String yearPattern) {
        this.monthPattern = monthPattern;
        this.dayPattern = dayPattern;
    }

    public void setWeekdayFormat(String pattern, Locale locale) {
        weekdayPattern = pattern;
        weekdayLocale = locale;
    }

    public void update(Context context) {
        // A single instant is read once, so the hour and minute cannot straddle a minute change
        // between the format calls.
        long now = System.currentTimeMillis();
        // Locale.ENGLISH gives ASCII digits: at 15:30, "HH" gives "15" and "mm" gives "30", while
        // "hh" would give "03".
        hour = format(now, hourPattern, Locale.ENGLISH);
        minute = format(now, minutePattern, Locale.ENGLISH);
        // Always the "a" pattern in the default locale, whatever the hour pattern is; in English
        // at 15:30 this gives "PM".
        amPm = format(now, "a", Locale.getDefault());
        day = format(now, dayPattern, Locale.getDefault());
        month = format(now, monthPattern, Locale.getDefault());
        // The weekday uses its own locale, so it can differ from the language of the day and
        // month.
        weekday = format(now, weekdayPattern, weekdayLocale);
        CurrentWeather current = WeatherManager.getInstance(context).getCurrentWeather();
        // With no weather stored yet, the text is empty, not null.
        if (current == null) {
            weather = "";
        } else {
            // The resource's entry name, not its text: condition id 800 maps to
            // R.string.weather_clear, which gives "weather_clear".
            weather = context.getResources().getResourceEntryName(ConditionTexts.textResId(
                    current.weather.currentCondition.getCondition(),
                    current.weather.currentCondition.getWeatherId()));
        }
    }

    /**
     * A new SimpleDateFormat is made on each call, because instances are not thread-safe; it uses
     * the default time zone.
     */
    public static String format(long millis, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getAmPm() {
        return amPm;
    }

    public String getDay() {
        return day;
    }

    public String getMonth() {
        return month;
    }

    public String getWeekday() {
        return weekday;
    }

    public String getWeather() {
        return weather;
    }
}
