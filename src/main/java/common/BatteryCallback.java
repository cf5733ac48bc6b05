/*
 * Turns each battery level change into a widget refresh request through WidgetUpdateService, using
 * the service it was built with as the context.
 */
package common;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

/**
 * A new battery level refreshes the widgets.
 */
public class BatteryCallback {

    private final WidgetUpdateService service;

    public BatteryCallback(WidgetUpdateService service) {
        this.service = service;
    }

    public void onLevelChanged(int level) {
        WidgetUpdateService.requestRefresh(service);
    }
}
