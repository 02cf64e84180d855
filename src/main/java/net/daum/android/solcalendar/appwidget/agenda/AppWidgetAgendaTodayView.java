/*
 * Sets up and themes the Today agenda widget, reusing the Simple view's flow with a one-day,
 * five-row configuration and the type3 layout. applyTheme sets themed icons and renders background
 * and header bitmaps to per-theme files shown by URI, but draws no day or weekday bitmaps.
 * notifyWeatherView switches between a data block with temperature, icon and city, a no-data icon,
 * and a progress bar, according to the inherited weatherType. A missing weather bitmap falls back
 * to the no-data icon instead of failing.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.ConvertTextToImageHelper;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.weather.WeatherHelper;

public class AppWidgetAgendaTodayView extends AppWidgetAgendaViewAbstract {

    /**
     * Passed to setAfterDay and setViewSize in initSetting, giving one day and five rows.
     */
    private final int mAfterDay = 1;
    private final int mViewSize = 5;

    private int weatherIcon = 41;

    /**
     * The appended theme number keeps one file per theme, and the type3 names keep these apart
     * from the Simple view's files.
     */
    private final String URI_BG = "calendar_bg_type3_";
    private final String URI_HEADER = "calendar_header_type3_";

    private int layout = R.layout.app_widget_agenda_layout_type3;

    public AppWidgetAgendaTodayView(Context context, int appWidgetId) {
        super(context, appWidgetId);
    }

    public AppWidgetAgendaTodayView(Context context, int appWidgetIds[]) {
        super(context, appWidgetIds);
    }

    @Override
    public void initSetting() {
        setViewSize(mViewSize);
        setAfterDay(mAfterDay);
        setLayout(layout);
    }

    @Override
    public void applyTheme(Context context, int appWidgetId, int theme, RemoteViews views) {
        views.setImageViewResource(R.id.agenda_setting, ConvertTextToImage.convertImageToImageId(context, theme, 9));
        views.setImageViewResource(R.id.agenda_write, ConvertTextToImage.convertImageToImageId(context, theme, 13));
        views.setImageViewResource(R.id.widget_agenda_arrow_up, ConvertTextToImage.convertImageToImageId(context, theme, 17));
        views.setImageViewResource(R.id.widget_agenda_arrow_down, ConvertTextToImage.convertImageToImageId(context, theme, 18));
        views.setImageViewResource(R.id.widget_agenda_degree_icon, ConvertTextToImage.convertImageToImageId(context, theme, 29));

        // bg image
        int mWidth = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_today_container_width);
        int mHeight = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_today_container_height);
        // No extra 5 dp here, unlike the Simple view's tile width.
        int mTileWidth = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_today_tile_width);
        int mTileHeight = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_today_tile_height);
        float[] mTileRoundedCorners = new float[]{mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius};
        float[] mContentRoundedCorners = new float[]{mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius};

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Kept as a float, so fractions count. Example: 16.4 px gives (int)(16.9 * 2) = 33 px
        // taken off the screen width.
        float margin = context.getResources().getDimension(R.dimen.app_widget_margin);

        // Overrides the width read from resources; the bitmaps always span the screen width less
        // both margins.
        mWidth = dm.widthPixels - (int) ((margin + 0.5f) * 2f);

        Bitmap bitmap = AgendaModelSet.makeBgViewContent(context, appWidgetId, mWidth, mHeight, mTileWidth, mTileHeight, mTileRoundedCorners, mContentRoundedCorners);
        Bitmap headerBitmap = AgendaModelSet.makeBgViewHeader(context, appWidgetId, mWidth, mHeight, mTileWidth, mTileHeight, mTileRoundedCorners, mContentRoundedCorners);

        Uri contentURI;
        if (bitmap != null) {
            String bgfilename = URI_BG + theme;
            saveBitmapToURI(context, bitmap, bgfilename);
            bitmap.recycle();
            contentURI = Uri.fromFile(new File(context.getFilesDir(), bgfilename));
            views.setViewVisibility(R.id.bg_image_view, View.VISIBLE);
            // Clearing to an empty URI first forces the ImageView to reload, since the file name
            // stays the same when it is rewritten.
            views.setImageViewUri(R.id.bg_image_view, Uri.parse(""));
            views.setImageViewUri(R.id.bg_image_view, contentURI);
        }

        if (headerBitmap != null) {
            String headerfilename = URI_HEADER+theme;
            saveBitmapToURI(context, headerBitmap, headerfilename);
            headerBitmap.recycle();

            // Themes 0 and 1 hide the header image; all other themes show the saved file.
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
        return AppWidgetAgendaTodayProvider.class;
    }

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

    @Override
    public void notifyWeatherView(Context context, int appWidgetId, int theme, RemoteViews views) {
        AppWidgetAgendaResourceFactory.AppWidgetAgendaResource resFactory = AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(theme);
        // Any value other than -1 and -2 counts as available weather data.
        if (weatherType != -2 && weatherType != -1) {
            if (views != null) {
                // If getBitmap returns null, bitmap.copy throws, and the catch switches to the
                // no-data icon. Text set before that point stays in the views but is hidden.
                try {
                    views.setTextViewText(R.id.widget_agenda_degree, weatherTemp);
                    views.setTextColor(R.id.widget_agenda_degree, resFactory.getDefaultTextColor());
                    int id = ConvertTextToImageHelper.getInstance().getIconResource(mContext, theme, weatherIcon);
                    Bitmap bitmap = WeatherHelper.getInstance().getBitmap(context, id, weatherType);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                    views.setImageViewBitmap(R.id.widget_agenda_whether, bitmap);
                    // Only this view shows the city name, colored like the temperature.
                    views.setTextViewText(R.id.widget_agenda_zone, weatherCity);
                    views.setTextColor(R.id.widget_agenda_zone, resFactory.getDefaultTextColor());
                    views.setViewVisibility(R.id.progress_bar, View.GONE);
                    views.setViewVisibility(R.id.widget_weather_nodata, View.GONE);
                    views.setViewVisibility(R.id.widget_weather_data, View.VISIBLE);
                } catch (NullPointerException e) {
                    views.setViewVisibility(R.id.progress_bar, View.GONE);
                    // Index 55 is the no-data icon here and in the -2 branch below.
                    views.setImageViewResource(R.id.widget_weather_nodata, ConvertTextToImage.getIconResource(context, theme, 55));
                    views.setViewVisibility(R.id.widget_weather_nodata, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_weather_data, View.GONE);
                }
            }
        } else if (weatherType == -2) {
            views.setViewVisibility(R.id.progress_bar, View.GONE);
            views.setImageViewResource(R.id.widget_weather_nodata, ConvertTextToImage.getIconResource(context, theme, 55));
            views.setViewVisibility(R.id.widget_weather_nodata, View.VISIBLE);
            views.setViewVisibility(R.id.widget_weather_data, View.GONE);
        } else {
            views.setViewVisibility(R.id.progress_bar, View.VISIBLE);
            views.setViewVisibility(R.id.widget_weather_nodata, View.GONE);
            views.setViewVisibility(R.id.widget_weather_data, View.GONE);

        }

    }

}
