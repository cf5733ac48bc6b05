package common;

import android.content.Context;

/**
 * Reports user statistics such as "new_user" and "up_user".
 */
public class UserStat {

    public static void report(Context context, String event) {
        AnalyticsAgent.onEvent(context, event);
    }
}
