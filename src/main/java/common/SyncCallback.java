package common;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

/**
 * Screen off releases the service's battery monitor and time receiver; screen on brings them
 * back and refreshes the widgets.
 */
public class SyncCallback {

    private final WidgetUpdateService service;

    public SyncCallback(WidgetUpdateService service) {
        this.service = service;
    }

    public void onScreenOff() {
        WidgetUpdateService.releaseWatchers(service);
    }

    public void onScreenOn() {
        WidgetUpdateService.initWatchers(service);
        WidgetUpdateService.requestRefresh(service);
    }
}
