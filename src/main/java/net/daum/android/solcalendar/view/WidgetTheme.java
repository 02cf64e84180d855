package net.daum.android.solcalendar.view;

/**
 * The colours and images of a task widget in one theme.
 */
public interface WidgetTheme {
    int getTextColor();

    int getBackgroundColor();

    int getBoardDividerColor();

    int getListDividerColor();

    /** The divider drawable of the list widget's add bar. */
    int getDividerResource();

    /** The add icon drawable of the list widget. */
    int getAddIconDrawable();
}
