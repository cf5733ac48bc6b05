/*
 * Creates process-wide objects when the process starts: an AppConfig, the Volley request queue,
 * the launcher helper, and static handles to the application and its PackageManager.
 * Application.onCreate runs before any activity or service, so later getRequestQueue calls find
 * the queue set.
 */
package app.theme.poplar.bloody.horror.weather;

import common.AppConfig;
import common.LauncherUtil;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ThemeApp extends Application {

    private static RequestQueue requestQueue;

    public static ThemeApp instance = null;

    public static PackageManager packageManager = null;

    private AppConfig configManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        configManager = new AppConfig();
        configManager.init(this);

        requestQueue = Volley.newRequestQueue(instance);

        LauncherUtil.init(this);
        packageManager = instance.getPackageManager();
    }

    public static ThemeApp getInstance() {
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
