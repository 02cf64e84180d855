/*
 * Builds the preview once in the constructor from the theme's colours, then lets the settings
 * screen restyle it through three setters. setAlpha repaints the background, while setColor and
 * setFontSize change only the sample text.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.WidgetTheme;

/**
 * A small picture of a task widget in one theme on the settings screen, which follows the chosen
 * transparency, colour and font size.
 */
class ThemePreview {
    private final View view;
    private final WidgetTheme theme;
    private final TextView sample;

    ThemePreview(Context context, WidgetTheme theme, int sampleText) {
        this.theme = theme;
        view = LayoutInflater.from(context).inflate(R.layout.app_widget_theme_preview, null);
        sample = (TextView) view.findViewById(R.id.preview_sample);
        sample.setText(sampleText);
        ((TextView) view.findViewById(R.id.preview_title)).setTextColor(theme.getTextColor());
        sample.setTextColor(theme.getTextColor());
        // Starts fully opaque until the transparency bar reports a value.
        setAlpha(255);
    }

    View getView() {
        return view;
    }

    void setAlpha(int alpha) {
        // Alpha goes in the top byte over the theme background's RGB: alpha 128 on 0xFF202020
        // gives 0x80202020.
        view.setBackgroundColor((alpha << 24) | (theme.getBackgroundColor() & 0xFFFFFF));
    }

    void setColor(int color) {
        sample.setTextColor(color);
    }

    void setFontSize(int fontSize) {
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }
}
