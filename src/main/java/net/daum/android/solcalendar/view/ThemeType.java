package net.daum.android.solcalendar.view;

import net.daum.android.solcalendar.R;

/**
 * The two task widget themes: light text on black, dark text on white. Each names its images by
 * the theme they are drawn for (widget_add_black is the light icon that shows on black).
 */
public enum ThemeType implements WidgetTheme {
    WHITE(0xFF333333, 0xFFFFFFFF, 0xFFDDDDDD, 0xFFE8E8E8, R.drawable.widget_divider_white, R.drawable.widget_add_white),
    BLACK(0xFFFFFFFF, 0xFF000000, 0xFF444444, 0xFF333333, R.drawable.widget_divider_black, R.drawable.widget_add_black);

    private final int textColor;
    private final int backgroundColor;
    private final int boardDividerColor;
    private final int listDividerColor;
    private final int dividerResource;
    private final int addIconDrawable;

    ThemeType(int textColor, int backgroundColor, int boardDividerColor, int listDividerColor, int dividerResource,
            int addIconDrawable) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.boardDividerColor = boardDividerColor;
        this.listDividerColor = listDividerColor;
        this.dividerResource = dividerResource;
        this.addIconDrawable = addIconDrawable;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getBoardDividerColor() {
        return boardDividerColor;
    }

    @Override
    public int getListDividerColor() {
        return listDividerColor;
    }

    @Override
    public int getDividerResource() {
        return dividerResource;
    }

    @Override
    public int getAddIconDrawable() {
        return addIconDrawable;
    }
}
