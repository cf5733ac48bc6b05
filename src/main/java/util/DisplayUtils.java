package util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts between dp and px with the system display metrics, read once at class load, so the
 * widget sizes can be computed in static initializers without a Context.
 */
public class DisplayUtils {

    private static final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    public static int dpToPx(float dp) {
        return (int) (dp * metrics.density + 0.5f);
    }

    public static int pxToDp(float px) {
        return (int) (px / metrics.density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics.widthPixels;
    }
}
