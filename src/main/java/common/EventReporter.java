/*
 * Holds one instance per process that sends named usage events and activity resume and pause
 * notices to AnalyticsAgent. The application context is kept so the singleton does not hold on to
 * an activity.
 */
package common;

import android.app.Activity;
import android.content.Context;

/**
 * Reports the app's usage events to the analytics SDK.
 */
public class EventReporter {

    private static EventReporter instance;

    private final Context context;

    private EventReporter(Context context) {
        this.context = context;
    }

    public static synchronized EventReporter getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later calls get the same instance.
            instance = new EventReporter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Meant to be paired with unregisterActivity in the activity's resume and pause.
     */
    public void registerActivity(Activity activity) {
        AnalyticsAgent.onResume(activity);
    }

    public void unregisterActivity(Activity activity) {
        AnalyticsAgent.onPause(activity);
    }

    public void reportResume() {
        AnalyticsAgent.onEvent(context, "main_resume");
    }

    public void reportApplyClicked() {
        AnalyticsAgent.onEvent(context, "apply_clicked");
    }

    public void reportLauncherMissing() {
        AnalyticsAgent.onEvent(context, "launcher_missing");
    }

    public void reportServiceCommand() {
        AnalyticsAgent.onEvent(context, "service_command");
    }

    public void sendTabNotificationToThemes() {
        AnalyticsAgent.onEvent(context, "tab_themes");
    }

    public void sendTabNotificationToIcons() {
        AnalyticsAgent.onEvent(context, "tab_icons");
    }
}
