/*
 * Draws a clock-and-weather home-screen widget into one cached bitmap and pushes it to every
 * instance of this provider as RemoteViews. Each refresh sets up time and date formats through
 * TimeFormatter, may start a weather fetch, then paints the dial, rotated hands, date line and
 * weather icon or status text onto a shared canvas. The weather fetch and its listeners update
 * WeatherManager, and the private static loadState field picks the status text drawn when no
 * current weather exists. The bitmap, canvas, clock intent, last location and load state are all
 * static, so every refresh and every widget instance shares them.
 */
package app.theme.poplar.bloody.horror.weather;

import util.DisplayUtils;
import util.FontUtils;
import util.ClockIntentHelper;
import util.WeatherManager;
import util.WeatherIcons;
import util.WeatherSettings;
import util.TimeFormatter;
import util.CitySearchListener;
import util.CurrentWeatherListener;
import util.ForecastWeatherListener;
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

import java.lang.reflect.Field;
import java.util.Locale;

public class ClockWeatherWidgetProvider extends AppWidgetProvider{

    private static Bitmap widgetBitmap ;
    private static Canvas widgetCanvas ;
    private static boolean clockIntentCreated = false ;
    private static PendingIntent clockIntent ;
    /**
     * Design metrics in pixels: the face is laid out for a 1080 dp wide, 524 dp high reference,
     * with a 524 dp square used for the height-to-width ratio.
     */
    private static final float designWidth 			= DisplayUtils.dpToPx(1080.f);
    private static final float designHeight 		= DisplayUtils.dpToPx(524.f);
    private static final float designSquare			= DisplayUtils.dpToPx(524.f);
    /**
     * Screens wider than 1080 px get a 20% taller target; only screens wider than 1920 px also get
     * a 20% larger square.
     */
    private static final float scaledHeight		 	= (DisplayUtils.getScreenWidth() > 1080) ? designHeight * 120.f / 100.f : designHeight;
    private static final float scaledSize			= (DisplayUtils.getScreenWidth() > 1920) ? designSquare * 120.F / 100.0F : designSquare;
    /**
     * Height-to-width factor of the widget: at screen width 1000 both sizes stay unscaled, so the
     * ratio is 1 and the widget is square; at 1500 only scaledHeight grows, giving 1/1.2, about
     * 0.83; above 1920 both grow and it returns to 1.
     */
    private static final float scaleRatio 	        = (scaledSize / scaledHeight);
    private static final float aspectRatio			= (scaledHeight / designWidth);  //拉伸的比例

    /**
     * Width is the screen width scaled by scaledHeight/designWidth, capped at scaledHeight, so it
     * never exceeds the target height.
     */
    private static final int widgetWidth			= Math.min((int)(DisplayUtils.getScreenWidth() * aspectRatio), (int)scaledHeight);
    private static final int widgetHeight			= (int)(widgetWidth * scaleRatio);
    /**
     * Transparent margin added on every side of the bitmap; the face is centred inside it.
     */
    private static final int widgetPadding			= DisplayUtils.dpToPx(10.f);
    /**
     * Location used by the last build; buildViews compares against it to decide whether a new
     * weather fetch is needed.
     */
    private static String lastLocation				= "";
    /**
     * Widget id from the most recent targeted refresh, kept in this public field; pushRemoteViews
     * still addresses the provider's component.
     */
    public static int refreshRequestId ;
    public static RemoteViews createViews(Context context) {
        return ClockWeatherWidgetProvider.buildViews(context);
    }
    public static void pushViews(Context c, RemoteViews v){
        ClockWeatherWidgetProvider.pushRemoteViews(c, v);
    }

