package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.theme.poplar.bloody.horror.weather.ClockWeatherWidgetProvider;
import app.theme.poplar.bloody.horror.weather.MainActivity;
import app.theme.poplar.bloody.horror.weather.MainWidgetProvider;
import app.theme.poplar.bloody.horror.weather.R;
import app.theme.poplar.bloody.horror.weather.WeatherActivity;
import app.theme.poplar.bloody.horror.weather.WeatherWidgetProvider;
import util.TimeFormatter;
import util.WeatherManager;
import util.WeatherSettings;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app in Robolectric, the host here, as a launcher and Android
 * would, with the stand-ins of stubs/, and prints what the main screen and the widgets show.
 * Inputs are -D properties: city, lat, lon, unit, battery, currenttab, home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        Host.prepare();
        final String city = System.getProperty("city", "London");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 45))
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        Host.app().sendStickyBroadcast(battery);

        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        if (!city.isEmpty()) {
            ((EditText) weather.findViewById(R.id.weather_city)).setText(city);
            weather.findViewById(R.id.weather_city_search).performClick();
            Host.settle(new Callable<Boolean>() {
                public Boolean call() {
                    return WeatherSettings.getLocation(Host.app().getContentResolver()) != null;
                }
            });
            System.out.println("city saved: " + WeatherSettings.getLocation(Host.app().getContentResolver()));
        } else if (System.getProperty("lat") != null) {
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(Double.parseDouble(System.getProperty("lat")));
            here.setLongitude(Double.parseDouble(System.getProperty("lon", "0")));
            here.setTime(SystemClock.elapsedRealtime());
            LocationManager locations = (LocationManager) Host.app().getSystemService(Activity.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        }

        ((RadioGroup) weather.findViewById(R.id.weather_unit)).check(
                "F".equals(System.getProperty("unit", "C")) ? R.id.weather_unit_f : R.id.weather_unit_c);

        Intent launch = new Intent(Host.app(), MainActivity.class)
                .putExtra("currenttab", Integer.getInteger("currenttab", 0));
        if (System.getProperty("home") != null) {
            launch.putExtra("home", System.getProperty("home"));
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Host.settle(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.getTargetPackage(main) != null && main.remoteService != null;
            }
        });
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(i == pager.getCurrentItem() ? "[" : " ").append(pager.getAdapter().getPageTitle(i))
                    .append(i == pager.getCurrentItem() ? "]" : " ");
        }
        System.out.println("main screen tabs: " + tabs);
        System.out.println("launcher package: " + MainActivity.getTargetPackage(main)
                + " (" + MainActivity.getRemotePkgUrl(main) + "), home: " + MainActivity.getHomePackageOf(main)
                + ", remote service bound: " + (main.remoteService != null));

        int[] ids = { Host.placeWidget(MainWidgetProvider.class, R.layout.widget_main_1),
                Host.placeWidget(WeatherWidgetProvider.class, R.layout.widget_main_2),
                Host.placeWidget(ClockWeatherWidgetProvider.class, R.layout.widget_main_3) };
        Host.settle(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !"LOADDING".equals(state(WeatherWidgetProvider.class))
                        && !"LOADDING".equals(state(ClockWeatherWidgetProvider.class));
            }
        });
        // Redraw once more with the loaded weather, as the minute alarm would.
        Host.app().startService(new Intent("app.theme.poplar.bloody.horror.weather.ACTION_UstAgyQLUfd")
                .setClassName(Host.app(), "app.theme.poplar.bloody.horror.weather.WidgetUpdateService"));
        Host.runService();

        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(Host.app()));
        View one = widgets.getViewFor(ids[0]);
        System.out.println("widget 1: " + text(one, R.id.widget_time_1) + " | " + text(one, R.id.widget_date_1)
                + " | battery " + text(one, R.id.widget_battery_1) + " | " + text(one, R.id.widget_weather_1));
        TimeFormatter time = TimeFormatter.getInstance();
        System.out.println("weather: " + describeWeather());
        System.out.println("widget 2 (digital): state " + state(WeatherWidgetProvider.class) + ", time "
                + time.getHour() + ":" + time.getMinute() + ", battery " + WeatherWidgetProvider.batteryLevel + "%");
        System.out.println("widget 3 (clock): state " + state(ClockWeatherWidgetProvider.class) + ", date "
                + time.getWeekday() + " " + time.getMonth() + " " + time.getDay() + "/" + time.getWeather());
        Host.settle(new Callable<Boolean>() {
            public Boolean call() {
                WeatherManager store = WeatherManager.getInstance(Host.app());
                return store.getCurrentWeather() == null || store.getForecast() != null;
            }
        });
        weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        System.out.println("weather activity: " + text(weather.getWindow().getDecorView(), R.id.weather_current)
                + "\n" + text(weather.getWindow().getDecorView(), R.id.weather_forecast).trim());
        save(widgets.getViewFor(ids[1]), R.id.widget_2, "target/widget_2.png");
        save(widgets.getViewFor(ids[2]), R.id.widget_3, "target/widget_3.png");
        saveView(one, "target/widget_1.png");
    }

    private static String describeWeather() {
        com.survivingwithandroid.weather.lib.model.CurrentWeather current =
                WeatherManager.getInstance(Host.app()).getCurrentWeather();
        if (current == null) {
            return "none";
        }
        String unit = WeatherSettings.getTempUnit(Host.app().getContentResolver());
        return current.weather.location.getCity() + ", " + current.weather.currentCondition.getCondition() + ", "
                + WeatherSettings.convertTemp((int) current.weather.temperature.getTemp(), unit.equals("C")) + "°" + unit;
    }

    private static String state(Class<?> provider) throws Exception {
        Field field = provider.getDeclaredField("loadState");
        field.setAccessible(true);
        return String.valueOf(field.get(null));
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static void save(View root, int imageId, String file) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(imageId)).getDrawable()).getBitmap();
        write(bitmap, file);
    }

    private static void saveView(View root, String file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 180);
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        write(bitmap, file);
    }

    private static void write(Bitmap bitmap, String file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
