/*
 * Widget provider that draws each today widget into a bitmap and shows it as a single image
 * through RemoteViews, and backs up and restores each widget's five preference values as JSON.
 * onReceive sends date, provider-change and update broadcasts through onUpdate, which redraws
 * every registered widget. The configuration screen's update broadcast and option changes redraw
 * one named widget. Both paths only draw ids still registered to this provider. The two a methods
 * write and read the same keys and defaults as the configuration activity, and a successful
 * restore commits the values and then redraws. onDeleted and sendSnapshot only send analytics
 * events based on stored preferences.
 */
package net.daum.android.solcalendar.appwidget.today;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.buzz.AbsBuzzConfigDataProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.SnapshotSendable;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WidgetProvider class for "today's date" app widgets.
 */
public class AppWidgetTodayEx extends AbsBuzzConfigDataProvider implements SnapshotSendable {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * 전달된 위젯 중 이 provider에 등록되어 있는 위젯만 다시 그린다.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.debug("onUpdate: widget count="+ appWidgetIds.length);
        
        for (int appWidgetId : appWidgetIds) {
            // The registered list is fetched again for each passed id. An id passed twice is
            // therefore redrawn twice, and an id not registered here is skipped.
            int[] registeredIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetTodayEx.class));
            for (int registeredId : registeredIds) {
                if (registeredId == appWidgetId) {
                    updateRemoteView(context, appWidgetId);
                }
            }
        }
    }

    /**
     * 위젯이 사용자의 홈화면에서 완전히 제거되었을때 호출되는 메서드
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for(int widgetId : appWidgetIds){
            SharedPreferences prefs = AppWidgetPrefs.getPreferences(context, widgetId);
            // 설정값이 하나라도 있는 경우는 실제로 위젯이 설치가 되어있었다는 뜻이므로 삭제 이벤트로 기록한다.
            if(prefs.contains("app_widget_today_type")){
                Analytics.sendEvent("위젯 제거", "오늘날짜 위젯", null, null);
            }
        }
    }
    
    /**
     * 위젯이 사용자의 홈화면에서 모두 치워졌을때 호출되는 메서드
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive:" + intent.getAction());
        try {
            // A null manager is turned into an exception, so a null result and a throwing
            // getInstance both end in the same log and return. super.onReceive is then never
            // reached.
            if(AppWidgetManager.getInstance(context) == null){
                throw new NullPointerException();
            }
        } catch(Throwable th){
            Logger.error("Failed to get AppWidgetManager instance.", th);
            return;
        }
        
        super.onReceive(context, intent);
        String action = intent.getAction();
        // These three actions redraw every widget of this provider; a null or empty id list skips
        // onUpdate entirely.
        if (Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_PROVIDER_CHANGED.equals(action) 
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context, AppWidgetTodayEx.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else if("net.daum.android.solcalendar.appwidget.today.updated".equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)){
            // These actions name one widget in EXTRA_APPWIDGET_ID. Only that widget is redrawn,
            // and only if it is still registered; otherwise a warning is logged.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context, AppWidgetTodayEx.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                boolean done = false;
                for (int id : appWidgetIds) {
                    if (id == appWidgetId) {
                        updateRemoteView(context, appWidgetId);
                        done = true;
                        break;
                    }
                }
                if (! done) {
                    Logger.warn("Seems to be entered a wrong appWidgetId - " + appWidgetId);
                }
            } else {
                Logger.warn("Invalid App Widget Id, return");
            }
        }
    }

    @Override
    public void a(Context context, int widgetId, OutputStream stream) {
        // Writes the widget's five settings as one JSON object with the same keys and defaults the
        // configuration screen uses. The bytes use the platform default charset, matching the
        // decode in the restore method. A write failure is logged, and the stream is left open for
        // the caller.
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(context, widgetId);
        int widgetType = prefs.getInt("app_widget_today_type", 0);
        int transparency = prefs.getInt("app_widget_today_transparency", 0);
        // -11808823 is the same int as 0xFF4BCFC9, the default color in the configuration screen.
        int color = prefs.getInt("app_widget_today_color", -11808823);
        boolean showCount = prefs.getBoolean("app_widget_today_show_count", WidgetDefaults.SHOW_COUNT);
        boolean showLunar = prefs.getBoolean("app_widget_today_show_lunar", WidgetDefaults.SHOW_LUNAR);
        JSONObject json = new JSONObject();
        try {
            json.put("app_widget_today_type", widgetType)
            	.put("app_widget_today_transparency", transparency)
            	.put("app_widget_today_color", color)
            	.put("app_widget_today_show_count", showCount)
            	.put("app_widget_today_show_lunar", showLunar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug(json.toString());
        try {
            stream.write(json.toString().getBytes());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public boolean a(Context context, int widgetId, InputStream restoredFile) {
        // Starts from the same defaults as an absent preference.
        int widgetType = 0;
        int transparency = 0;
        int color = -11808823;
        Boolean showCount = WidgetDefaults.SHOW_COUNT;
        Boolean showLunar = WidgetDefaults.SHOW_LUNAR;
        
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Reads the whole stream into memory in chunks of up to 256 bytes until read returns
            // -1.
            for (int n; (n = restoredFile.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            String json = bytes.toString();
            JSONObject jsonData = new JSONObject(json);
            // optInt and optBoolean fall back to the defaults when a key is missing or cannot be
            // converted. Malformed JSON or a read error instead returns false before any
            // preference is written.
            widgetType = jsonData.optInt("app_widget_today_type", 0);
            transparency = jsonData.optInt("app_widget_today_transparency", 0);
            color = jsonData.optInt("app_widget_today_color", -11808823);
            showCount = jsonData.optBoolean("app_widget_today_show_count", WidgetDefaults.SHOW_COUNT);
            showLunar = jsonData.optBoolean("app_widget_today_show_lunar", WidgetDefaults.SHOW_LUNAR);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Context ctx = context; 
        SharedPreferences pref = AppWidgetPrefs.getPreferences(ctx, widgetId);
        // All five values are committed before the redraw below, so the widget is drawn from the
        // restored settings.
        pref.edit().putInt("app_widget_today_transparency", transparency)
            			.putInt("app_widget_today_type", widgetType)
            			.putInt("app_widget_today_color", color)
            			.putBoolean("app_widget_today_show_count", showCount)
            			.putBoolean("app_widget_today_show_lunar", showLunar)
            			.commit();
        Logger.debug("widgetType:"+widgetType +",transparency:" + transparency);
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // onUpdate draws the widget only if widgetId is already registered with this provider.
        // True is returned either way once the values are stored.
        onUpdate(context, manager, new int[] {widgetId});

        return true;
    }

    private void updateRemoteView(Context context, int appWidgetId) {
    	Logger.debug("updateRemoteView:" + appWidgetId);
    	// The widget is drawn from a regular view, not from RemoteViews layouts.
    	AppWidgetTodayView widgetView = new AppWidgetTodayView(context, appWidgetId);
        widgetView.populate(context);

        // 위젯 뷰를 직접 비트맵으로 그려서 ImageView 하나로 보여준다.
        int largeSize = context.getResources().getDimensionPixelSize(R.dimen.app_widget_today_size);
        // Measure and layout must run before draw, or the detached view would have no size. The
        // view is fixed to an exact square of app_widget_today_size pixels, the same size as the
        // bitmap.
        int sizeSpec = View.MeasureSpec.makeMeasureSpec(largeSize, View.MeasureSpec.EXACTLY);
        widgetView.measure(sizeSpec, sizeSpec);
        Bitmap bitmap = Bitmap.createBitmap(largeSize, largeSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        widgetView.layout(0, 0, largeSize, largeSize);
        widgetView.draw(c);
        Logger.debug("Bitmap : " + bitmap.getWidth() + ", " + bitmap.getHeight());
        // The empty layout only hosts the drawn bitmap and the click target, so everything visible
        // comes from the bitmap.
        RemoteViews remoteview = new RemoteViews(context.getPackageName(), R.layout.widget_today_layout_empty);
        remoteview.setImageViewBitmap(R.id.app_widget_today_bg, bitmap);
        remoteview.setOnClickPendingIntent(R.id.app_widget_today_parent_layout,
                buildClickIntent(context, appWidgetId));
        
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(appWidgetId, remoteview);
    }

    private static PendingIntent buildClickIntent(Context context, Integer appWidgetId) {
        Intent intent = CalendarActivity.newLaunchIntent(context, 1);
        // The widget id is the request code, so each widget keeps its own PendingIntent even
        // though the intents are equal. FLAG_UPDATE_CURRENT refreshes an existing one instead of
        // keeping stale extras.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	/**
	 * Sends one event per passed widget id, labelled with its stored type name. A widget with no
	 * stored settings reports type 0.
	 */
	public void sendSnapshot(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			SharedPreferences prefs = AppWidgetPrefs.getPreferences(context, appWidgetId);
			int type = prefs.getInt("app_widget_today_type", 0);
			String typeName = WidgetTypeNames.nameOf(type);
			Analytics.sendEvent("위젯 설치(스냅샷)", "오늘날짜 위젯", typeName, null);
		}
	}
}
