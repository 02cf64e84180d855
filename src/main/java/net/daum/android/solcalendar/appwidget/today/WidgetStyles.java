package net.daum.android.solcalendar.appwidget.today;

import android.content.Context;
import android.graphics.Bitmap;

import net.daum.android.solcalendar.R;

/**
 * Text sizes and the divider of the today widget, in pixels.
 */
final class WidgetStyles {
    private WidgetStyles() {
    }

    static float getPrimaryTextSize(Context context, int type) {
        return context.getResources().getDimension(R.dimen.app_widget_today_font_large_a);
    }

    static float getSecondaryTextSize(Context context, int type) {
        return context.getResources().getDimension(R.dimen.app_widget_today_font_small);
    }

    /** A horizontal line of the given length, one density-independent pixel thick. */
    static Bitmap createDividerBitmap(Context context, int lengthPx, int color) {
        int thickness = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        Bitmap line = Bitmap.createBitmap(Math.max(1, lengthPx), thickness, Bitmap.Config.ARGB_8888);
        line.eraseColor(color);
        return line;
    }
}
