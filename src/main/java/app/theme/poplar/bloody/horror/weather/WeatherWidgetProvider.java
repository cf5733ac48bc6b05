/*
 * Draws a home-screen widget as one bitmap and pushes it to every instance of this provider
 * through RemoteViews. The bitmap holds a background, two font overlays, the current time with the
 * two previous hours and minutes, the current weather or a load status message, and the battery
 * level. The refresh and battery methods go through buildViews or buildLayout, which set time and
 * date formats, may start a weather load, redraw the bitmap and bind click intents. The bitmap,
 * canvas, load state, battery level and last seen location are static and shared by every call, so
 * each render overwrites the previous one in place. A weather load sets the state to LOADDING and
 * redraws, then either resolves a location or requests current conditions and forecast, handing
 * the results to listener objects.
 */
package app.theme.poplar.bloody.horror.weather;

import util.TimeFormatter;
import util.DisplayUtils;
import util.FontUtils;
import util.ClockIntentHelper;
import util.WeatherManager;
import util.WeatherIcons;
import util.ConditionTexts;
import util.WeatherSettings;
import util.CityLookupListener;
import util.CurrentConditionListener;
import util.ForecastListener;
import util.AlarmScheduler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.util.Calendar;
import java.util.Locale;

public class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Reference sizes are converted from dp by DisplayUtils once, at class load, and every size
     * below is derived from them.
     */
    private static final float refScreenWidth = DisplayUtils.dpToPx(1080f);  // Reference screen width
    private static final float refHeight = DisplayUtils.dpToPx(524f);  // Reference height
    private static final float refWidth = DisplayUtils.dpToPx(524f);   // Reference width

    private static Canvas canvas;
    private static Bitmap widgetBitmap;

    /**
     * Screens wider than 1080 px get a 20% taller target, and screens wider than 1920 px also get
     * a 20% wider one. Between the two thresholds aspectRatio is therefore 1/1.2 ≈ 0.833 and the
     * widget is wider than tall. At or below 1080, and above 1920, the ratio is 1.
     */
    private static final float scaledHeight = DisplayUtils.getScreenWidth() > 1080 ? (refHeight * 120 / 100) : refHeight;
    private static final float scaledWidth = DisplayUtils.getScreenWidth() > 1920 ? (refWidth * 120 / 100) : refWidth;
    private static final float aspectRatio = scaledWidth / scaledHeight;  // Compute the aspect ratio (width / height)
    private static final float densityScale = scaledHeight / refScreenWidth;  // Scale relative to the reference screen width
    // Calculate final widget size with adjusted height and width
    private static final int widgetWidth = Math.min((int) (DisplayUtils.getScreenWidth() * densityScale), (int) scaledHeight);
    /**
     * Example with refHeight = 1572 px and refScreenWidth = 3240 px on a 1440-px screen:
     * scaledHeight = 1886.4, densityScale ≈ 0.582, widgetWidth = min(838, 1886) = 838, and
     * widgetHeight = (int)(838 × 0.833) = 698.
     */
    private static final int widgetHeight = (int) (widgetWidth * aspectRatio);  // Maintain height/width ratio
    /**
     * Transparent margin on every side of the bitmap; all draw positions are shifted by it.
     */
    private static final int padding = DisplayUtils.dpToPx(10f);
    /**
     * Location last seen by buildViews, where a change forces a weather reload. It starts empty,
     * so the first non-empty location counts as a change.
     */
    private static String lastLocation = "";
    /**
     * Last level handed to the battery update methods; drawBattery draws nothing when it is 0 or
     * below.
     */
    public static int batteryLevel;
    /**
     * Created on the first layout build and then reused. pendingIntentReady is set even when
     * creation returns null, so a null result is never retried and the clock area gets no click
     * handler.
     */
    private static PendingIntent pendingClockIntent;
    private static boolean pendingIntentReady = false;
    /**
     * Set by applyFormats and read when formatting the previous hours, so they follow the same 12-
     * or 24-hour style as the main hour.
     */
    private static boolean use12HourClock = false;
    private static String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Size of the design grid. Draw positions are given as grid points, such as x = 159 out of
     * unitWidth, and are scaled by the background's real size with integer division: a
     * 1048-px-wide background and unitWidth 524 put x = 159 at 318 px.
     */
    private static final int unitWidth = DisplayUtils.pxToDp(refHeight);
    private static final int unitHeight = DisplayUtils.pxToDp(refWidth);

    /**
     * Compared with the system temperature unit to tell convertTemp whether Celsius is wanted.
     */
    private static String unitCelsius = "C";
    private static String unitFahrenheit = "F";

    /**
     * drawContent reads this to choose the status text, and applyFormats and loadWeather read it
     * to decide whether to start a load.
     */
    private static WeatherLoadState loadState = WeatherLoadState.UNKOWN;

    public enum WeatherLoadState {
        UNKOWN,
        LOADDING,
        SUCESSED,
        FAILED,
        NOPROVIDER
    }

    /**
     * Public wrappers that let callers outside this class reach the private build, push and fetch
     * steps.
     */
    public static RemoteViews createViews(Context ctx) {
        return buildViews(ctx);
    }

    /**
     * Replaces the shared state without redrawing, so the new value shows on the next build;
     * returns the state just set.
     */
    public static WeatherLoadState setLoadState(WeatherLoadState state) {
        loadState = state;
        return loadState;
    }

    public static void pushViews(Context ctx, RemoteViews mViews) {
        updateWidget(ctx, mViews);
    }

    public static void refreshWeather(Context ctx, String location) {
        fetchWeather(ctx, location);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // System update requests are passed to the update service instead of drawing here.
        WidgetUpdateService.requestRefresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed: it starts syncing and schedules the alarm that
        // onDisabled cancels.
        WidgetUpdateService.startSync(context);
        AlarmScheduler.schedule(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed; recycling the shared bitmap makes the next
        // render allocate a fresh one.
        releaseBitmaps();
        AlarmScheduler.cancel(context);
    }

    /**
     * Calls buildLayout directly, so the caller's force flag alone decides whether weather
     * reloads, and the location-change check in buildViews is skipped.
     */
    public static void updateBatteryWidget(Context ctx, boolean force, int level) {
        batteryLevel = level;
        RemoteViews mViews = buildLayout(ctx, force);
        updateWidget(ctx, mViews);
    }

    /**
     * Like refreshWidget, but it records the new level first so that drawBattery sees it.
     */
    public static void updateBattery(Context ctx, int level) {
        batteryLevel = level;
        RemoteViews mViews = buildViews(ctx);
        updateWidget(ctx, mViews);
    }

    public static void refreshWidget(Context ctx) {
        RemoteViews mViews = buildViews(ctx);
        updateWidget(ctx, mViews);
    }

    private static void releaseBitmaps() {
        // The null checks let this run before any render or twice in a row. Nulling the fields
        // makes renderWidget allocate a new bitmap and canvas.
        if (widgetBitmap != null && !widgetBitmap.isRecycled()) {
            widgetBitmap.recycle();
            widgetBitmap = null;
        }
        if (canvas != null) {
            canvas = null;
        }
    }

    private static RemoteViews buildLayout(Context context, boolean force) {
        RemoteViews mViews = new RemoteViews(context.getPackageName(), R.layout.widget_main_2);
        // Runs before rendering so the time formats are set, and any load this starts has already
        // changed loadState before the bitmap is drawn.
        applyFormats(context, force);
        // Create a fixed widget bitmap and set it to the layout
        Bitmap widget = renderWidget(context);
        // The same static bitmap object is passed on every call; it is redrawn in place.
        mViews.setImageViewBitmap(R.id.widget_2, widget);
        if (!pendingIntentReady) {
            pendingClockIntent = ClockIntentHelper.createClockIntent(context);
            pendingIntentReady = true;
        }
        if (pendingClockIntent != null)
            mViews.setOnClickPendingIntent(R.id.widget_clock_2, pendingClockIntent);

        // The weather area opens WeatherActivity; this intent is rebuilt on every layout.
        mViews.setOnClickPendingIntent(R.id.widget_weather_2, createClickIntent(context));

        return mViews;

    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews mViews = null;
        String location = WeatherSettings.getLocation(context.getContentResolver());
        location = WeatherLocationPreference.parseLocation(location);
        // The emptiness test prevents a reload when both values are empty, and the equality test
        // catches a change. Example: lastLocation "" and location "Paris" cause a reload and store
        // "Paris"; the next call with "Paris" draws without reloading.
        if ((!TextUtils.isEmpty(location) || !TextUtils.isEmpty(lastLocation)) && !lastLocation.equals(location)) {
            lastLocation = location;
            mViews = buildLayout(context, true);
        } else {
            mViews = buildLayout(context, false);
        }

        return mViews;
    }

    private static void applyFormats(Context context, Boolean force) {
        // The hour pattern follows the system 12/24-hour setting, and use12HourClock is kept in
        // step for the previous-hour labels.
        if (DateFormat.is24HourFormat(context)) {
            TimeFormatter.getInstance().setTimeFormat("HH", "mm");
            use12HourClock = false;
        } else {
            TimeFormatter.getInstance().setTimeFormat("hh", "mm");
            use12HourClock = true;
        }

        // The CN locale gets a month/day pattern with literal suffix characters and full English
        // weekday names; other locales get abbreviated month and weekday in the default locale.
        if (Locale.getDefault().getCountry().equals("CN")) {
            TimeFormatter.getInstance().setDateFormat("MM\u6708", "dd\u65e5", "yyyy");
            TimeFormatter.getInstance().setWeekdayFormat("EEEE", Locale.ENGLISH);
        } else {
            TimeFormatter.getInstance().setDateFormat("MMM", "dd", "yyyy");
            TimeFormatter.getInstance().setWeekdayFormat("EEE", Locale.getDefault());
        }

        TimeFormatter.getInstance().update(context);

        // A load starts when there is no weather yet and nothing has been tried (UNKOWN), or when
        // the caller forces it. Once the state is LOADDING, FAILED or NOPROVIDER, unforced builds
        // do not retry.
        if ((WeatherManager.getInstance(context).getCurrentWeather() == null && loadState == WeatherLoadState.UNKOWN) || force) {
            loadWeather(context);
        }

    }

    /**
     * The bitmap and its canvas are allocated once and reused. Each call erases to transparent
     * first, so nothing from the previous frame shows through.
     */
    private static Bitmap renderWidget(Context context) {
        // Create the bitmap for the widget
        if (widgetBitmap == null) {
            widgetBitmap = Bitmap.createBitmap(widgetWidth + padding * 2, widgetHeight + padding * 2, Bitmap.Config.ARGB_8888);
        }
        if (canvas == null) {
            canvas = new Canvas(widgetBitmap);
        }

        // Clear the bitmap to make it transparent
        widgetBitmap.eraseColor(Color.TRANSPARENT);

        // Draw the content to the bitmap at full scale
        drawContent(context);

        return widgetBitmap;
    }

    /**
     * Draws in this order: background, overlays, weather or status, time columns, battery. Later
     * layers paint over earlier ones, all on the static canvas that renderWidget prepared.
     */
    private static void drawContent(Context context) {
        String country = Locale.getDefault().getCountry();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Decode the background image and the font overlays
        Bitmap bgImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);
        Bitmap widget2Font = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget2_font);
        Bitmap widget2Font1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget2_font1);

        // Create a matrix for scaling, does not scale the background
        Matrix matrix = new Matrix();
        // Keep background scale unchanged
        float scale = 1f;  // Set scale to 1 (no scaling)
        matrix.postScale(scale, scale);

        // Copy the background image with the unscaled matrix
        Bitmap scaledBackground = Bitmap.createBitmap(bgImage, 0, 0,
                bgImage.getWidth(),
                bgImage.getHeight(), matrix, true);

        // Calculate positions to center the image on the canvas
        int left = (widgetWidth - scaledBackground.getWidth()) / 2 + padding;
        // The background is drawn at its own size, centered and shifted by padding. Example:
        // widgetWidth 838 and an 800-px background give left = 19 + padding. A background wider
        // than the widget gets a smaller or negative offset and is cut off at the bitmap edge.
        int top = (widgetHeight - scaledBackground.getHeight()) / 2 + padding;
        int centerX = widgetWidth / 2 + padding;
        int centerY = widgetHeight / 2 + padding;

        // Draw the background image at the center of the canvas
        canvas.drawBitmap(scaledBackground, left, top, paint);

        //draw font 1
        canvas.drawBitmap(widget2Font, left + (scaledBackground.getWidth() - widget2Font.getWidth()) / 2,
                top + (scaledBackground.getHeight() - widget2Font.getHeight()) / 2, paint);

        // The second overlay sits at grid point (159, 367) plus small dp nudges; drawBattery draws
        // the charge bar at the same point.
        canvas.drawBitmap(widget2Font1, left + scaledBackground.getWidth() * 159 / unitWidth +
                DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 367 / unitHeight + DisplayUtils.dpToPx(5f), paint);


        // Refreshes the formatter so hour and minute are current. If either is empty, the whole
        // time block below is skipped.
        TimeFormatter.getInstance().update(context);
        String hour = TimeFormatter.getInstance().getHour();
        String minute = TimeFormatter.getInstance().getMinute();

        Rect textBound = new Rect();

        // Draw weather data over the resized background
        CurrentWeather currentWeather = WeatherManager.getInstance(context).getCurrentWeather();
        // Without cached weather, the status text for loadState is drawn in place of the icon,
        // condition and temperature.
        if (currentWeather != null) {
            // draw weather icon
            int weatherIcon = WeatherIcons.getIconResId(currentWeather.weather.currentCondition.getCondition(), currentWeather.weather.currentCondition.getWeatherId());
            int weather = ConditionTexts.textResId(currentWeather.weather.currentCondition.getCondition(), currentWeather.weather.currentCondition.getWeatherId());

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), weatherIcon);
            int icon_width = icon.getWidth();
            int icon_height = icon.getHeight();

            // Resize the icon while maintaining its ratio
            Matrix iconMatrix = new Matrix();
            // The icon is shrunk to 60% on both axes, so 200 × 200 px becomes 120 × 120.
            iconMatrix.postScale(0.6f, 0.6f);
            Bitmap scaledIcon = Bitmap.createBitmap(icon, 0, 0, icon_width, icon_height, iconMatrix, true);

            // Draw the resized icon
            canvas.drawBitmap(scaledIcon, left + scaledBackground.getWidth() * 274 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 169 / unitHeight +
                    DisplayUtils.dpToPx(2f), paint);
            String weatherValue = context.getResources().getString(weather);
            // The condition text shares grid x 400 with the temperature but sits lower, at y 242.
            if (!TextUtils.isEmpty(weatherValue)) { paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.weather_font_type_2)));
                // In the CN locale the paint is replaced by a fresh anti-aliased one, so the
                // typeface just set is dropped and the default font draws the text. The lines
                // after it reapply alignment, size and color; the same reset recurs below.
                if (country.equals("CN")) {
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(context.getResources().getDimension(R.dimen.weather_font_size_2));
                paint.setColor(context.getResources().getColor(R.color.weather_font_color_2));
                paint.getTextBounds(weatherValue, 0, weatherValue.length(), textBound);

                // drawText takes the baseline as y. Adding the text's bound height puts the top of
                // the glyphs near the grid point instead of above it.
                canvas.drawText(weatherValue, left + scaledBackground.getWidth() * 400 / unitWidth +
                        DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 242 / unitHeight + textBound.height() +
                        DisplayUtils.dpToPx(2f), paint);
            }

            String systemTempUnit = WeatherSettings.getTempUnit(context.getContentResolver());
            // The temperature is cut to int before conversion, so 21.7 becomes 21. The system unit
            // letter is appended after a degree sign.
            String tempValue = WeatherSettings.convertTemp((int) currentWeather.weather.temperature.getTemp(), systemTempUnit.equals(unitCelsius)) + "°" + systemTempUnit;
            if (!TextUtils.isEmpty(tempValue)) {
                paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.temp_font_type_2)));
                if (country.equals("CN")) {
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(context.getResources().getDimension(R.dimen.temp_font_size_2));
                paint.setColor(context.getResources().getColor(R.color.temp_font_color_2));
                paint.getTextBounds(tempValue, 0, tempValue.length(), textBound);

                canvas.drawText(tempValue, left + scaledBackground.getWidth() * 400 / unitWidth +
                        DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 183 / unitHeight +
                        textBound.height() + DisplayUtils.dpToPx(2f), paint);
            }
        } else {
            String loadingValue = "";
            paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.loading_font_type_2)));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(context.getResources().getDimension(R.dimen.loading_font_size_2));
            paint.setColor(context.getResources().getColor(R.color.loading_font_color_2));

            // SUCESSED, or any other state while no weather is cached, leaves the text empty, so
            // nothing visible is drawn.
            if (loadState == WeatherLoadState.FAILED || loadState == WeatherLoadState.UNKOWN) {
                loadingValue = context.getResources().getString(R.string.weather_no_data_1);
            } else if (loadState == WeatherLoadState.LOADDING) {
                loadingValue = context.getResources().getString(R.string.text_loading);
            } else if (loadState == WeatherLoadState.NOPROVIDER) {
                loadingValue = context.getResources().getString(R.string.weather_no_location);
            }

            paint.getTextBounds(loadingValue, 0, loadingValue.length(), textBound);
            // The status text takes the temperature's position.
            canvas.drawText(loadingValue, left + scaledBackground.getWidth() * 400 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 183 / unitHeight + textBound.height() +
                    DisplayUtils.dpToPx(2f), paint);
        }

        if (!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(minute)) {

            // draw time
            String sp = hour + ":" + minute;

            paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.hour_font_type_2)));
            if (country.equals("CN")) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.hour_font_size_2));
            paint.setColor(context.getResources().getColor(R.color.hour_font_color_2));
            // The hour is centered on grid x 69 at y 204; the hour one back goes above it (148)
            // and the hour two back below it (271).
            paint.getTextBounds(hour, 0, hour.length(), textBound);

            canvas.drawText(hour, left + scaledBackground.getWidth() * 69 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 204 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(3f), paint);

            Calendar cal = Calendar.getInstance();

            // Calendar is lenient by default, so subtracting across midnight rolls back: at 00:15,
            // HOUR_OF_DAY -1 becomes 23 of the previous day, formatted with the hh or HH pattern
            // matching the main hour.
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - 1);
            String lastHour = use12HourClock ? TimeFormatter.format(cal.getTimeInMillis(), "hh", Locale.ENGLISH) :
                    TimeFormatter.format(cal.getTimeInMillis(), "HH", Locale.ENGLISH);

            // Reuses the hour paint with only the color changed, so the side labels keep the
            // hour's typeface, size and centering.
            paint.setColor(context.getResources().getColor(R.color.hour2_font_color_2));
            paint.getTextBounds(lastHour, 0, lastHour.length(), textBound);

            canvas.drawText(lastHour, left + scaledBackground.getWidth() * 69 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 148 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(3f), paint);


            Calendar cal1 = Calendar.getInstance();

            // Two hours back; at 01:xx this rolls back to hour 23 of the previous day.
            cal1.set(Calendar.HOUR_OF_DAY, cal1.get(Calendar.HOUR_OF_DAY) - 2);
            String lastHour1 = use12HourClock ? TimeFormatter.format(cal1.getTimeInMillis(), "hh", Locale.ENGLISH) :
                    TimeFormatter.format(cal1.getTimeInMillis(), "HH", Locale.ENGLISH);

            paint.setColor(context.getResources().getColor(R.color.hour2_font_color_2));
            paint.getTextBounds(lastHour1, 0, lastHour1.length(), textBound);

            canvas.drawText(lastHour1, left + scaledBackground.getWidth() * 69 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 271 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(3f), paint);

            paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.min_font_type_2)));
            if (country.equals("CN")) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(R.dimen.min_font_size_2));
            paint.setColor(context.getResources().getColor(R.color.min_font_color_2));
            paint.getTextBounds(minute, 0, minute.length(), textBound);

            // Minutes form a second column at grid x 161 with the same vertical layout as the
            // hours.
            canvas.drawText(minute, left + scaledBackground.getWidth() * 161 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 204 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(3f), paint);

            Calendar mCal = Calendar.getInstance();

            // The same lenient rollover applies: at 10:00 this gives minute 59 of hour 09.
            mCal.set(Calendar.MINUTE, mCal.get(Calendar.MINUTE) - 1);
            String lastMin = TimeFormatter.format(mCal.getTimeInMillis(), "mm", Locale.ENGLISH);

            paint.setColor(context.getResources().getColor(R.color.hour2_font_color_2));
            paint.getTextBounds(lastMin, 0, lastMin.length(), textBound);

            canvas.drawText(lastMin, left + scaledBackground.getWidth() * 161 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 148 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(3f), paint);


            Calendar mCal1 = Calendar.getInstance();

            // Two minutes back; at 10:01 this rolls back to minute 59.
            mCal1.set(Calendar.MINUTE, mCal1.get(Calendar.MINUTE) - 2);
            String lastMin1 = TimeFormatter.format(mCal1.getTimeInMillis(), "mm", Locale.ENGLISH);

            paint.setColor(context.getResources().getColor(R.color.hour2_font_color_2));
            paint.getTextBounds(lastMin1, 0, lastMin1.length(), textBound);

            canvas.drawText(lastMin1, left + scaledBackground.getWidth() * 161 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 271 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(3f), paint);
        }


        // Battery is drawn last, so it paints over everything else.
        drawBattery(context);
    }

    /**
     * Draws onto the static canvas, so renderWidget must have created it first; in this class it
     * runs only at the end of drawContent. It decodes the background again only to get the same
     * left and top offsets that drawContent used.
     */
    public static void drawBattery(Context context) {
        String country = Locale.getDefault().getCountry();
        // Decode the background image to measure its size
        Bitmap bgImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);

        // Create a matrix for scaling, does not scale the background
        Matrix matrix = new Matrix();
        // Keep background scale unchanged
        float scale = 1f;  // Set scale to 1 (no scaling)
        matrix.postScale(scale, scale);

        // Copy the background image with the unscaled matrix
        Bitmap scaledBackground = Bitmap.createBitmap(bgImage, 0, 0,
                bgImage.getWidth(),
                bgImage.getHeight(), matrix, true);

        Bitmap battery = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_100);
        Bitmap scaledBattery = Bitmap.createBitmap(battery, 0, 0,
                battery.getWidth(),
                battery.getHeight(), matrix, true);

        // Calculate positions to center the image on the canvas
        int left = (widgetWidth - scaledBackground.getWidth()) / 2 + padding;
        int top = (widgetHeight - scaledBackground.getHeight()) / 2 + padding;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect textBound = new Rect();

        // A level of 0 or below draws neither the text nor the bar.
        if (batteryLevel > 0) {
            String batteryValue = batteryLevel + "%";
            paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.battery_font_type_2)));
            if (country.equals("CN")) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(context.getResources().getDimension(R.dimen.battery_font_size_2));
            paint.setColor(context.getResources().getColor(R.color.battery_font_color_2));
            paint.getTextBounds(batteryValue, 0, batteryValue.length(), textBound);

            // The percentage text sits at grid point (30, 368).
            canvas.drawText(batteryValue, left + scaledBackground.getWidth() * 30 / unitWidth +
                    DisplayUtils.dpToPx(1f), top + scaledBackground.getHeight() * 368 / unitHeight +
                    textBound.height() + DisplayUtils.dpToPx(2f), paint);

            // Stretch the battery bar horizontally by the charge level
            Matrix batteryMatrix = new Matrix();
            // Only the width scales with the level: at 45, a 200-px-wide bar image becomes 90 px.
            // It is drawn from its left edge, so the bar grows rightward over the overlay at the
            // same grid point.
            batteryMatrix.postScale(batteryLevel / (float) 100, 1f);
            Bitmap batterySpan = Bitmap.createBitmap(battery, 0, 0,
                    battery.getWidth(),
                    battery.getHeight(), batteryMatrix, true);
            canvas.drawBitmap(batterySpan, left + scaledBackground.getWidth() * 159 / unitWidth +
                    DisplayUtils.dpToPx(1.5f), top + scaledBackground.getHeight() * 367 / unitHeight + DisplayUtils.dpToPx(5.5f), paint);
        }
    }

    public static void loadWeather(final Context ctx) {
        // Skipped while a load is already running. Setting LOADDING before rebuilding shows the
        // loading text at once and stops the nested buildViews from starting a second load.
        if (loadState != WeatherLoadState.LOADDING) {
            loadState = WeatherLoadState.LOADDING;
            RemoteViews mViews = buildViews(ctx);
            updateWidget(ctx, mViews);
            String location = WeatherSettings.getLocation(ctx.getContentResolver());
            location = WeatherLocationPreference.parseLocation(location);
            // With no configured location, it falls back to the device location provider; a null
            // provider ends in NOPROVIDER.
            if (TextUtils.isEmpty(location)) {
                location = WeatherSettings.getLocationProvider(ctx);
                if (location == null) {
                    loadState = WeatherLoadState.NOPROVIDER;
                    mViews = buildViews(ctx);
                    // The NOPROVIDER frame is pushed by refreshWidget, which builds its own views.
                    refreshWidget(ctx);
                } else {
                    WeatherClient weatherClient = WeatherManager.getInstance(ctx).getClient();
                    if (weatherClient != null) {
                        try {
                            // Asks the client for a city near the device; CityLookupListener
                            // receives the result.
                            weatherClient.searchCityByLocation(WeatherClient.createDefaultCriteria(), new CityLookupListener(ctx));
                        } catch (LocationProviderNotFoundException | SecurityException e) {
                            loadState = WeatherLoadState.FAILED;
                            mViews = buildViews(ctx);
                            updateWidget(ctx, mViews);
                        }
                    } else {
                        loadState = WeatherLoadState.FAILED;
                        mViews = buildViews(ctx);
                        updateWidget(ctx, mViews);
                    }
                }

            } else {
                // A configured location goes straight to the weather request.
                fetchWeather(ctx, location);
            }
        }
    }

    /**
     * Updates the shared client config (7 results, 7 forecast days, unit system I), then requests
     * current conditions and forecast for the same location. Results arrive through the two
     * listeners; loadState is not changed here.
     */
    private static void fetchWeather(Context context, String location) {
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(context);
        WeatherClient client = WeatherManager.getInstance(context).getClient();
        WeatherConfig config = WeatherManager.getInstance(context).getConfig();
        config.ApiKey = "YOUR_API_KEY";
        String tempUnit = manager.getString(context.getString(R.string.pref_key_temp_unit), "F");
        config.maxResult = 7;
        config.numDays = 7;
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
        client.updateWeatherConfig(config);

        WeatherRequest request = new WeatherRequest(location);

        client.getCurrentCondition(request, new CurrentConditionListener(context));
        client.getForecastWeather(request, new ForecastListener(context));
    }

    private static void updateWidget(Context context, RemoteViews remoteViews) {
        // Targets the provider's component, so every placed instance gets the same views.
        ComponentName widget = new ComponentName(context, WeatherWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(widget, remoteViews);
    }

    private static PendingIntent createClickIntent(Context context) {
        Intent clickIntent = new Intent(context, WeatherActivity.class);
        // Request code 0 and no flags, so every call describes the same activity intent.
        return PendingIntent.getActivity(context, 0, clickIntent, 0);
    }

}
