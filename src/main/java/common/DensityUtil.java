package common;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts dp and sp to pixels with the system display metrics.
 */
public class DensityUtil {

    public static int dp2px(float dp) {
        return toPx(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public static int sp2px(float sp) {
        return toPx(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private static int toPx(int unit, float value) {
        return (int) (TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics()) + 0.5f);
    }
}