    public static void requestWeather(Context context,String city){
        fetchWeatherByCity(context,city);
    }
    /**
     * Leaves the actual redraw to WidgetUpdateService rather than rendering here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        WidgetUpdateService.requestRefresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

    }

    /**
     * Runs when the first instance is placed: starts syncing and schedules the periodic alarm that
     * keeps the clock current.
     */
    @Override
    public void onEnabled(Context context) {
        WidgetUpdateService.startSync(context);
        AlarmScheduler.schedule(context);

    }
    /**
     * Runs when the last instance is removed: frees the shared bitmap and stops the alarm, so a
     * later onEnabled starts from scratch.
     */
    @Override
    public void onDisabled(Context context) {

        releaseBitmaps();
        AlarmScheduler.cancel(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

    }
    /***
     * 刷新指定ID的WIDGET
     *
     * @param context 上下文
     * @param forceLoadWeather 是否强制加载天气
     * @param appWidgetId 刷新的WidgetId
     */
    public static void refreshWidget(Context context, boolean forceLoadWeather, int appWidgetId) {
        // Records the requested id before building; forceLoadWeather is handed to applyFormats,
        // which then starts a fetch even if weather is cached.
        refreshRequestId = appWidgetId ;
        final RemoteViews remoteViews = buildWidgetViews(context, forceLoadWeather);
        pushRemoteViews(context, remoteViews);
    }

    /**
     * 扩展widget.refreshAll()参数支持指定WidgetID刷新
     *
     * @param context
     * @param appWidgetId
     */
    public static void refreshWidgetWithId(Context context, int appWidgetId) {
        // Unlike refreshWidget, this goes through buildViews, so a fetch is forced only when the
        // configured location changed.
        refreshRequestId = appWidgetId ;
        final RemoteViews remoteViews = buildViews(context);
        pushRemoteViews(context, remoteViews);
    }

    public static void refreshAll(Context context) {
        final RemoteViews remoteViews = buildViews(context);
        pushRemoteViews(context, remoteViews);
    }

    // 释放Bitmap
    private static void releaseBitmaps() {

        // Recycles only a live bitmap; after this both fields are null, so renderBitmap allocates
        // a fresh bitmap and canvas on the next draw.
        if (widgetBitmap != null && !widgetBitmap.isRecycled()) {
            widgetBitmap.recycle();
            widgetBitmap = null;
        }
        if (widgetCanvas != null) {
            widgetCanvas = null;
        }
    }

    private static RemoteViews buildWidgetViews(Context context, boolean bForceLoadWeather) {
        // The order matters: applyFormats must run first so TimeFormatter and loadState are
        // current when renderBitmap paints the face.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main_3);
        applyFormats(context,bForceLoadWeather);
        remoteViews.setImageViewBitmap(R.id.widget_3, renderBitmap(context));
        // The clock intent is built once and cached; the flag is set even when the helper returns
        // null, so a null result is not retried and the clock area then gets no click handler.
        if (!clockIntentCreated) {
            clockIntent = ClockIntentHelper.createClockIntent(context);
            clockIntentCreated = true;
        }

        if (clockIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.widget_clock_3, clockIntent);
        }
        remoteViews.setOnClickPendingIntent(R.id.widget_weather_3, createClickIntent(context));
        return remoteViews;
    }

    private static RemoteViews buildViews(Context context){
        // Compares the configured location with lastLocation: both empty, or equal, means a normal
        // redraw; any other case remembers the new value and forces a weather fetch, e.g.
        // lastLocation "" and a newly chosen city.
        String location = WeatherLocationPreference.parseLocation(WeatherSettings.getLocation(context.getContentResolver()));

        RemoteViews remoteViews;
        if ((TextUtils.isEmpty(location) && TextUtils.isEmpty(lastLocation))
                || lastLocation.equals(location)) {
            remoteViews = buildWidgetViews(context,false);
        } else {
            lastLocation = location;
            remoteViews = buildWidgetViews(context,true);
        }
        return remoteViews;
    }

    /**
     * Switches TimeFormatter between "HH" and "hh" hours by the system 24-hour setting and records
     * the choice in is12HourFormat, which drawFace later uses to decide whether to draw AM/PM.
     */
    private static void applyFormats(Context context,Boolean bForceLoadWeather) {
        if(DateFormat.is24HourFormat(context)) {
            TimeFormatter.getInstance().setTimeFormat("HH", "mm");
            is12HourFormat= false;
        }else {
            TimeFormatter.getInstance().setTimeFormat("hh", "mm");
            is12HourFormat= true;
        }

        // Chinese-locale devices get month, day and year patterns with Chinese suffixes and full
        // English weekday names; all others get abbreviated month and weekday names in the default
        // locale.
        if(Locale.getDefault().getCountry().equals("CN"))
        {
            TimeFormatter.getInstance().setDateFormat("MM月", "dd日", "yyyy年");
            TimeFormatter.getInstance().setWeekdayFormat("EEEE",Locale.ENGLISH);

        }
        else
        {
            TimeFormatter.getInstance().setDateFormat("MMM", "dd", "yyyy");
            TimeFormatter.getInstance().setWeekdayFormat("EEE", Locale.getDefault());
        }

        // Refreshes the formatter's cached strings, so the drawing code reads the current time.
        TimeFormatter.getInstance().update(context);
        //首次将尝试加载
        if((WeatherManager.getInstance(context).getCurrentWeather() == null && loadState == WidgetLoadState.UNKOWN)
                || bForceLoadWeather)
        {
            // Fetches weather only on the very first draw, when nothing is cached and loadState is
            // still UNKOWN, or when a caller forces it; other states do not start a new request
            // here.
            fetchWeather(context);
        }

    }

