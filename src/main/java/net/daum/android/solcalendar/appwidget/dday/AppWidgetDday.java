/*
 * Home-screen provider for a D-day widget that counts days to or from one calendar event chosen
 * per widget. For each widget id it reads that widget's style and event id from its own
 * preferences, draws the background into a bitmap and looks the event up in the Calendar provider.
 * It then shows the event's title, date and D-day label, or an add-event prompt when no event is
 * set or the stored one is gone or deleted. onReceive redraws every instance on update, date and
 * provider broadcasts, or one instance on its own update action. The three style preferences can
 * be exported to and imported from JSON, and installs and removals are reported to Analytics.
 */
package net.daum.android.solcalendar.appwidget.dday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.buzz.AbsBuzzConfigDataProvider;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.SnapshotSendable;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppWidgetDday extends AbsBuzzConfigDataProvider implements SnapshotSendable {

	/**
	 * Column order matters: updateWidget reads the title at index 1, the start time at 2 and the
	 * deleted flag at 4 by position.
	 */
	private static final String[] eventProjection =
		new String[] {
	        CalendarContract.Events._ID,
	        CalendarContract.Events.TITLE,
	        CalendarContract.Events.DTSTART,
	        CalendarContract.Events.RRULE,
    		CalendarContract.Events.DELETED,	
	};
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager manag, int[] pIds ) {
	    super.onUpdate(context, manag, pIds) ;
	
    	Logger.info("onUpdate: widget count=" + pIds.length);
	
        // Each id is redrawn on its own, from its own preferences.
        for (int pId : pIds) {
        	updateWidget(context, pId);
        }
	}
	
	/**
	 * Builds the base views for both states: the background bitmap, the text colors and the empty
	 * add-event layout that updateWidget overwrites when a valid event is found. Type 0 and
	 * unknown types use the solid white shape, 1 the bordered shape, 2 a transparent one.
	 */
	private RemoteViews createWidgetViews(Context context, int appWidgetId) {
    	SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, appWidgetId);

    	int widgetType = pref.getInt("app_widget_dday_type", 0);
    	int widgetColor = pref.getInt("app_widget_dday_color", -1);

    	int widgetTransparency = pref.getInt("app_widget_dday_transparency", 0);
    	Logger.info("appWidgetId=" + appWidgetId + ", widgetType=" + widgetType + ", widgetColor=" + widgetColor + ", widgetTransparency=" + widgetTransparency);
    	
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dday_type_01);

		int res;
		switch (widgetType) {
		case 0: // DEFAULT (하얀배경, 검정글씨)  
			res = R.drawable.shape_oval_solid_white;
			// For type 0 the saved color is not the text color: white (0xFFFFFFFF, which is the -1
			// default) gives black text, any other color gives white text.
			widgetColor = (widgetColor == 0xFFFFFFFF ) ? 0xFF000000 : 0xFFFFFFFF;
			break;
		case 1:
			res = R.drawable.shape_oval_border;
			break;
		case 2:  // 배경 투명
			res = R.drawable.shape_transparent;
			break;
			// Unknown types land here and share case 3's drawable.
			default: // fallthrough
		case 3:
			res = R.drawable.shape_oval_solid_white;
			break;
		}

		// Set after the switch so type 0's flipped color is the one applied.
		views.setTextColor(R.id.widgetDdayTitle, widgetColor); 
		views.setTextColor(R.id.widgetDdayDate, widgetColor);
		views.setTextColor(R.id.widgetDdayDday, widgetColor);
		
		views.setTextViewText(R.id.widgetDdayTitle, "");
		views.setViewVisibility(R.id.widgetDdayDday, View.GONE);
		// 하나도 설정되어 있지 않다면 +버튼 이미지
		views.setViewVisibility(R.id.widgetDdayAddImage, View.VISIBLE);
		// Until a valid event is found, the date field shows the add-event text.
		views.setTextViewText(R.id.widgetDdayDate, context.getString(R.string.dday_add_event));

		Resources res1 = context.getResources();
		Drawable d = res1.getDrawable(res);
		// Transparency is a percentage turned into alpha: e.g. 30 gives 70*255/100 = 178, and 0
		// gives 255, fully opaque.
		d.setAlpha((100 - widgetTransparency) * 255 / 100);
		
		
		float size = context.getResources().getDimension(R.dimen.app_widget_dday_size);		
		// Square bitmap the size of app_widget_dday_size, truncated to whole pixels.
		Bitmap iconBitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(iconBitmap);

		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		
		if (widgetType == 0 || widgetType == 1) {
			// The color is read again because widgetColor may have been flipped for type 0; the
			// multiply filter tints the white or bordered shape with the saved color.
			int c = pref.getInt("app_widget_dday_color", -1);
			d.setColorFilter(c, PorterDuff.Mode.MULTIPLY);
		}
		d.draw(canvas);
		views.setImageViewBitmap(R.id.widgetDdayBg, iconBitmap);

    	return views;
	}
    
	/**
	 * Redraws one widget. With no stored event id (0) the base views from createWidgetViews are
	 * sent unchanged and a tap opens the configuration screen.
	 */
	private void updateWidget(Context context, int appWidgetId) {
		SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, appWidgetId);
		
    	long widgetEvnetId = pref.getLong("app_widget_dday_event_id", 0);
    	boolean setAsOne = pref.getBoolean("app_widget_dday_set_as_one", false);
    	
    	Logger.info("appWidgetId=" + appWidgetId + ", widgetEvnetId=" + widgetEvnetId );
    	
    	RemoteViews views = createWidgetViews(context, appWidgetId);

		// Open configure launcher
		views.setOnClickPendingIntent(R.id.widgetDdayLayout, createConfigPendingIntent(context, Integer.valueOf(appWidgetId)));	
		
    	if (widgetEvnetId != 0) {
    		// DB검색
    		//		등록된 이벤트가 유효하다면 
    		//			위젯에 해당 이벤트의 정보 보여주기
    		//		유효하지 않다면 
    		//			이벤트 추가 화면 보여주기
    		String whereCondition = CalendarContract.Events._ID + "=" + widgetEvnetId;
    		Cursor cursor = context.getContentResolver().query(
    				CalendarContract.Events.CONTENT_URI, eventProjection,
    		        whereCondition, null, null);
	
    		
    		// Filled in only when the row exists and its DELETED column is 0; a missing row, a
    		// null cursor or a deleted event all take the else branch.
    		if (cursor != null && cursor.moveToFirst() && cursor.getInt(4) == 0) {
    			Logger.info("evnetCount>0 : fill TextView");
    			
    			String title = cursor.getString(1);
    			if (title == null) title = "";

    			Resources res = context.getResources();				
				views.setTextViewTextSize(R.id.widgetDdayTitle, TypedValue.COMPLEX_UNIT_SP, 15f);
    			// Width budget in sp-sized units: the dimension in pixels divided by
    			// scaledDensity, minus 25, e.g. 240 px at scaledDensity 2 gives 120 - 25 = 95. The
    			// measuring helpers use size 15 without density scaling, so both sides share one
    			// scale.
    			float desiredTitlePixels = res.getDimension(R.dimen.app_widget_dday_size) / res.getDisplayMetrics().scaledDensity - 25;
				// Titles over budget and longer than 12 characters are cut to 12 plus "..."; the
				// scale step below squeezes whatever still overflows.
				if(isTextTooWide(context, title, 15f, desiredTitlePixels) && title.length() > 12) {
					title = title.substring(0,12) + "...";
				}
				
    			views.setFloat(R.id.widgetDdayTitle, "setTextScaleX", getDesiredTextScaleX(context, title, 15f, desiredTitlePixels));
				views.setTextViewText(R.id.widgetDdayTitle, title);

				// DTSTART in epoch milliseconds, shown as yyyy.MM.dd and used for the day
				// difference.
				Long d = cursor.getLong(2);
				views.setTextViewText(R.id.widgetDdayDate, DateFormat.format("yyyy.MM.dd",d).toString());
    			
				int dday = TimeZoneUtils.getDayDifference(d.longValue());
    			String strDday;
				if (dday == 0) {
					strDday = context.getString(R.string.today);
				} else {
					// The number keeps its own sign, so a positive difference gives D+5 and a
					// negative one D-3.
					strDday ="D" + ((dday > 0) ? "+"+dday : dday);
				}
				// Counting from one: on or after the event day the label becomes D+(dday+1), so
				// the event day itself reads D+1 in place of the today text.
				if (setAsOne && dday >= 0) {
					strDday = "D+" + (dday + 1);
				}
				views.setTextViewText(R.id.widgetDdayDday, strDday);
				//이벤트가 유효하면 R.id.widgetDdayAddImage : GONE
	    		// 			 R.id.widgetDdayDday : VISIBLE
				views.setViewVisibility(R.id.widgetDdayDday, View.VISIBLE);
				views.setViewVisibility(R.id.widgetDdayAddImage, View.GONE);
				
				views.setTextViewTextSize(R.id.widgetDdayDday, TypedValue.COMPLEX_UNIT_SP, 40f);
				// The larger 40-size label gets 10 more units of width than the title.
				views.setFloat(R.id.widgetDdayDday, "setTextScaleX", getDesiredTextScaleX(context, strDday, 40f, desiredTitlePixels+10));
				
    			int widgetType = pref.getInt("app_widget_dday_type", 0);
				// Types 0 and 1, the oval backgrounds, hide the date; every other type shows it.
				switch (widgetType) {
				case 0:
				case 1:
					views.setViewVisibility(R.id.widgetDdayDate, View.GONE);
					break;
					default:
					views.setViewVisibility(R.id.widgetDdayDate, View.VISIBLE);
					break;
				}				
				// Once an event is shown, a tap opens AppWidgetDdayDialogActivity instead of the
				// configuration screen.
				views.setOnClickPendingIntent(R.id.widgetDdayLayout, createDialogPendingIntent(context, appWidgetId));	
				
    		} else {
				Logger.info("eventCount=0 or deleted, seems to be deleted");
    			// Missing or deleted event: the background is redrawn as the plain bordered shape,
    			// without the saved transparency or color filter.
    			Resources res = context.getResources();
    			Drawable d = res.getDrawable(R.drawable.shape_oval_border);
    			float widgetSize = context.getResources().getDimension(R.dimen.app_widget_dday_size);		
    			Bitmap iconBitmap = Bitmap.createBitmap((int) widgetSize, (int) widgetSize, Bitmap.Config.ARGB_8888);
    			Canvas canvas = new Canvas(iconBitmap);
    			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    			d.draw(canvas);
    			views.setImageViewBitmap(R.id.widgetDdayBg, iconBitmap);

    			//이벤트가 유효하지 않으면 R.id.widgetDdayAddImage : VISIBLE
    			// 			 R.id.widgetDdayDday : GONE
    			views.setViewVisibility(R.id.widgetDdayDday, View.GONE);
    			views.setViewVisibility(R.id.widgetDdayAddImage, View.VISIBLE);
    			views.setViewVisibility(R.id.widgetDdayDate, View.VISIBLE);
    			// 0x99 alpha makes the add-event text translucent white.
    			views.setTextColor(R.id.widgetDdayDate, 0x99FFFFFF );
    		}

    		// Closed on both paths, after the values have been copied into the views.
    		if (cursor != null) cursor.close();
    	}
    	// update
    	AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

	/**
	 * Measures str with a plain sans-serif Paint at the given size and normal width; true when its
	 * bounds are wider than desiredPixels.
	 */
	private boolean isTextTooWide(Context context, String str, float size, float desiredPixels) {
		Paint paint = new Paint();		
		Rect bounds = new Rect();
		
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(size);
		paint.setTextScaleX(1f);
		paint.getTextBounds(str, 0, str.length(), bounds);
		
		return bounds.width() > desiredPixels;
	}
	
	/**
	 * Shrinks the horizontal scale in 0.03 steps until the measured width fits; text that already
	 * fits returns 1.0. E.g. text 120 wide against 95 needs seven steps to 0.79, since 120*0.79 ≈
	 * 94.8, if width scales linearly.
	 */
	private float getDesiredTextScaleX(Context context, String str, float size, float desiredPixels) {
		
		Paint paint = new Paint();
		float paintScaleX = 1.0f;
		Rect bounds = new Rect();
		
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(size);
		paint.setTextScaleX(paintScaleX);
		paint.getTextBounds(str, 0, str.length(), bounds);
		
		while (bounds.width() > desiredPixels) {
			paintScaleX -= 0.03f;
			paint.setTextScaleX(paintScaleX);
			paint.getTextBounds(str, 0, str.length(), bounds);
		}
		
		Logger.info("getDesiredTextScaleX : " + paintScaleX + " desired=" + desiredPixels + " textSize=" + size + " str=" + str);
		return paintScaleX;
	}
    
    /**
     * The widget id as request code gives each widget its own PendingIntent, so
     * FLAG_UPDATE_CURRENT refreshes only that widget's extra; NEW_TASK with CLEAR_TASK starts the
     * dialog in a fresh task from the home screen.
     */
    private PendingIntent createDialogPendingIntent(Context context, Integer appWidgetId) {
		Intent intent = new Intent(context, AppWidgetDdayDialogActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return PendingIntent.getActivity(context, appWidgetId.intValue(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    /**
     * Same per-widget request code, here for the configuration screen.
     */
    private PendingIntent createConfigPendingIntent(Context context, Integer appWidgetId) {
		Intent intent = new Intent(context, AppWidgetDdayPreConfigActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.valueOf(appWidgetId));
		return PendingIntent.getActivity(context, appWidgetId.intValue(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    @Override
    public void onDeleted(Context context, int[] pIds) {    
        super.onDeleted(context, pIds);
        
        // App Logging 
        for (int pId : pIds) {
			SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, pId);
			// Only widgets that were configured, with a saved type, are counted as removed.
			if (pref.contains("app_widget_dday_type")) {
				Analytics.trackEvent("위젯 제거", "디데이위젯", null, null);
			}
        }
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("onReceive:" + intent.getAction());
        
		// If no AppWidgetManager can be obtained, the broadcast is dropped before the superclass
		// sees it.
		try {
        	final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	if (appWidgetManager == null) {
        		throw new NullPointerException();
        	}
        } catch (Throwable t) {
            Logger.error("Failed to get AppWidgetManager instance.", t);
        	return;
        }
		
		super.onReceive(context, intent);
        String action = intent.getAction();
        
		// Updates, date changes and calendar provider changes refresh every installed instance of
		// this provider.
		if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
				|| "android.intent.action.DATE_CHANGED".equals(action)
				|| "android.intent.action.PROVIDER_CHANGED".equals(action)){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetDday.class));
	        if(appWidgetIds!=null && appWidgetIds.length >0)
	            onUpdate(context, appWidgetManager, appWidgetIds);
		} else if("net.daum.android.solcalendar.appwidget.dday.updated".equals(action)) {
		    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		    // 0 is treated as no id; this action redraws just the one widget it names.
		    if (appWidgetId == 0 ) {
		    	Logger.warn("Invalid App Widget Id, return");
	    		return;
	    	}
	    	
		 	updateWidget(context, appWidgetId);	    	
		}
	}

	/**
	 * Serializes the three style preferences under the same keys they are stored with; the event
	 * id and the set-as-one flag are not included. The text is written with the platform default
	 * charset.
	 */
	@Override
    public void exportSettings(Context context, int appWidgetId, OutputStream outputStream) {

    	
    	SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, appWidgetId);
    	int widgetType = pref.getInt("app_widget_dday_type", 0);
    	int transparency = pref.getInt("app_widget_dday_transparency", 0);
    	int color = pref.getInt("app_widget_dday_color", -1);

    	Logger.info("widgetType:"+widgetType+",transparency:"+transparency+",color:"+color);
    	
    	JSONObject json = new JSONObject();
    	try {
			json.put("app_widget_dday_type", (int) widgetType)
			.put("app_widget_dday_transparency", (int) transparency)
			.put("app_widget_dday_color", (int) color);
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	Logger.info(json.toString());
    	try {

    		outputStream.write(json.toString().getBytes());
    	} catch (Exception e) {
			Logger.error(e);
		}
    }
    
    @Override
    public boolean importSettings(Context context, int appWidgetId, InputStream inputStream){

    	int widgetType = 0;
    	int transparency = 0;
    	int color = -1;
    	
		try {
	    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    	byte[] data = new byte[256];
	    	// Reads the whole stream in 256-byte chunks until read returns -1.
	    	for (int n; (n = inputStream.read(data)) != -1; ) {
	    		bytes.write(data, 0, n);
	    	}
	    	
			String str = bytes.toString();
			JSONObject json = new JSONObject(str);
			
			Logger.info(json.toString());
			
			widgetType = json.optInt("app_widget_dday_type", 0);
			transparency = json.optInt("app_widget_dday_transparency", 0);
			color = json.optInt("app_widget_dday_color", -1);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON or a read failure returns false and leaves the stored preferences as
			// they were.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
    	// Keys missing from the imported data fall back to defaults (0, 0, -1).
    	SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, appWidgetId);
    	// commit writes synchronously, so the redraw below reads the new values.
    	pref.edit()
    	.putInt("app_widget_dday_transparency", transparency)
    	.putInt("app_widget_dday_type", widgetType)
    	.putInt("app_widget_dday_color", color)
    	.commit();

    	Logger.info("widgetType:"+widgetType+",transparency:"+transparency+",color:"+color);
    	
		// Redraws at once and reports success.
		onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
		return true;
    }

	/**
	 * Reports each listed widget with its type name as an install snapshot.
	 */
	public void sendSnapshot(Context context, int[] appWidgetIds) {
		for (int appWidgetId: appWidgetIds ) {
			SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, appWidgetId);
			int type = pref.getInt("app_widget_dday_type", 0);
			
			Analytics.trackEvent("위젯 설치(스냅샷)", "디데이위젯", 
					DdayWidgetTypes.getStrTypeAppWidgetDday(type), null);
		}
	}



}
