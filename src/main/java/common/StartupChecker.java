package common;

import android.app.Activity;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

/**
 * Makes sure the widget update service runs when the theme is opened.
 */
public class StartupChecker {

    public static void check(Activity activity) {
        WidgetUpdateService.startSync(activity);
    }
}
