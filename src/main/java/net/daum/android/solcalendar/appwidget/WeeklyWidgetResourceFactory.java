/*
 * Builds a weekly theme resource by wrapping the monthly resource for the same theme and adding
 * two top-corner cell line drawables chosen per theme. The monthly getters pass straight through,
 * so colours and the other drawables match the monthly widget's. Only the top corners and the
 * bottom decoration belong to the weekly resource. Four themes are mapped; any other type gives no
 * resource.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;

import net.daum.android.solcalendar.R;

/**
 * Maps a ThemeInfo constant to the colors and drawables the weekly widget draws with; the colors
 * are the monthly widget's.
 */
public class WeeklyWidgetResourceFactory {

    /** The monthly widget's resource plus the week's top-corner cell lines and decoration. */
    public interface WeeklyWidgetResource extends MonthlyWidgetResourceFactory.MonthlyWidgetResource {
        /**
         * Drawable id for the top-left cell corner line, fixed per theme by the factory.
         */
        public int getCellLineTopLeftDrawableResource();

        /**
         * Likewise for the top-right corner.
         */
        public int getCellLineTopRightDrawableResource();

        /** The decoration drawn bottom right, or -1 when the theme has none (black, white). */
        public int getCharacterResid(Context context);
    }

    /** Returns null for an unmapped theme, as the monthly factory does. */
    public static WeeklyWidgetResource createWeeklyWidgetResource(int type) {
        // The monthly resource is fetched first for every type and then held by the wrapper; the
        // four branches differ only in the corner drawables they pass.
        MonthlyWidgetResourceFactory.MonthlyWidgetResource monthly = MonthlyWidgetResourceFactory.createMonthlyWidgetResource(type);
        if (type == ThemeInfo.THEME_BLACK) {
            return new Resource(monthly, R.drawable.widget_cell_line_black_top_left, R.drawable.widget_cell_line_black_top_right);
        } else if (type == ThemeInfo.THEME_WHITE) {
            return new Resource(monthly, R.drawable.widget_cell_line_white_top_left, R.drawable.widget_cell_line_white_top_right);
        } else if (type == ThemeInfo.THEME_YELLOW) {
            return new Resource(monthly, R.drawable.widget_cell_line_yellow_top_left, R.drawable.widget_cell_line_yellow_top_right);
        } else if (type == ThemeInfo.THEME_BLUE) {
            return new Resource(monthly, R.drawable.widget_cell_line_blue_top_left, R.drawable.widget_cell_line_blue_top_right);
        }
        return null;
    }

    /**
     * Holds the monthly resource and the two corner ids; all three fields are final and set only
     * in the constructor.
     */
    private static class Resource implements WeeklyWidgetResource {
        private final MonthlyWidgetResourceFactory.MonthlyWidgetResource mMonthly;
        private final int mTopLeft;
        private final int mTopRight;

        Resource(MonthlyWidgetResourceFactory.MonthlyWidgetResource monthly, int topLeft, int topRight) {
            mMonthly = monthly;
            mTopLeft = topLeft;
            mTopRight = topRight;
        }

        @Override
        public int getThemeType() {
            // Delegates to the monthly resource; the weekly getCharacterResid also depends on this
            // theme type.
            return mMonthly.getThemeType();
        }

        @Override
        public int getDefaultTextColor() {
            return mMonthly.getDefaultTextColor();
        }

        @Override
        public int getTodayLineColor() {
            return mMonthly.getTodayLineColor();
        }

        @Override
        public int getEventTextColor() {
            return mMonthly.getEventTextColor();
        }

        @Override
        public int getHolidayTextColor() {
            return mMonthly.getHolidayTextColor();
        }

        @Override
        public int getAllDayEventTextColor() {
            return mMonthly.getAllDayEventTextColor();
        }

        @Override
        public int getCellLineDrawableResource() {
            return mMonthly.getCellLineDrawableResource();
        }

        @Override
        public int getCellLineBottomLeftDrawableResource() {
            return mMonthly.getCellLineBottomLeftDrawableResource();
        }

        @Override
        public int getCellLineBottomRightDrawableResource() {
            return mMonthly.getCellLineBottomRightDrawableResource();
        }

        @Override
        public int getCellLineTopLeftDrawableResource() {
            // The corner ids are the only values this class holds itself rather than asking the
            // monthly resource for them.
            return mTopLeft;
        }

        @Override
        public int getCellLineTopRightDrawableResource() {
            return mTopRight;
        }

        @Override
        public int getContentBgColor() {
            return mMonthly.getContentBgColor();
        }

        @Override
        public int getHeaderResourceId(Context context) {
            return mMonthly.getHeaderResourceId(context);
        }

        @Override
        public int getTemperatureMinusResource() {
            return mMonthly.getTemperatureMinusResource();
        }

        @Override
        public int getCharacterResid(Context context) {
            // Black and white have no decoration name, which resolves to 0.
            int id = ConvertTextToImage.convertImageToImageId(context, getThemeType(), ConvertTextToImageHelper.WEEK_BOTTOM_DECO);
            // Any id of 0 or below becomes -1, the single no-decoration value the interface
            // promises; a positive id is returned unchanged.
            return id > 0 ? id : -1;
        }
    }
}
