/*
 * Sets up and themes the "simple" agenda home-screen widget on top of AppWidgetAgendaViewAbstract.
 * initSetting passes a six-row, 14-day configuration and the type2 layout into the base class.
 * applyTheme swaps themed icons into the RemoteViews and draws today's day and weekday as bitmaps.
 * It also renders background and header bitmaps, writes them to app-private files and shows them
 * by file URI. notifyWeatherView switches the weather area between shown, hidden and loading,
 * based on the inherited weatherType field.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.ConvertTextToImageHelper;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherHelper;

public class AppWidgetAgendaSimpleView extends AppWidgetAgendaViewAbstract {
    /**
     * Handed to setViewSize and setAfterDay in initSetting; the Today view passes 5 and 1 instead.
     */
    private int viewSize = 6;
    private int afterDay = 14;

    /**
     * Index given to getIconResource when picking the weather image; the Today view uses 41.
     */
    private int weatherIcon = 40;

    /**
     * Theme number is appended to these prefixes, so theme 3 writes "calendar_bg_type2_3" under
     * getFilesDir. Each theme gets its own file, and the names differ from the Today view's
     * "type3" files.
     */
    private final String URI_BG = "calendar_bg_type2_";
    private final String URI_HEADER = "calendar_header_type2_";

    private int layout = R.layout.app_widget_agenda_layout_type2;

    public AppWidgetAgendaSimpleView(Context context, int appWidgetId) {
        super(context, appWidgetId);
    }

    public AppWidgetAgendaSimpleView(Context context, int appWidgetIds[]) {
        super(context, appWidgetIds);
    }

    @Override
    public void initSetting() {
        setViewSize(viewSize);
        setAfterDay(afterDay);
        setLayout(layout);
    }

    @Override
    public void applyTheme(Context context, int appWidgetId, int theme, RemoteViews views) {
        // Each icon is resolved per theme from a fixed index, so running applyTheme again with a
        // new theme replaces all five.
        views.setImageViewResource(R.id.agenda_setting, ConvertTextToImage.convertImageToImageId(context, theme, 9));
        views.setImageViewResource(R.id.agenda_write, ConvertTextToImage.convertImageToImageId(context, theme, 13));
        views.setImageViewResource(R.id.widget_agenda_arrow_up, ConvertTextToImage.convertImageToImageId(context, theme, 17));
        views.setImageViewResource(R.id.widget_agenda_arrow_down, ConvertTextToImage.convertImageToImageId(context, theme, 18));
        views.setImageViewResource(R.id.widget_agenda_degree_icon, ConvertTextToImage.convertImageToImageId(context, theme, 29));

        Time time = new Time(TimeUtils.getTimeZone(context));
        time.set(System.currentTimeMillis());
        // Day number and weekday are drawn into bitmaps rather than text views, and each call
        // reads the clock separately.
        views.setImageViewBitmap(R.id.widget_agenda_day, ConvertTextToImage.convertNumberToBitmap(context, theme, System.currentTimeMillis(), 5, 6));
        views.setImageViewBitmap(R.id.widget_agenda_date, ConvertTextToImage.convertTextToBitmap(context, theme, System.currentTimeMillis(), "E", 5));

        // bg image
        int mWidth = (int) mContext.getResources().getDimension(R.dimen.app_widget_agenda_simple_container_width);
        int mHeight = (int) mContext.getResources().getDimension(R.dimen.app_widget_agenda_simple_container_height);
        // Unlike the Today view, the tile width gets an extra 5 dp converted to pixels.
        int mTileWidth = (int) mContext.getResources().getDimension(R.dimen.app_widget_agenda_simple_tile_width) + CommonUtils.convertDipToPixels(context, 5);
        int mTileHeight = (int) mContext.getResources().getDimension(R.dimen.app_widget_agenda_simple_tile_height);
        // Radii are four x/y pairs: the tile array rounds only the first and last pair, and the
        // content array rounds all four.
        float[] mTileRoundedCorners = new float[]{mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius};
        float[] mContentRoundedCorners = new float[]{mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius};

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Cast to int before being stored as float, so a margin of 16.7 px becomes 16.0.
        float margin = (int) context.getResources().getDimension(R.dimen.app_widget_margin);

        // Replaces the container width from resources with the screen width less both margins.
        // Example: 1080 px wide with margin 16 gives 1080 - (int)(16.5 * 2) = 1080 - 33 = 1047.
        mWidth = dm.widthPixels - (int) ((margin + 0.5f) * 2f);

        Bitmap bitmap = AgendaModelSet.makeBgViewContent(context, appWidgetId, mWidth, mHeight, mTileWidth, mTileHeight, mTileRoundedCorners, mContentRoundedCorners);
        Bitmap headerBitmap = AgendaModelSet.makeBgViewHeader(context, appWidgetId, mWidth, mHeight, mTileWidth, mTileHeight, mTileRoundedCorners, mContentRoundedCorners);

        Uri contentURI;
        // When no background bitmap is produced, bg_image_view keeps whatever it showed before.
        if (bitmap != null) {
            String bgfilename = URI_BG + theme;
            saveBitmapToURI(context, bitmap, bgfilename);
            // Recycled right after saving, so the bitmap must not be touched again; only the file
            // is used from here on.
            bitmap.recycle();
            contentURI = Uri.fromFile(new File(context.getFilesDir(), bgfilename));
            views.setViewVisibility(R.id.bg_image_view, View.VISIBLE);
            // ImageView ignores a URI equal to its current one, so setting an empty URI first
            // makes it reload the rewritten file under the same name.
            views.setImageViewUri(R.id.bg_image_view, Uri.parse(""));
            views.setImageViewUri(R.id.bg_image_view, contentURI);
        }

        if (headerBitmap != null) {
            String headerfilename = URI_HEADER+theme;
            saveBitmapToURI(context, headerBitmap, headerfilename);
            headerBitmap.recycle();

            // Themes 0 and 1 hide the header, even though its file was already written above.
            switch (theme){
                case 0:
                case 1:
                    views.setViewVisibility(R.id.widget_header, View.GONE);
                    break;
                default:
                    contentURI = Uri.fromFile(new File(context.getFilesDir(), headerfilename));
                    views.setViewVisibility(R.id.widget_header, View.VISIBLE);
                    views.setImageViewUri(R.id.widget_header, Uri.parse(""));
                    views.setImageViewUri(R.id.widget_header, contentURI);
                    break;
            }


        }

    }

    @Override
    public Class getProviderClass() {
        return AppWidgetAgendaSimpleProvider.class;
    }

    @Override
    public void notifyWeatherView(Context context, int appWidgetId, int theme, RemoteViews views) {
        DebugUtils.e("widget", "weatherType=" + weatherType);
        AppWidgetAgendaResourceFactory.AppWidgetAgendaResource resFactory = AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(theme);
        // -1 shows the progress bar, -2 hides the whole weather area, and any other value is
        // treated as weather data.
        if (weatherType != -2 && weatherType != -1) {
            views.setViewVisibility(R.id.progress_bar, View.GONE);
            if (views != null) {
                views.setTextViewText(R.id.widget_agenda_degree, weatherTemp);
                views.setTextColor(R.id.widget_agenda_degree, resFactory.getDefaultTextColor());
                int id = ConvertTextToImageHelper.getInstance().getIconResource(context, theme, weatherIcon);
                Bitmap bitmap = WeatherHelper.getInstance().getBitmap(context, id, weatherType);
                // ARGB_4444 stores 2 bytes per pixel, so the copy put into the RemoteViews is at
                // most half the size of an ARGB_8888 source.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                views.setImageViewBitmap(R.id.widget_agenda_whether, bitmap);
                views.setViewVisibility(R.id.widget_agenda_degree, View.VISIBLE);
                views.setViewVisibility(R.id.widget_agenda_whether, View.VISIBLE);
                views.setViewVisibility(R.id.widget_agenda_degree_icon, View.VISIBLE);
                views.setViewVisibility(R.id.widget_agenda_degree_layout, View.VISIBLE);
            }
        } else if (weatherType == -2){
            views.setViewVisibility(R.id.progress_bar, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_degree_icon, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_degree, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_whether, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_degree_layout, View.GONE);
        } else {
            views.setViewVisibility(R.id.progress_bar, View.VISIBLE);
            views.setViewVisibility(R.id.widget_agenda_degree_icon, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_degree, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_whether, View.GONE);
            views.setViewVisibility(R.id.widget_agenda_degree_layout, View.GONE);
        }
    }

    /**
     * The arrow icons use indices 43/45 and 47/49 for enabled and disabled states, the same as in
     * the Today view.
     */
    @Override
    public int getPrevDisableIcon(int themeType) {
        return ConvertTextToImageHelper.getInstance().getIconResource(mContext, themeType, 45);
    }

    @Override
    public int getPrevIcon(int themeType) {
        return ConvertTextToImageHelper.getInstance().getIconResource(mContext, themeType, 43);
    }

    @Override
    public int getNextDisableIcon(int themeType) {
        return ConvertTextToImageHelper.getInstance().getIconResource(mContext, themeType, 49);
    }

    @Override
    public int getNextIcon(int themeType) {
        return ConvertTextToImageHelper.getInstance().getIconResource(mContext, themeType, 47);
    }

}
