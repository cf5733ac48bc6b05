package common;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

/**
 * A time tick or a time or time zone change refreshes the widgets.
 */
public class ReceiverCallback {

    private final WidgetUpdateService service;

    public ReceiverCallback(WidgetUpdateService service) {
        this.service = service;
    }

    public void onTimeChanged() {
        WidgetUpdateService.requestRefresh(service);
    }
}
