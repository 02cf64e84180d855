package net.daum.android.solcalendar.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Dimension conversions for callers that hold display metrics rather than a context.
 */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static float dpToPixel(Integer dp, DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
