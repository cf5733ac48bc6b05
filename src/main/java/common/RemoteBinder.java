package common;

import android.os.Binder;

/**
 * The binder WidgetUpdateService returns from onBind.
 */
public class RemoteBinder extends Binder {
}
