/*
 * Renders one visual style of the agenda home-screen widget into RemoteViews. initSetting hands
 * the base class a fixed view size, a day range and a layout. applyTheme sets themed icons and
 * today's day and date images, then draws background and header bitmaps, saves them as files in
 * the app's files directory, and points image views at those file URIs. notifyWeatherView switches
 * the weather area between hidden, a progress bar, and a temperature with an icon, depending on
 * the inherited weatherType value.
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
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherHelper;

public class AppWidgetAgendaView extends AppWidgetAgendaViewAbstract {

	private final int mAfterDay = 14;
	private final int mViewSize = 14;
	/**
	 * Icon selector passed to getIconResource in notifyWeatherView to pick the themed weather icon
	 * base; it is not final, unlike the two settings above.
	 */
	private int weatherIcon = 40;
	private int layout = R.layout.app_widget_agenda_layout_type1;
	
	public AppWidgetAgendaView(Context context, int appWidgetId) {
		super(context, appWidgetId);
	}
	
	@Override
	public void initSetting() {
		setViewSize(mViewSize);
		setAfterDay(mAfterDay);
		setLayout(layout);
	}
	
	/**
	 * File-name prefixes; applyTheme appends themeType, so each theme writes its own file and
	 * files of other themes are left untouched.
	 */
	private final String URI_BG = "calendar_bg_type1_";
	private final String URI_HEADER = "calendar_header_type1_";
	
	public AppWidgetAgendaView(Context context, int[] appWidgetId) {
		super(context, appWidgetId);
	}	
	
	@Override
	public void applyTheme(Context context, int appWidget, int themeType, RemoteViews view){

		view.setImageViewResource(R.id.agenda_setting, ConvertTextToImage.convertImageToImageId(context, themeType, 10));
		view.setImageViewResource(R.id.agenda_write, ConvertTextToImage.convertImageToImageId(context, themeType, 14));
		view.setImageViewResource(R.id.widget_agenda_arrow_up, ConvertTextToImage.convertImageToImageId(context, themeType, 17));
		view.setImageViewResource(R.id.widget_agenda_arrow_down, ConvertTextToImage.convertImageToImageId(context, themeType, 18));
		view.setImageViewResource(R.id.widget_agenda_degree_icon, ConvertTextToImage.convertImageToImageId(context, themeType, 29));
		
        Time today = new Time(TimeUtils.getTimeZone(context));
        today.set(System.currentTimeMillis());     
        // Both images are drawn from System.currentTimeMillis() directly rather than from the Time
        // object built just above.
        view.setImageViewBitmap(R.id.widget_agenda_day, ConvertTextToImage.convertNumberToBitmap(context, themeType, System.currentTimeMillis(), 5, 6));
        view.setImageViewBitmap(R.id.widget_agenda_date, ConvertTextToImage.convertTextToBitmap(context, themeType, System.currentTimeMillis(), "E", 5));
				
		// 이미지 파일 생성
        int width = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_type1_container_width);
        int height = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_type1_container_height);
        int tile_width = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_type1_tile_width);
	    int tile_height = (int) context.getResources().getDimension(R.dimen.app_widget_agenda_type1_tile_height);
	    
	    // The first two and last two entries carry mCornerRadius and the middle four are zero,
	    // while radiusArray rounds all eight; both arrays go to the AgendaModelSet builders.
	    float[] tileRadiusArray = {
	    		mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius
	    };
	    float[] radiusArray = {
	    		mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius
	    };        
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float widthDimenPixcel = context.getResources().getDimension(R.dimen.app_widget_margin); 
        // The margin is rounded once by adding 0.5 before truncation and then doubled. For
        // example, widthPixels 1080 and a margin of 8.2 give (int)8.7 = 8, and 1080 - 16 = 1064.
        int realWidth = displayMetrics.widthPixels - (int)((widthDimenPixcel + 0.5f) * 2);        
        Bitmap bitmap = AgendaModelSet.makeBgViewContent(context, appWidget, realWidth, height, tile_width, tile_height, tileRadiusArray, radiusArray);
        Bitmap header_bitmap = AgendaModelSet.makeBgViewHeader(context, appWidget, realWidth, height, tile_width, tile_height, tileRadiusArray, radiusArray);
        String bgfilename = URI_BG+themeType;
        String headerfilename = URI_HEADER+themeType;
        if(bitmap!=null){
        	saveBitmapToURI(context, bitmap, bgfilename);
        	// The bitmap is already written to its file, so recycling it here frees its pixels;
        	// the view then reads the file through a URI instead of the bitmap.
        	bitmap.recycle();
        	
            String filename = URI_BG+themeType;
            Uri contentURI = Uri.fromFile(new File(context.getFilesDir(), filename));
            view.setViewVisibility(R.id.bg_image_view, View.VISIBLE);
            // Setting an empty URI first means the following call sets a new value rather than the
            // same one. This helps the image view load the file again even though its name, and so
            // its URI, is unchanged from the last update.
            view.setImageViewUri(R.id.bg_image_view, Uri.parse(""));
            view.setImageViewUri(R.id.bg_image_view, contentURI);
        }
        if(header_bitmap!=null) {
        	saveBitmapToURI(context, header_bitmap, headerfilename);
        	header_bitmap.recycle();
        	
        	// 0Black 와 1White 일때에는 배경이 없는것이기 때문에 해더가 필요 없다.
        	if(themeType == 0 || themeType == 1) {
        		view.setViewVisibility(R.id.widget_header, View.GONE);
        	}
        	else {                		
        		String hfilename = URI_HEADER+themeType;
                Uri hcontentURI = Uri.fromFile(new File(context.getFilesDir(), hfilename));
                view.setViewVisibility(R.id.widget_header, View.VISIBLE);
                view.setImageViewUri(R.id.widget_header, Uri.parse(""));
                view.setImageViewUri(R.id.widget_header, hcontentURI);
        	}
            // Color.alpha(0) returns 0, so the main layout's background colour becomes fully
            // transparent. This only happens when a header bitmap was produced.
            view.setInt(R.id.main_layout,"setBackgroundColor", android.graphics.Color.alpha(0));
        }
	}
    
    @Override
    public int getPrevDisableIcon(int theme){
    	return ConvertTextToImageHelper.getInstance().getIconResource(mContext, theme, 44);
    }
    
    @Override
    public int getPrevIcon(int theme){
    	return ConvertTextToImageHelper.getInstance().getIconResource(mContext, theme, 42);
    }
    
    @Override
    public int getNextDisableIcon(int theme){
    	return ConvertTextToImageHelper.getInstance().getIconResource(mContext, theme, 48);
    }
    
    @Override
    public int getNextIcon(int theme){
    	return ConvertTextToImageHelper.getInstance().getIconResource(mContext, theme, 46);
    }
    
    @Override
    public Class getProviderClass(){
    	return AppWidgetAgendaProvider.class;
    }
    
    @Override
    public void notifyWeatherView(Context context, int appWidget, int themeType, RemoteViews rv) {
    	// The resource set supplies the default text colour used for the temperature below.
    	AppWidgetAgendaResourceFactory.AppWidgetAgendaResource resource = AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(themeType);
    	
        //-2 이면 날씨 표시 no
        //-1 이면 progress
        if(weatherType == -2 || weatherType == -1){
            if(weatherType == -2) { // no 표시
                // The -2 and -1 branches differ only in the progress bar; both hide the degree
                // icon, the temperature, the weather image and their layout.
                rv.setViewVisibility(R.id.progress_bar, View.GONE);

                rv.setViewVisibility(R.id.widget_agenda_degree_icon, View.GONE);
                rv.setViewVisibility(R.id.widget_agenda_degree, View.GONE);
                rv.setViewVisibility(R.id.widget_agenda_whether, View.GONE);
                rv.setViewVisibility(R.id.widget_agenda_degree_layout, View.GONE);
            }
            else { // progress bar 표시
                rv.setViewVisibility(R.id.progress_bar, View.VISIBLE);

                rv.setViewVisibility(R.id.widget_agenda_degree_icon, View.GONE);
                rv.setViewVisibility(R.id.widget_agenda_degree, View.GONE);
                rv.setViewVisibility(R.id.widget_agenda_whether, View.GONE);
                rv.setViewVisibility(R.id.widget_agenda_degree_layout, View.GONE);
            }
        }
        else{ // 날씨 표시
            // Any value other than -2 or -1 is passed to WeatherHelper as the condition for
            // choosing the icon bitmap.
            rv.setViewVisibility(R.id.progress_bar, View.GONE);

            if(rv != null){
                rv.setTextViewText(R.id.widget_agenda_degree, weatherTemp);
                rv.setTextColor(R.id.widget_agenda_degree, resource.getDefaultTextColor());
                Bitmap weatherIconBit = WeatherHelper.getInstance().getBitmap(context, ConvertTextToImageHelper.getInstance().getIconResource(mContext, themeType, weatherIcon), weatherType);

                // The copy is an immutable ARGB_4444 bitmap, which uses half the bytes per pixel
                // of ARGB_8888, so less image data goes into the RemoteViews.
                weatherIconBit = weatherIconBit.copy(Bitmap.Config.ARGB_4444, false);
                
                rv.setImageViewBitmap(R.id.widget_agenda_whether, weatherIconBit);
                rv.setViewVisibility(R.id.widget_agenda_whether, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_agenda_degree_icon, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_agenda_degree, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_agenda_degree_layout, View.VISIBLE);
            }
        }
    }
}
