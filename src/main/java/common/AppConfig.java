package common;

import android.content.Context;

/**
 * Application-wide setup run from ThemeApp.onCreate: starts the analytics SDK.
 */
public class AppConfig {

    public void init(Context context) {
        AnalyticsAgent.init(context);
    }
}