    // 设置LaunchIntet
    private static PendingIntent createClickIntent(Context context) {
        // Tapping the weather area opens WeatherActivity; request code 0 and no flags mean every
        // call maps to the same PendingIntent.
        Intent intent = new Intent(context, WeatherActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private static boolean is12HourFormat = false;
    private static String[] weekdayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * dp counterparts of designHeight and designSquare; every face coordinate below is written as
     * N/designWidthUnits of the background width, or N/designHeightUnits of its height.
     */
    private static final int designWidthUnits = DisplayUtils.pxToDp(designHeight);
    private static final int designHeightUnits = DisplayUtils.pxToDp(designSquare);
    private static String celsiusUnit = "C" ;
    private static String fahrenheitUnit = "F" ;
    private static Bitmap renderBitmap(Context context)
    {

        // The bitmap and canvas are created lazily once and reused on every refresh; the canvas
        // always draws into the bitmap it was built with.
        if(widgetBitmap == null)
            widgetBitmap = Bitmap.createBitmap(widgetWidth + widgetPadding * 2, widgetHeight + widgetPadding * 2, Bitmap.Config.ARGB_8888);
        if(widgetCanvas == null)
            widgetCanvas = new Canvas(widgetBitmap);
        // Clearing to transparent is needed because the bitmap is reused; without it old hand
        // positions and text would stay visible under the new frame.
        widgetBitmap.eraseColor(Color.TRANSPARENT);
        drawFace(context);
        return  widgetBitmap ;
    }

    private static void drawFace(Context context){

        String country = Locale.getDefault().getCountry();

        // Paint order fixes the layering: background, dial numerals, hour then minute hand, centre
        // point over the hands, then AM/PM, the date line, and the weather icon with temperature
        // or a status message.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap	bgBitmap = null, dialFont = null, minuteHand = null ,hourHand = null,centerPoint = null;
        bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_3);//取背景图片
        dialFont = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget3_font);//取表盘文字图片
        hourHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget3_hour);//取时针图片
        minuteHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget3_min);//取分针图片
        centerPoint = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget3_center);//取中心点图片
        Matrix m = new Matrix();
        m.postScale(1, 1);		//长和宽放大缩小的比例
        // Makes a copy of the background with an identity matrix; its size becomes the reference
        // for all face positions.
        bgBitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(), m, true);
        int imgWidth = bgBitmap.getWidth();
        int imgHeight = bgBitmap.getHeight();
        // Centres the background inside the widget area and shifts it by the padding, giving the
        // dial's top-left corner.
        int dialX = widgetPadding + (widgetWidth - bgBitmap.getWidth())/ 2;
        int dialY = widgetPadding + (widgetHeight - bgBitmap.getHeight())/ 2;
        // Hand pivot: 132 units across and 232 units down the background, scaled by its real size
        // and offset by the dial origin.
        int pointX = ((imgWidth * 132)/designWidthUnits + dialX)+ DisplayUtils.dpToPx(0.0f);
        int pointY = ((imgHeight*232)/designHeightUnits + dialY)+ DisplayUtils.dpToPx(0.0f);

        // Each hand bitmap is placed with its bottom end near the pivot, nudged down 2 dp and, for
        // the hour hand, 0.5 dp left, so rotating around the pivot swings the tip around the dial.
        int posHourX = pointX  - (hourHand.getWidth()/2)-DisplayUtils.dpToPx(0.5f);//时针的图片在时钟上的横坐标位置
        int posHourY = pointY  - hourHand.getHeight() + DisplayUtils.dpToPx(2.f);//时针的图片在时钟上的纵坐标位置

        int posMinX = pointX - (minuteHand.getWidth()/2);//分针的图片在时钟上的横坐标位置
        int posMinY = pointY - minuteHand.getHeight() + DisplayUtils.dpToPx(2.f);//分针的图片在时钟上的纵坐标位置
        widgetCanvas.drawBitmap(bgBitmap, dialX, dialY, paint);//先把背景画在上边
        widgetCanvas.drawBitmap(dialFont,dialX+(imgWidth-dialFont.getWidth())/2, dialY+(imgHeight-dialFont.getHeight())/2, paint);//画表盘文字


        String pm = TimeFormatter.getInstance().getAmPm();
        String hour = TimeFormatter.getInstance().getHour();
        String minute = TimeFormatter.getInstance().getMinute();
        String day = TimeFormatter.getInstance().getDay();
        String month = TimeFormatter.getInstance().getMonth();
        String weekday = TimeFormatter.getInstance().getWeekday();
        String weather = TimeFormatter.getInstance().getWeather();
        Rect rect = new Rect();
        // Hands are drawn only when both hour and minute strings exist; the strings must parse as
        // integers.
        if(!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(minute)){
            // Angles in degrees clockwise from 12 o'clock: at 15:30 the minute hand gets 360*30/60
            // = 180, and the hour hand 360*3/12 + 30*30/60 = 90 + 15 = 105, the extra term moving
            // it half a degree per minute.
            int angleMin = 360 * Integer.parseInt(minute)/60;
            int angleHour = 0 ;
            // Hours above 12 come from the 24-hour format and are folded to 1..11; hour 12 gives
            // 360, the same position as 0.
            if(Integer.parseInt(hour) > 12)
                angleHour = 360 * (Integer.parseInt(hour)-12) /12 + Integer.parseInt(minute)*30/60;
            else
                angleHour = 360 * Integer.parseInt(hour) /12 + Integer.parseInt(minute)*30/60;
            drawRotated(widgetCanvas ,hourHand,posHourX,posHourY,pointX,pointY,paint,angleHour);
            drawRotated(widgetCanvas ,minuteHand,posMinX,posMinY,pointX,pointY,paint,angleMin);

        }
        widgetCanvas.drawBitmap(centerPoint,pointX - centerPoint.getWidth()/2,pointY - centerPoint.getHeight()/2, paint);//画中心点
        // AM/PM is drawn only in 12-hour mode, upper-cased, with its top placed 120 units down by
        // adding the measured text height to the baseline.
        if(is12HourFormat && !TextUtils.isEmpty(pm)) {
            pm = pm.toUpperCase();
            paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.pm_font_type_3)));
            // For the CN country a new Paint replaces the one just given the custom typeface, so
            // the default typeface is used there.
            if(country.equals("CN"))
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(context.getResources().getDimension(R.dimen.pm_font_size_3));
            paint.setColor(context.getResources().getColor(R.color.pm_font_color_3));

            paint.getTextBounds(pm, 0, pm.length(), rect);
            int xPos = ((imgWidth * 429) / designWidthUnits + dialX) + DisplayUtils.dpToPx(1.f);
            int yPos = ((imgHeight * 120) / designHeightUnits + dialY) + rect.height() + DisplayUtils.dpToPx(5.f);
            widgetCanvas.drawText(pm, xPos, yPos, paint);
        }

               //画日期 月 天气 每一项都先做非空判断
                   if(!TextUtils.isEmpty(weekday)
                        && !TextUtils.isEmpty(month)
                        && !TextUtils.isEmpty(day)
                        && !TextUtils.isEmpty(weather)){

                   // Uses the weather string as the name of a string resource and replaces it with
                   // the localized text; if no such resource field exists the exceptions are only
                   // printed and the raw string is drawn.
                   try {
                       Field field;
                       field = R.string.class.getField(weather);
                       int weatherResId  = (Integer) field.get(null);
                       weather = context.getResources().getString(weatherResId);

                   } catch (IllegalAccessException e) {
                       e.printStackTrace();
                   } catch (IllegalArgumentException e) {
                       e.printStackTrace();
                   } catch (NoSuchFieldException e) {
                       e.printStackTrace();
                   }
                           // Chinese layout joins day, month, weekday and weather with no spaces;
                           // the other layout is "weekday MONTH day/WEATHER" with the custom font.
                           if(country.equals("CN")) {
                               String sDate = day + month +  weekday + "/" + weather ;
                               paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                               paint.setTextAlign(Paint.Align.LEFT);
                               paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size_3));
                               paint.setColor(context.getResources().getColor(R.color.date_font_color_3));

                               paint.getTextBounds(sDate, 0, sDate.length(), rect);
                               // The date line starts 26 units from the left and its top sits 361
                               // units down, with the measured text height added to reach the
                               // baseline.
                               int xPos = ((imgWidth * 26) / designWidthUnits + dialX) + DisplayUtils.dpToPx(1.f);
                               int yPos = ((imgHeight * 361) / designHeightUnits + dialY) + rect.height() + DisplayUtils.dpToPx(2.f);
                               widgetCanvas.drawText(sDate, xPos, yPos, paint);

                           }
                       else{
                               String sDate = weekday + " " + month.toUpperCase() + " " + day + "/" + weather.toUpperCase();
                               paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.date_font_type_3)));
                               paint.setTextAlign(Paint.Align.LEFT);
                               paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size_3));
                               paint.setColor(context.getResources().getColor(R.color.date_font_color_3));
                               paint.getTextBounds(sDate, 0, sDate.length(), rect);
                               int xPos = ((imgWidth * 26) / designWidthUnits + dialX) + DisplayUtils.dpToPx(1.f);
                               int yPos = ((imgHeight * 361) / designHeightUnits + dialY) + rect.height() + DisplayUtils.dpToPx(2.f);
                               widgetCanvas.drawText(sDate, xPos, yPos, paint);

                           }
                   }

        // A cached current weather chooses between the icon-and-temperature block and the status
        // message.
        CurrentWeather w = WeatherManager.getInstance(context).getCurrentWeather();
        if(w != null){
            int resIcon = WeatherIcons.getIconResId(w.weather.currentCondition.getCondition(),
                    w.weather.currentCondition.getWeatherId());
            Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), resIcon);
            int iconWidth = iconBitmap.getWidth();
            int iconHeight = iconBitmap.getHeight();
            Matrix iconMatrix = new Matrix();
            // Shrinks the condition icon to 60% in both directions before placing its top-left
            // corner 267 units across and 137 down.
            iconMatrix.postScale(0.6f, 0.6f);		//图标长和宽放大缩小的比例

            Bitmap iconSceneNewBitmap = Bitmap.createBitmap(iconBitmap, 0, 0, iconWidth, iconHeight, iconMatrix, true);//得到新的图片
            int xPos = ((imgWidth * 267) / designWidthUnits + dialX) + DisplayUtils.dpToPx(1.f);
            int yPos = ((imgHeight * 137) / designHeightUnits + dialY) + DisplayUtils.dpToPx(5.f);
            widgetCanvas.drawBitmap(iconSceneNewBitmap,xPos,yPos,paint);

            String unit = WeatherSettings.getTempUnit(context.getContentResolver());
            int iTemp = (int)w.weather.temperature.getTemp();


            // The temperature is truncated to an int and passed with a flag that is true only when
            // the unit setting is "C"; the converted value is followed by "°" and the unit letter.
            String temp =WeatherSettings.convertTemp(iTemp, unit.equals(celsiusUnit)) + "°" +unit;
            if(!TextUtils.isEmpty(temp)){
                paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.temp_font_type_3)));
                if(country.equals("CN"))
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(context.getResources().getDimension(R.dimen.temp_font_size_3));
                paint.setColor(context.getResources().getColor(R.color.temp_font_color_3));
                paint.getTextBounds(temp, 0, temp.length(), rect);
                xPos = ((imgWidth * 280) / designWidthUnits + dialX) + DisplayUtils.dpToPx(1.f);
                yPos = ((imgHeight * 271) / designHeightUnits + dialY) + rect.height() + DisplayUtils.dpToPx(3.f);
                widgetCanvas.drawText(temp, xPos, yPos, paint);

            }
        }else{
            // Without weather data the message depends on loadState: FAILED or UNKOWN show no
            // data, LOADDING shows loading, NOPROVIDER shows no location, and any other state
            // leaves the text empty.
            String text="";
            paint.setTypeface(FontUtils.getTypeface(context, context.getResources().getString(R.string.loading_font_type_3)));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(context.getResources().getDimension(R.dimen.loading_font_size_3));
            paint.setColor(context.getResources().getColor(R.color.loading_font_color_3));

            if(loadState == WidgetLoadState.FAILED || loadState == WidgetLoadState.UNKOWN){
                text= context.getResources().getString(R.string.weather_no_data_1);
            }else if(loadState == WidgetLoadState.LOADDING){
                text= context.getResources().getString(R.string.text_loading);
            }else if(loadState== WidgetLoadState.NOPROVIDER){
                text= context.getResources().getString(R.string.weather_no_location);
            }
            paint.getTextBounds(text, 0, text.length(), rect);
            // Status text takes the same anchor as the temperature, so either one fills the same
            // spot.
            int xPos = ((imgWidth * 280) / designWidthUnits + dialX) + DisplayUtils.dpToPx(1.f);
            int yPos = ((imgHeight * 271) / designHeightUnits + dialY) + rect.height() + DisplayUtils.dpToPx(3.f);
            widgetCanvas.drawText(text, xPos, yPos, paint);

        }
    }

    /**
     * Rotates the canvas around the pivot, draws the bitmap at its unrotated position, then
     * rotates back, so the bitmap turns by angle degrees about (centerx, centery).
     */
    static void drawRotated(Canvas canvas , Bitmap bitmap , float left, float top, float centerx, float centery, Paint paint, float angle){
        widgetCanvas.save();
        if(angle != 0) canvas.rotate(angle,centerx,centery);
        canvas.drawBitmap(bitmap,left,top,paint);
        if(angle != 0) canvas.rotate(-angle,centerx,centery);
        widgetCanvas.restore();
    }

    /**
     * Shared fetch status read by applyFormats, drawFace and fetchWeather; setLoadState lets
     * outside code change it.
     */
    private static WidgetLoadState loadState = WidgetLoadState.UNKOWN;

    public static enum WidgetLoadState {
        UNKOWN,
        LOADDING,
        SUCESSED ,
        FAILED ,
        NOPROVIDER
    }
    /**
     * Returns the state it stores, so a caller can assign and use it in one expression.
     */
    public static WidgetLoadState setLoadState(WidgetLoadState state){
        loadState = state ;
        return state ;
    }

    /**
     * LOADDING doubles as an in-flight guard: a second call during a fetch returns at once, which
     * also stops the nested call made by refreshAll below.
     */
    public static void fetchWeather(Context context){

        if(loadState == WidgetLoadState.LOADDING)
            return ;

        loadState =  WidgetLoadState.LOADDING;
        // The state is set to LOADDING before this call, so it shows the loading text. buildViews
        // runs applyFormats, which may call fetchWeather again, and that inner call then stops at
        // the guard above.
        ClockWeatherWidgetProvider.refreshAll(context);
        String location =WeatherLocationPreference.parseLocation(WeatherSettings.getLocation(context.getContentResolver()));
        // With no configured city the widget needs a location provider; a null provider sets
        // NOPROVIDER and redraws so the no-location message appears.
        if (TextUtils.isEmpty(location)) {
            String locationProvider = WeatherSettings.getLocationProvider(context);
            if(locationProvider == null){
                loadState =  WidgetLoadState.NOPROVIDER;
                ClockWeatherWidgetProvider.buildViews(context);
                ClockWeatherWidgetProvider.refreshAll(context);
                return ;
            }
            WeatherClient client = WeatherManager.getInstance(context).getClient();
            if(client!=null) {
                try {
                    // Starts a search for the city at the device location; the result goes to
                    // CitySearchListener.
                    client.searchCityByLocation(WeatherClient.createDefaultCriteria(), new CitySearchListener(context));
                } catch (LocationProviderNotFoundException | SecurityException e) {
                    // A missing location provider or denied permission ends the attempt as FAILED
                    // and redraws at once to show the no-data message.
                    loadState =  WidgetLoadState.FAILED;
                    ClockWeatherWidgetProvider.pushViews(context,ClockWeatherWidgetProvider.buildViews(context));
                }
            }
            else
            {
                loadState =  WidgetLoadState.FAILED;
                ClockWeatherWidgetProvider.pushViews(context,ClockWeatherWidgetProvider.buildViews(context));
            }
        } else {
            fetchWeatherByCity(context, location);
        }

    }

    /**
     * Updates the shared WeatherManager config: seven results, seven forecast days and unit system
     * I; the client takes the new config before both requests are sent.
     */
    private static void fetchWeatherByCity(Context context, String location) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        WeatherClient client = WeatherManager.getInstance(context).getClient();
        WeatherConfig config = WeatherManager.getInstance(context).getConfig() ;
        config.ApiKey = "YOUR_API_KEY";
        //get unit temperature
        pref.getString(context.getString(R.string.pref_key_temp_unit), "F");
        config.maxResult = 7;
        config.numDays = 7;
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
        // Update the default config
        client.updateWeatherConfig(config);
        // One request for the city is used for both the current condition and the seven-day
        // forecast, each with its own listener.
        WeatherRequest request = new WeatherRequest(location);
        client.getCurrentCondition(request, new CurrentWeatherListener(context));
        client.getForecastWeather(request, new ForecastWeatherListener(context));

    }

    /**
     * Updating by ComponentName replaces the views of every instance of this provider at once.
     */
    private static void pushRemoteViews(Context context, RemoteViews views) {
        ComponentName name = new ComponentName(context, ClockWeatherWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(name, views);
    }

}
