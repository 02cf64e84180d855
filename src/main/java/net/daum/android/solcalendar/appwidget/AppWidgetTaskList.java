/*
 * Defines the list-style task widget on AppWidgetBase, giving its layout, its separate add-button
 * and add-icon ids, and the icon and divider color taken from the theme. applyColors runs the base
 * pass and then tints the add label and sets the divider image.
 */
package net.daum.android.solcalendar.appwidget;

import android.widget.RemoteViews;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.WidgetTheme;

public class AppWidgetTaskList extends AppWidgetBase {
    @Override
    String getTitle() {
        return "할일위젯 목록형";
    }

    @Override
    String getLayoutName() {
        return "app_widget_task_list";
    }

    @Override
    void applyColors(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        super.applyColors(rv, dataSource, appWidgetId);

        WidgetPrefs prefs = dataSource.getPrefs(appWidgetId);
        WidgetTheme theme = prefs.getTheme();

        // The mask caps the alpha byte at 0x99, about 60%, so an opaque text color keeps its RGB
        // with alpha 0x99.
        int addTextColor = theme.getTextColor() & 0x99FFFFFF; // 60%
        rv.setTextColor(R.id.add_text, addTextColor);

        int divider = theme.getDividerResource();
        rv.setImageViewResource(R.id.divider, divider);
    }

    @Override
    int getLayoutId() {
        return R.layout.app_widget_task_list;
    }

    @Override
    int getAddButtonId() {
        return R.id.add_btn;
    }

    @Override
    int getAddIconId() {
        return R.id.add_icon;
    }

    @Override
    int getAddIconResource(WidgetTheme theme) {
        return theme.getAddIconDrawable();
    }

    @Override
    int getDividerColor(WidgetTheme theme) {
        return theme.getListDividerColor();
    }
}
