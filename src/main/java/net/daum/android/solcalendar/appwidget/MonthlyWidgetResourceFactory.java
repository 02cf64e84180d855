/*
 * Maps a theme constant from ThemeInfo to a MonthlyWidgetResource that supplies the colors and
 * drawable ids for one theme of the monthly widget. The static createMonthlyWidgetResource
 * compares the int against the four ThemeInfo theme constants and returns a new instance of the
 * matching implementation, or null for anything else. Each implementation keeps no fields and
 * returns constants, except getHeaderResourceId in the yellow and blue themes, which calls
 * ConvertTextToImage with the given context on every call.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;

import net.daum.android.solcalendar.R;

public class MonthlyWidgetResourceFactory {

    /**
     * Colors are packed ARGB ints (alpha in the top byte) and the drawable getters return resource
     * ids.
     */
    public interface MonthlyWidgetResource {
        public int getThemeType();

        public int getDefaultTextColor();

        public int getTodayLineColor();

        public int getEventTextColor();

        public int getHolidayTextColor();

        public int getAllDayEventTextColor();

        /**
         * Three cell-line drawables per theme: a general one plus bottom-left and bottom-right
         * variants.
         */
        public int getCellLineDrawableResource();

        public int getCellLineBottomLeftDrawableResource();

        public int getCellLineBottomRightDrawableResource();

        public int getContentBgColor();

        /**
         * Takes a Context because some themes build the id at call time rather than returning a
         * constant.
         */
        public int getHeaderResourceId(Context context);

        public int getTemperatureMinusResource();
    }

    /**
     * Returns null for THEME_UNDEFINED or any value other than the four theme constants; there is
     * no fallback theme.
     */
    public static MonthlyWidgetResource createMonthlyWidgetResource(int type) {
        MonthlyWidgetResource resource = null;

        if (type == ThemeInfo.THEME_BLACK) {
            resource = new MonthlyWidgetResourceBlack();
        } else if (type == ThemeInfo.THEME_WHITE) {
            resource = new MonthlyWidgetResourceWhite();
        } else if (type == ThemeInfo.THEME_YELLOW) {
            resource = new MonthlyWidgetResourceYellow();
        } else if (type == ThemeInfo.THEME_BLUE) {
            resource = new MonthlyWidgetResourceBlue();
        }

        return resource;
    }

    /**
     * Black theme: every text and line color is opaque white (0xFFFFFFFF), and the content
     * background is 0, which has alpha 0 and is fully transparent.
     */
    public static class MonthlyWidgetResourceBlack implements MonthlyWidgetResource {

        @Override
        public int getThemeType() {
            return ThemeInfo.THEME_BLACK;
        }

        @Override
        public int getDefaultTextColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getTodayLineColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getEventTextColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getHolidayTextColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getAllDayEventTextColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getCellLineDrawableResource() {
            return R.drawable.widget_cell_line_black;
        }

        @Override
        public int getCellLineBottomLeftDrawableResource() {
            return R.drawable.widget_cell_line_black_bottom_left;
        }

        @Override
        public int getCellLineBottomRightDrawableResource() {
            return R.drawable.widget_cell_line_black_bottom_right;
        }

        @Override
        public int getContentBgColor() {
            return 0;
        }

        /**
         * Returns -1 in place of a resource id; black and white both do this, while yellow and
         * blue build a header image.
         */
        @Override
        public int getHeaderResourceId(Context context) {
            return -1;
        }

        @Override
        public int getTemperatureMinusResource() {
            return R.drawable.widjet_img_month_minus_line_black;
        }
    }

    /**
     * White theme mirrors black, using opaque black (0xFF000000) for every text and line color.
     */
    public static class MonthlyWidgetResourceWhite implements MonthlyWidgetResource {

        @Override
        public int getThemeType() {
            return ThemeInfo.THEME_WHITE;
        }

        @Override
        public int getDefaultTextColor() {
            return 0xFF000000;
        }

        @Override
        public int getTodayLineColor() {
            return 0xFF000000;
        }

        @Override
        public int getEventTextColor() {
            return 0xFF000000;
        }

        @Override
        public int getHolidayTextColor() {
            return 0xFF000000;
        }

        @Override
        public int getAllDayEventTextColor() {
            return 0xFF000000;
        }

        @Override
        public int getCellLineDrawableResource() {
            return R.drawable.widget_cell_line_white;
        }

        @Override
        public int getCellLineBottomLeftDrawableResource() {
            return R.drawable.widget_cell_line_white_bottom_left;
        }

        @Override
        public int getCellLineBottomRightDrawableResource() {
            return R.drawable.widget_cell_line_white_bottom_right;
        }

        /**
         * Alpha byte 0x00 makes this color fully transparent; the RGB part carries no visible
         * tint.
         */
        @Override
        public int getContentBgColor() {
            return 0x00FFFFFF;
        }

        @Override
        public int getHeaderResourceId(Context context) {
            return -1;
        }

        @Override
        public int getTemperatureMinusResource() {
            return R.drawable.widjet_img_month_minus_line_white;
        }
    }

    /**
     * Yellow theme: event and all-day text use a darker shade (0xFF675000) than default and
     * holiday text (0xFF927100).
     */
    public static class MonthlyWidgetResourceYellow implements MonthlyWidgetResource {

        @Override
        public int getThemeType() {
            return ThemeInfo.THEME_YELLOW;
        }

        @Override
        public int getDefaultTextColor() {
            return 0xFF927100;
        }

        @Override
        public int getTodayLineColor() {
            return 0xFF927100;
        }

        @Override
        public int getEventTextColor() {
            return 0xFF675000;
        }

        @Override
        public int getHolidayTextColor() {
            return 0xFF927100;
        }

        @Override
        public int getAllDayEventTextColor() {
            return 0xFF675000;
        }

        @Override
        public int getCellLineDrawableResource() {
            return R.drawable.widget_cell_line_yellow;
        }

        @Override
        public int getCellLineBottomLeftDrawableResource() {
            return R.drawable.widget_cell_line_yellow_bottom_left;
        }

        @Override
        public int getCellLineBottomRightDrawableResource() {
            return R.drawable.widget_cell_line_yellow_bottom_right;
        }

        /**
         * Same zero alpha as the white theme, so it is transparent as well; only the RGB part
         * differs.
         */
        @Override
        public int getContentBgColor() {
            return 0x00FDFFD8;
        }

        @Override
        public int getHeaderResourceId(Context context) {
            // Builds the header image id on each call from the context, this theme's type and the
            // fixed argument 23.
            return ConvertTextToImage.convertImageToImageId(context, getThemeType(), 23);
        }

        @Override
        public int getTemperatureMinusResource() {
            // Shares one minus-line drawable with the blue theme.
            return R.drawable.widjet_img_month_minus_line_yellow_blue;
        }
    }

    /**
     * Blue theme: the today line has its own color, and event and all-day text reuse the default
     * RGB with alpha 0xCC, which is 204 of 255 or 80 percent opacity.
     */
    public static class MonthlyWidgetResourceBlue implements MonthlyWidgetResource {

        @Override
        public int getThemeType() {
            return ThemeInfo.THEME_BLUE;
        }

        @Override
        public int getDefaultTextColor() {
            return 0xFF1B607F;
        }

        @Override
        public int getTodayLineColor() {
            return 0xFF29C9EB;
        }

        @Override
        public int getEventTextColor() {
            return 0xCC1B607F;
        }

        @Override
        public int getHolidayTextColor() {
            return 0xFF1B607F;
        }

        @Override
        public int getAllDayEventTextColor() {
            return 0xCC1B607F;
        }

        @Override
        public int getCellLineDrawableResource() {
            return R.drawable.widget_cell_line_blue;
        }

        @Override
        public int getCellLineBottomLeftDrawableResource() {
            return R.drawable.widget_cell_line_blue_bottom_left;
        }

        @Override
        public int getCellLineBottomRightDrawableResource() {
            return R.drawable.widget_cell_line_blue_bottom_right;
        }

        @Override
        public int getContentBgColor() {
            return 0x00EEF8FF;
        }

        @Override
        public int getHeaderResourceId(Context context) {
            // Same header construction as the yellow theme, with THEME_BLUE passed in through
            // getThemeType.
            return ConvertTextToImage.convertImageToImageId(context, getThemeType(), 23);
        }

        @Override
        public int getTemperatureMinusResource() {
            return R.drawable.widjet_img_month_minus_line_yellow_blue;
        }
    }
}
