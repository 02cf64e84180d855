package net.daum.android.solcalendar.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes, faces and app checks of the later-version views, over CommonUtils.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return CommonUtils.convertDipToPixels(context, dp);
    }

    public static int dpToPixel(Context context, float dp) {
        return CommonUtils.convertDipToPixels(context, dp);
    }

    public static int dipToPixel(Context context, float dip) {
        return CommonUtils.convertDipToPixels(context, dip);
    }

    public static int dipToPixels(Context context, float dip) {
        return CommonUtils.convertDipToPixels(context, dip);
    }

    public static float spToPixel(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** The app font (assets/fonts/Roboto-Light.ttf). */
    public static Typeface getTypeface(Context context) {
        return CommonUtils.getLobotoLightTypeface(context);
    }

    public static Typeface getLightTypeface(Context context) {
        return CommonUtils.getLobotoLightTypeface(context);
    }

    /** The assets hold no thin face, so the system's thin sans-serif stands in. */
    public static Typeface getThinTypeface(Context context) {
        return Typeface.create("sans-serif-thin", Typeface.NORMAL);
    }

    /** The assets hold no other face, so dates use the app font too. */
    public static Typeface getDateTypeface(Context context) {
        return getTypeface(context);
    }

    /** unit is "C" or "F"; the value is truncated like CommonUtils.convertTemperatureType. */
    public static String formatTemperature(String unit, float celsius) {
        return String.valueOf(CommonUtils.convertTemperatureType(unit, celsius));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return CommonUtils.existAppWithPackageName(context, packageName);
    }

    /** Enables or disables the view and every view below it. */
    public static void setEnabledAll(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledAll(group.getChildAt(i), enabled);
            }
        }
    }
}
