/*
 * Defines the board-style task widget on top of AppWidgetBase by supplying its layout, add-button
 * ids, divider color and add-icon choice. Its click, color and text overrides each call the base
 * version first and then add the date and week-day views. The date text comes from the clock when
 * the views are built, so it changes only when the widget is rebuilt.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.WidgetTheme;

public class AppWidgetTaskBoard extends AppWidgetBase {
    @Override
    String getTitle() {
        return "할일위젯 보드형";
    }

    @Override
    String getLayoutName() {
        return "app_widget_task_board";
    }

    @Override
    void applyClickActions(RemoteViews remoteViews, WidgetDataSource dataSource, int appWidgetId) {
        super.applyClickActions(remoteViews, dataSource, appWidgetId);
        // Tapping the date opens the calendar through a pending intent keyed by this widget's id.
        remoteViews.setOnClickPendingIntent(R.id.date, createClickIntent(dataSource, appWidgetId));
    }

    @Override
    void applyColors(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        super.applyColors(rv, dataSource, appWidgetId);

        WidgetPrefs prefs = dataSource.getPrefs(appWidgetId);
        WidgetTheme theme = prefs.getTheme();

        rv.setTextColor(R.id.date, theme.getTextColor());
        // ANDing with the mask caps the alpha byte at 0x66 and keeps RGB, so opaque text
        // 0xFFRRGGBB becomes 0x66RRGGBB.
        rv.setTextColor(R.id.week_day, theme.getTextColor() & 0x66ffffff); // 40%
    }

    @Override
    void applyTexts(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        super.applyTexts(rv, dataSource, appWidgetId);

        long time = System.currentTimeMillis();
        String date = formatDate(dataSource, time);
        String weekDay = formatWeekDay(dataSource, time);

        rv.setTextViewText(R.id.date, date);
        rv.setTextViewText(R.id.week_day, weekDay);
    }

    private PendingIntent createClickIntent(Context context, int appWidgetId) {
        Intent intent = CalendarActivity.newLaunchIntent(context, 1);
        // Using the widget id as the request code keeps one PendingIntent per widget, so
        // FLAG_UPDATE_CURRENT cannot overwrite another widget's intent.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    int getLayoutId() {
        return R.layout.app_widget_task_board;
    }

    @Override
    int getAddButtonId() {
        return R.id.add;
    }

    @Override
    int getAddIconId() {
        return R.id.add;
    }

    @Override
    int getAddIconResource(WidgetTheme theme) {
        int color = theme.getBackgroundColor();
        // The icon is chosen from the sum of the background's RGB bytes. For example, 0xFF333333
        // sums to 153, which is below the threshold, so the black icon is used.
        return isDarkColor(color) ? R.drawable.widget_add_black : R.drawable.widget_add_white;
    }

    @Override
    int getDividerColor(WidgetTheme theme) {
        return theme.getBoardDividerColor();
    }

    private static boolean isDarkColor(int color) {
        // Integer division gives 382, about half of the 765 maximum sum. The alpha byte is never
        // added.
        final int THRESHOLD = 255 * 3 / 2;
        int colorSum = 0;

        colorSum += (color >> 16) & 0xFF;
        colorSum += (color >> 8) & 0xFF;
        colorSum += (color) & 0xFF;

        return colorSum < THRESHOLD;
    }

}
