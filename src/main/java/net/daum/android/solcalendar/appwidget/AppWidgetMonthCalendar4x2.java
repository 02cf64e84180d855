/*
 * Draws a 4x2 month-calendar home-screen widget into a single bitmap and wires its buttons to
 * intents that come back to this provider. update pushes the RemoteViews built by getRemoteViews.
 * That method reads the widget's saved theme and transparency, paints the themed background, the
 * inherited date grid and digit images for month and year, then attaches click handlers. The arrow
 * buttons broadcast the shown month's time to onReceive, which shifts it by one month and calls
 * update for the matching widget; settings, preference, date and time-zone broadcasts also end in
 * update. The widget id carried in each intent and action keeps several placed widgets apart.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class AppWidgetMonthCalendar4x2 extends AppWidgetMonthCalendar2x2 {
    private static final String TAG = "AppWidgetMonthCalendar4x2";

	/**
	 * Every theme gets the same geometry values; only the layout, background colour, pattern
	 * drawable and the four colour strings change. Ids 2 and 3 use their own yellow and blue
	 * layouts and 1 is the white variant. Any other id, including unknown ones, falls back to the
	 * black scheme.
	 */
	@Override
	public CalendarWidgetStyle getStyle(final int themeId) {
		final float W = 320f;
		final float H = 183f;
		final float WC = 45f;
		final float HC = 25f;
		final float SIZE = 18f;
		final float SELECT_R = 16.5f;
		
        if (2 == themeId) {
        	return new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_4x2_yellow,
        			"#FDFFD8", R.drawable.widjet_img_patern_yellow, W, H, WC, HC, SIZE, SELECT_R,
        			"#AB9449","#FFFFFF", "#F55353", "#AB9449");
        } else if (3 == themeId) {
        	return new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_4x2_blue,
        			"#EEF8FF", R.drawable.widjet_img_patern_blue, W, H, WC, HC, SIZE, SELECT_R,
        			"#1B607F","#FFFFFF", "#F55353", "#1B607F");
        } else if (1 == themeId){
        	return new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_4x2,
        			"#FFFFFF", -1, W, H, WC, HC, SIZE, SELECT_R,
        			"#000000","#FFFFFF", "#F55353", "#1B607F");
        } else {
        	return new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_4x2,
        			"#000000", -1, W, H, WC, HC, SIZE, SELECT_R,
        			"#FFFFFF","#888888", "#F55353", "#FFFFFF");
        }
    }
	
	@Override
	protected void update(final Context context, Calendar cal, final int appWidgetId) {
	    // Id 0 is not drawn here; onReceive uses 0 as the default when an intent carries no id.
	    if (context == null || appWidgetId == 0) {
	        return;
	    }
		
		// A null calendar means the current date and time.
		if (cal == null) cal = GregorianCalendar.getInstance();
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, cal, appWidgetId));
	}

	@Override
	protected RemoteViews getRemoteViews(final Context context, final Calendar calendar, final int appWidgetId) {
		// The theme id selects both the style and every image resource below, so the layout and
		// the drawables always come from the same theme.
		int themeId = getPreferenceThemeId(context, appWidgetId);
        final CalendarWidgetStyle style = getStyle(themeId);
        final RemoteViews views = new RemoteViews(context.getPackageName(), style.layoutResId);
        
		final Bitmap.Config config;
        // Devices below API level 13 get ARGB_4444 bitmaps, which use two bytes per pixel instead
        // of the four of ARGB_8888.
        if (Build.VERSION.SDK_INT < 13) {
        	config = Bitmap.Config.ARGB_4444;
		} else {
			config = Bitmap.Config.ARGB_8888;
		}

        Bitmap masterBitmap = null;
        Bitmap bgResBitmap = null;
        final float likelyDisplayDensity = 0.5f;
        final Resources resources = context.getApplicationContext().getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final float density = dm.density;
        // k scales the 600x336 fallback size with screen density: at density 2.0 k is 1.0 and the
        // bitmap is 600x336, and at 3.0 it is 900x504.
        final float k = density * likelyDisplayDensity;

        try {
            // An OutOfMemoryError from the decode is logged and swallowed, so the widget still
            // renders on a blank background instead of crashing the provider.
            bgResBitmap = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getResourceIdBy(themeId, 52));
        } catch (OutOfMemoryError e) {
        	DebugUtils.d(getClass().getSimpleName(), e);
        }
        
        // A failed decode is replaced by an empty bitmap of the fallback size, so the width and
        // height calls below never see null.
        if (bgResBitmap == null) {
            bgResBitmap = Bitmap.createBitmap((int)(600 * k), (int)(336 * k), config);
        }

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int date = calendar.get(Calendar.DATE);

        try {
            // The output matches the background's pixel size. If createBitmap rejects those
            // dimensions it retries with the density-scaled size, and if that also throws it uses
            // a fixed 600x336.
            masterBitmap = Bitmap.createBitmap(bgResBitmap.getWidth() , bgResBitmap.getHeight(), config);
        } catch (IllegalArgumentException illegalArgumentException) {
            final int width = (int)(600 * k);
            final int height  = (int)(336 * k);
            try {
                masterBitmap = Bitmap.createBitmap(width, height, config);
            } catch (Exception e) {
            	masterBitmap = Bitmap.createBitmap(600, 336, config);
            }
        }
        
        Canvas layoutCanvas = new Canvas(masterBitmap);
        layoutCanvas.save();
        Paint bp = new Paint();

        // 투명 백그라운드
		final int bgAlpha = getPreferenceAlphaValue(context, appWidgetId);
        // The stored alpha applies only to the background; digits drawn later with a null paint
        // stay fully opaque.
        bp.setAlpha(bgAlpha);
        layoutCanvas.drawBitmap(bgResBitmap, 0, 0, bp);
        
        // 날짜
        final Canvas dateCellCanvas = new Canvas(masterBitmap); // 날짜 셀 전용 축소 캔버스
        final float mulWidthKoeff = 0.666f;
        final float mulHeightKoeff = 0.666f;
        // Scaling only this second canvas shrinks everything drawDateCells paints to about two
        // thirds, while layoutCanvas keeps drawing the month and year at full size on the same
        // bitmap.
        dateCellCanvas.scale(mulWidthKoeff, mulHeightKoeff);

        final float startX = 130.5f;
        final float startY = 40.0f;
        // The start coordinates are converted to pixels before being handed over, so they are
        // multiplied by the 0.666 canvas scale as well.
        drawDateCells(dateCellCanvas, context, style, year, month, date, CommonUtils.convertDipToPixels(context, startX), CommonUtils.convertDipToPixels(context, startY));
        
        int beforeDotX = CommonUtils.convertDipToPixels(context, 33.966f);  // 달력 이미지 좌표계산
        int beforeDotY = CommonUtils.convertDipToPixels(context, 66.6f);
        
        // Yellow and blue themes start the month digits further left, at 23.31 dp instead of
        // 33.966 dp.
        if( 2 == themeId || 3 ==themeId ){ //노란색 컬러, 파란색 컬러
        	beforeDotX = CommonUtils.convertDipToPixels(context, 23.31f);
        }
        
        // Calendar months are 0-based, so 1 is added; months 10 to 12 yield two characters and
        // take the two-digit branch.
        final String month_calendar_str = String.valueOf(calendar.get(Calendar.MONTH)+1);  // 이미지를 그려줌
        final int month_k = Integer.parseInt(String.valueOf(month_calendar_str.charAt(0)));
        
        // For two digits the pair starts 7 dp left of the single-digit spot and the first image
        // moves another 2 dp left. The second image is placed right after the first's width plus 1
        // dp. Example: November gives "11", so both images are the resource for digit 1.
        if (month_calendar_str.length() == 2) {
        	int x = beforeDotX - CommonUtils.convertDipToPixels(context, 7.0f);
        	int k_2 = Integer.parseInt(String.valueOf(month_calendar_str.charAt(1)));
        	
            // The month digits are requested with 19, the year digits below with 20.
            Bitmap bit_k_val_num = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId( themeId, 19, month_k));
            Bitmap bit_k_2_val_num = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId( themeId, 19, k_2));

    		layoutCanvas.drawBitmap(bit_k_val_num, x-CommonUtils.convertDipToPixels(context, 2f), beforeDotY, null);
            layoutCanvas.drawBitmap(bit_k_2_val_num, x+bit_k_val_num.getWidth()+CommonUtils.convertDipToPixels(context, 1.0f), beforeDotY, null);
        }else{
	        Bitmap bit_k_val_num = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId( themeId, 19, month_k));
			layoutCanvas.drawBitmap(bit_k_val_num, beforeDotX, beforeDotY, null);  // NUMBER (월) 이미지를 그려줌
        }

		// Only the first four characters of the year are drawn, so the year must have at least
		// four digits. Each character is passed as a string, whereas the month digits are passed
		// as ints.
		String exYear =  String.valueOf(calendar.get(Calendar.YEAR));
		Bitmap bit_val_num_y_1 	= BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(themeId, 20, String.valueOf(exYear.charAt(0))));
		Bitmap bit_val_num_y_2 	= BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(themeId, 20, String.valueOf(exYear.charAt(1))));
		Bitmap bit_val_num_y_3 	= BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(themeId, 20, String.valueOf(exYear.charAt(2))));
		Bitmap bit_val_num_y_4 	= BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(themeId, 20, String.valueOf(exYear.charAt(3))));
        
		// 이미지를 그려줌
		if ( 2 == themeId || 3 ==themeId ){
			// The year line sits 35 dp below the month and starts 3 dp (yellow, blue) or 2 dp left
			// of it. Each digit is placed at the first digit's width times its index plus a gap in
			// raw pixels, not dp, so the gaps do not scale with density. Yellow and blue add 3 px
			// before the second digit and 7 px before the third and fourth.
			beforeDotX = beforeDotX - CommonUtils.convertDipToPixels(context, 3.0f);
			beforeDotY = beforeDotY + CommonUtils.convertDipToPixels(context, 35.0f);
			layoutCanvas.drawBitmap(bit_val_num_y_1, beforeDotX, beforeDotY, null);
			layoutCanvas.drawBitmap(bit_val_num_y_2, beforeDotX+3+bit_val_num_y_1.getWidth(), beforeDotY, null);
			layoutCanvas.drawBitmap(bit_val_num_y_3, beforeDotX+7+(bit_val_num_y_1.getWidth()*2), beforeDotY, null);
			layoutCanvas.drawBitmap(bit_val_num_y_4, beforeDotX+7+(bit_val_num_y_1.getWidth()*3), beforeDotY, null);
		} else {
			beforeDotX = beforeDotX - CommonUtils.convertDipToPixels(context, 2.0f);
			beforeDotY = beforeDotY + CommonUtils.convertDipToPixels(context, 35.0f);
			layoutCanvas.drawBitmap(bit_val_num_y_1, beforeDotX, beforeDotY, null);
			layoutCanvas.drawBitmap(bit_val_num_y_2, beforeDotX+3+bit_val_num_y_1.getWidth(), beforeDotY, null);
			layoutCanvas.drawBitmap(bit_val_num_y_3, beforeDotX+3+(bit_val_num_y_1.getWidth()*2), beforeDotY, null);
			layoutCanvas.drawBitmap(bit_val_num_y_4, beforeDotX+3+(bit_val_num_y_1.getWidth()*3), beforeDotY, null);
		}
		
        layoutCanvas.restore();
        
        // The finished bitmap becomes the bg image, so the whole calendar face is one image, and
        // it is also the body click target set below.
        views.setImageViewBitmap(R.id.bg, masterBitmap);

        // 설정버튼 클릭처리 
        Intent settingIntent = new Intent(context, AppWidgetConfigurationActivity.class);
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingIntent.putExtra("appWidgetProvider", getClass().getCanonicalName());
        // The configuration screen receives the widget id, the canonical name of the concrete
        // provider class and the shown time.
        settingIntent.putExtra("EXTRA_CURRENT_CALENDAR", calendar.getTimeInMillis());
        
        // 인텐트 캐시때문에 임의의 부가처리 (appWidgetId 변환대응)
        settingIntent.setAction("net.daum.android.solcalendar.appwidget.configuration.updated" + appWidgetId);
        
        // PendingIntents that differ only in extras are matched as the same, so the id-suffixed
        // action keeps each widget's intent separate. FLAG_UPDATE_CURRENT replaces the stored
        // extras with the current month on each redraw.
        views.setOnClickPendingIntent(R.id.setting_fake_btn, PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        // 달력 우측 화살표 클릭처리 
        Intent nextCalIntent = new Intent(context, getClass());
        nextCalIntent.putExtra("EXTRA_CURRENT_CALENDAR", calendar.getTimeInMillis());
        nextCalIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // 인텐트 캐시때문에 임의의 부가처리 (appWidgetId 변환대응)
        nextCalIntent.setAction("net.daum.android.solcalendar.appwidget.CAL_NEXT" + appWidgetId);
        // Request codes 1 and 2 and the distinct actions keep the next and previous broadcasts
        // apart. Both carry the shown time, and onReceive adds or subtracts one month from it.
        views.setOnClickPendingIntent(R.id.btn_arr_next_btn, PendingIntent.getBroadcast(context, 1, nextCalIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        // 달력 좌측 화살표 클릭처리 
        Intent prevCalIntent = new Intent(context, getClass());
        prevCalIntent.putExtra("EXTRA_CURRENT_CALENDAR", calendar.getTimeInMillis());
        prevCalIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // 인텐트 캐시때문에 임의의 부가처리 (appWidgetId 변환대응)
        prevCalIntent.setAction("net.daum.android.solcalendar.appwidget.CAL_PREV" + appWidgetId);
        views.setOnClickPendingIntent(R.id.btn_arr_prev_btn, PendingIntent.getBroadcast(context, 2, prevCalIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // 바디 클릭처리
        final Intent onMainViewClickIntent = CalendarActivity.newLaunchIntent(context, 1, calendar.getTimeInMillis());
        
        onMainViewClickIntent.setAction("calling_activity_from_calendar" + appWidgetId); // 인텐트 캐시때문에 임의의 부가처리 (appWidgetId 변환대응)
        // If CalendarActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
        // activities above it rather than stacking another copy on top.
        onMainViewClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared with the settings intent; their different target classes and
        // actions keep the two PendingIntents distinct.
        final PendingIntent callMainViewPendingIntent = PendingIntent.getActivity(context, 0, onMainViewClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.bg, callMainViewPendingIntent);
        
        return views;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Any exception, such as a null id array, is logged and ends the loop, so widgets after a
        // failing one report nothing.
        try {
            for (int i = 0; i < appWidgetIds.length; ++i) {
                int appWidgetId = appWidgetIds[i];
                final SharedPreferences sharedPreferences = PreferenceUtils.getAppWidgetSharedPreference(context,appWidgetId);
                final int themeType = sharedPreferences.getInt("app_widget_theme", -1);
    		    boolean isAppWidgetInstance = true;

                // A widget whose preferences hold no theme value reads -1 and is skipped, so only
                // widgets with a stored theme report an uninstall event.
                if (themeType == -1)                    isAppWidgetInstance=false;
		        
                if( isAppWidgetInstance ){
                	final String tiara_string = "app_widget_simple_month_4x2_uninstalled";
                    final TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder
                            .createPageParamBuilder("SolCalendar", "widget", tiara_string,
                                                    System.currentTimeMillis(), null);
                    TiaraManager.getInstance().trackEvent(builder);
                }
            }
        } catch (Exception e) {
        	DebugUtils.e(TAG, e);
        }
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // The base class handles the broadcast first; the loop below then runs once for every
        // placed instance of this provider class.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

        for (int i=0; i<appWidgetIds.length; i++) {
            final int appWidgetId = appWidgetIds[i];
            // A missing id extra reads as 0 and lets the action apply to every widget; otherwise
            // only the widget whose id matches is redrawn.
            final int intentAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            boolean works = (intentAppWidgetId == 0) || (appWidgetId == intentAppWidgetId);
            
            // Actions are matched by prefix because the widget id is appended to them, for example
            // CAL_NEXT42 for widget 42.
            if (works && (action.startsWith("net.daum.android.solcalendar.appwidget.CAL_NEXT") || action.startsWith("net.daum.android.solcalendar.appwidget.CAL_PREV"))) {
                int until = action.startsWith("net.daum.android.solcalendar.appwidget.CAL_NEXT") ? 1 : -1;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(intent.getLongExtra("EXTRA_CURRENT_CALENDAR", cal.getTimeInMillis()));
                // The shown time comes from the extra, or from now if the extra is absent.
                // Calendar.add keeps the day valid, so January 31 plus one month becomes the last
                // day of February.
                cal.add(Calendar.MONTH, until);
                
                update(context, cal, appWidgetId);
            } else if (works && action.startsWith("net.daum.android.solcalendar.appwidget.configuration.updated")) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(intent.getLongExtra("EXTRA_CURRENT_CALENDAR", cal.getTimeInMillis()));
                
                // Redraws the month the intent carries, without shifting it.
                update(context, cal, appWidgetId);
            } else if (action.equals("net.daum.android.solcalendar.appwidget.preference.changed")
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // These broadcasts skip the id check and reset every widget of this provider to
                // the current date.
                update(context, Calendar.getInstance(), appWidgetId);
            }
        }
	}
}
