/*
 * Wraps one widget's SharedPreferences in typed getters and setters. getPrefs builds a fresh
 * wrapper for each use, so all state lives in the preference file and none in the wrapper. Most
 * getters take the caller's default, and every setter commits its single key synchronously before
 * returning. The theme key doubles as the marker of a configured widget, and the update flag links
 * a widget's drawing to its list factory's reloads.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.ThemeType;
import net.daum.android.solcalendar.view.WidgetTheme;

/**
 * The settings of one task widget, in the widget's own preference file.
 */
class WidgetPrefs {
    private static final String THEME = "task_widget_theme";
    private static final String ALPHA = "task_widget_alpha";
    private static final String COLOR = "task_widget_color";
    private static final String FONT_SIZE = "task_widget_font_size";
    private static final String VISIBLE = "task_widget_visible";
    private static final String TASK_ID = "task_widget_task_id";
    private static final String LAST_UPDATE = "task_widget_last_update";
    /** Set when the widget is drawn, cleared when its list has reloaded its rows. */
    private static final String UPDATE = "app_widget_update";

    private final SharedPreferences prefs;

    private WidgetPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    static WidgetPrefs getPrefs(Context context, int appWidgetId) {
        return new WidgetPrefs(PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId));
    }

    /** Black until a theme is chosen. */
    WidgetTheme getTheme() {
        // The theme is stored by its constant name, so a renamed constant makes an older stored
        // value unreadable by valueOf.
        return ThemeType.valueOf(prefs.getString(THEME, ThemeType.BLACK.name()));
    }

    void setTheme(ThemeType theme) {
        // Saving a theme also makes isTracked return false from then on.
        prefs.edit().putString(THEME, theme.name()).commit();
    }

    int getAlpha(int defValue) {
        return prefs.getInt(ALPHA, defValue);
    }

    void setAlpha(int alpha) {
        // commit writes synchronously, and its success result is ignored here.
        prefs.edit().putInt(ALPHA, alpha).commit();
    }

    int getColor(int defValue) {
        return prefs.getInt(COLOR, defValue);
    }

    void setColor(int color) {
        prefs.edit().putInt(COLOR, color).commit();
    }

    int getFontSize(int defValue) {
        return prefs.getInt(FONT_SIZE, defValue);
    }

    void setFontSize(int fontSize) {
        prefs.edit().putInt(FONT_SIZE, fontSize).commit();
    }

    boolean isVisible(boolean defValue) {
        return prefs.getBoolean(VISIBLE, defValue);
    }

    void setVisible(boolean visible) {
        prefs.edit().putBoolean(VISIBLE, visible).commit();
    }

    /** A widget whose look was never saved is a new install, which the first confirm reports. */
    boolean isTracked() {
        // True only while no theme has been saved for this widget.
        return !prefs.contains(THEME);
    }

    long getTaskId(long defValue) {
        return prefs.getLong(TASK_ID, defValue);
    }

    void setTaskId(long taskId) {
        prefs.edit().putLong(TASK_ID, taskId).commit();
    }

    long getLastUpdate(long defValue) {
        return prefs.getLong(LAST_UPDATE, defValue);
    }

    void setLastUpdate(long lastUpdate) {
        prefs.edit().putLong(LAST_UPDATE, lastUpdate).commit();
    }

    boolean isUpdated() {
        // Defaults to false, so a widget that has never been drawn never triggers a reload from
        // onDataSetChanged.
        return prefs.getBoolean(UPDATE, false);
    }

    void setUpdated(boolean updated) {
        prefs.edit().putBoolean(UPDATE, updated).commit();
    }
}
