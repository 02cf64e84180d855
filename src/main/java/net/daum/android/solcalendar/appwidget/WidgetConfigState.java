package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.ThemeType;

/**
 * What the settings screen offers for the kind of task widget it configures: the board and list
 * widgets take a theme and transparency, the countdown also a colour and a font size.
 */
class WidgetConfigState {
    /** The font sizes of the font_size_1.. buttons, in that order. */
    private static final int[] COUNT_FONT_SIZES = { 18, 24, 32 };

    Class<?> widgetClass;
    String widgetName;
    boolean showTransparency;
    boolean showColor;
    boolean showFontSize;
    boolean showVisibility;
    ThemePreview blackPreview;
    ThemePreview whitePreview;
    int previewOrientation;
    int previewBackground;
    int defaultFontSize;
    int[] fontSizes;

    /** Chosen by the provider the launcher placed the widget with; an unknown widget is set up as a list. */
    static WidgetConfigState create(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        String provider = info != null && info.provider != null ? info.provider.getClassName() : "";
        WidgetConfigState state = new WidgetConfigState();
        state.showTransparency = true;
        state.previewBackground = R.drawable.widget_theme_preview_bg;
        state.fontSizes = COUNT_FONT_SIZES;
        int sample;
        if (provider.equals(AppWidgetTaskCount.class.getName())) {
            state.widgetClass = AppWidgetTaskCount.class;
            state.widgetName = new AppWidgetTaskCount().getTitle();
            state.showColor = true;
            state.showFontSize = true;
            state.previewOrientation = LinearLayout.HORIZONTAL;
            state.defaultFontSize = 24;
            sample = R.string.task_count_sample;
        } else {
            AppWidgetBase widget = provider.equals(AppWidgetTaskBoard.class.getName()) ? new AppWidgetTaskBoard()
                    : new AppWidgetTaskList();
            state.widgetClass = widget.getClass();
            state.widgetName = widget.getTitle();
            state.previewOrientation = LinearLayout.VERTICAL;
            state.defaultFontSize = 14;
            sample = R.string.task_list_sample;
        }
        state.blackPreview = new ThemePreview(context, ThemeType.BLACK, sample);
        state.whitePreview = new ThemePreview(context, ThemeType.WHITE, sample);
        return state;
    }
}
