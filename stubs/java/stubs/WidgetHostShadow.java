package stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host part: Robolectric's AppWidgetManager ignores updateAppWidget(ComponentName, views), which
 * the providers use; a launcher hands those views to each placed instance of the provider.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

    @RealObject
    private AppWidgetManager manager;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        for (int id : manager.getAppWidgetIds(provider)) {
            manager.updateAppWidget(id, views);
        }
    }
}
