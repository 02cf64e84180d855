/*
 * Renders a 4x1 home-screen widget showing today's date, the weekday and, when cached, a weather
 * icon over a tinted background, with three buttons that open the calendar in launch modes 1, 3
 * and 4. Each instance reads its style (1 black, 2 white) and transparency from per-widget
 * preferences, which the configuration activity writes, and updateWidget builds the RemoteViews
 * from them. onReceive refreshes every instance when the date changes, and refreshes one instance
 * when the configuration screen broadcasts its update action with that id. The two methods named a
 * write these preferences to a stream as JSON and read them back, storing and redrawing.
 * sendSnapshot reports each instance's style to Analytics.
 */
package net.daum.android.solcalendar.appwidget.shortcut;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.buzz.AbsBuzzConfigDataProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.SnapshotSendable;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AppWidgetShortcut4x1 extends AbsBuzzConfigDataProvider implements SnapshotSendable {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each id is redrawn independently from its own preferences.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }

    private void updateWidget(Context context, int appWidgetId) {
        // 패널 설정값을 가져옴
        SharedPreferences pres = AppWidgetPrefs.getPreferences(context, appWidgetId);
        // Defaults match a fresh widget: style 1 and no transparency.
        int transparency = pres.getInt("app_widget_shortcut_transparency", 0);
        int selectedType = pres.getInt("app_widget_shortcut_type", 1);
        
        Logger.debug("widgetId="+appWidgetId+", widgetType="+selectedType+", transparency="+transparency);
        int bgId = R.drawable.shape_rect_black;
        int layoutId = R.layout.widget_shortcut_type_4x1_01;
        int menuIconType = 0;
        // Any style other than 2 falls back to the black background, layout and icons.
        if (selectedType==2) {
            bgId = R.drawable.shape_rect_white;
            layoutId = R.layout.widget_shortcut_type_4x1_02;
            menuIconType = 1;
        }
        
        Drawable bg = context.getResources().getDrawable(bgId);
        // mutate gives this drawable its own state, so the alpha change does not leak into other
        // users of the same resource.
        Drawable myDr = bg.mutate();
        // Transparency is a 0–100 percentage turned into a 0–255 alpha with integer division: 0
        // gives 255, 30 gives 70*255/100 = 178, and 100 gives 0.
        myDr.setAlpha((100 - transparency) * 255 / 100);
        int bgWidth = bg.getIntrinsicWidth();
        // A shape without an intrinsic size reports -1, and createBitmap rejects non-positive
        // sizes, so each side is clamped to at least 1 pixel.
        bgWidth = bgWidth > 0 ? bgWidth : 1;
        int bgHeight = bg.getIntrinsicHeight();
        bgHeight = bgHeight > 0 ? bgHeight : 1;
        // The tinted drawable is rendered into a bitmap so it can be handed to RemoteViews through
        // setImageViewBitmap.
        Bitmap bgBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(bgBitmap);
        myDr.setBounds(0, 0, bgCanvas.getWidth(), bgCanvas.getHeight());
        myDr.draw(bgCanvas);
        
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setImageViewBitmap(R.id.widgetShortcutBg, bgBitmap);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Abbreviated weekday by default; Korean locales get the full weekday name instead.
        CharSequence dayName = DateFormat.format("EEE", calendar.getTimeInMillis());
        String defualtLang =  Locale.getDefault().getLanguage().toLowerCase();
        if (defualtLang.contains("ko")) {
            dayName = DateFormat.format("EEEE", calendar.getTimeInMillis());
        }
        CharSequence date = DateFormat.format("M.d", calendar.getTimeInMillis());
        // Pads both fields to width 2 with spaces, so March 5 shows as " 3. 5"; this string, not
        // the M.d one, is what the widget displays.
        CharSequence dateKr = new Formatter().format("%2d.%2d", calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)).toString();
        
        remoteViews.setTextViewText(R.id.widgetShortcutDate, dateKr);
        remoteViews.setTextViewText(R.id.widgetShortcutDayOfWeek, dayName);
        
        // Hidden first so a widget that showed weather earlier loses the icon when the cache has
        // no entry now.
        remoteViews.setViewVisibility(R.id.widgetShortcutWeather, View.GONE);
        String timeZoneId = TimeZoneUtils.getTimeZoneId(context);
        Calendar wCal = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
        WeatherModel w = WeatherCache.getInstance().get(wCal.getTimeInMillis());
        if (w != null) {
            remoteViews.setViewVisibility(R.id.widgetShortcutWeather, View.VISIBLE);
            
            // The white style uses the white icon set, and w.type picks the icon from the chosen
            // array.
            remoteViews.setImageViewBitmap(R.id.widgetShortcutWeather, WeatherHelper.getInstance().getBitmap(context, menuIconType == 1 ? R.array.weather_icon_for_widget_px78_white : R.array.weather_icon_for_widget_px78, w.type));
            Logger.debug("w!=null w.type="+w.type);
        } else {
            Logger.debug("w==null no weather");
        }
        
        // Each button gets its own PendingIntent from the helpers below.
        remoteViews.setOnClickPendingIntent(R.id.widgetShortcutMonth, createMonthIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.widgetShortcutList, createListIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.widgetShortcutTodo, createTodoIntent(context));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

    }

    private PendingIntent createMonthIntent(Context context) {
        Intent launchIntent = CalendarActivity.newLaunchIntent(context, 1);
        // Request codes 0, 1 and 2 differ, so the system keeps three separate PendingIntents even
        // if the launch intents match apart from extras. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing match.
        return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createListIntent(Context context) {
        Intent launchIntent = CalendarActivity.newLaunchIntent(context, 3);
        return PendingIntent.getActivity(context, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createTodoIntent(Context context) {
        Intent launchIntent = CalendarActivity.newLaunchIntent(context, 4);
        return PendingIntent.getActivity(context, 2, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            SharedPreferences prefs = AppWidgetPrefs.getPreferences(context, widgetId);
            // Only instances with a saved style are reported as removed, so widgets that never
            // finished configuration are skipped.
            if (prefs.contains("app_widget_shortcut_type")) {
                Analytics.trackEvent("위젯 제거", "바로가기 위젯 4x1", null, null);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive:"+intent.getAction());
        // The manager is checked before anything else. The thrown NullPointerException routes a
        // null result into the same catch, which logs and drops the broadcast without calling
        // super.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null) {
                throw new NullPointerException();
            }
        } catch (Throwable e) {
            Logger.error("Failed to get AppWidgetManager instance.", e);
            return;
        }
        super.onReceive(context, intent);
        
        String action = intent.getAction();
        // A date change redraws every instance of this provider so the date and weekday stay
        // current.
        if (Intent.ACTION_DATE_CHANGED.equals(action)) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), AppWidgetShortcut4x1.class));
            
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else if ("net.daum.android.solcalendar.appwidget.shortcut4x1.updated".equals(action)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID) {
                Logger.warn("Invalid App Widget Id, return");
                return;
            }
            
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, AppWidgetShortcut4x1.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            boolean isMatched = false;
            for (int i=0; i<allWidgetIds.length; i++) {
                if (allWidgetIds[i]==appWidgetId) {
                    isMatched = true;
                    Logger.debug("matchedID update");
                    updateWidget(context, appWidgetId);
                    break;
                }
            }
            if (!isMatched) {
                Logger.debug("non-matching ID");
            }
        }
    }
    
    /**
     * Writes this widget's style and transparency (defaults 1 and 0) as one JSON object under the
     * two preference keys, encoded with the platform default charset; a failed write is only
     * logged.
     */
    @Override
    public void a(Context context, int appWidgetId, OutputStream ops) {
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(context, appWidgetId);
        int oldWidgetType = prefs.getInt("app_widget_shortcut_type", 1);
        int oldTransparency = prefs.getInt("app_widget_shortcut_transparency", 0);
        JSONObject settings = new JSONObject();
        try {
            settings.put("app_widget_shortcut_type", oldWidgetType).put("app_widget_shortcut_transparency", oldTransparency);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        Logger.debug(settings.toString());
        try {
            ops.write(settings.toString().getBytes());
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    
    /**
     * Reads the whole stream in 256-byte chunks, parses it as that JSON object and takes missing
     * keys as 1 and 0. Malformed JSON or a read error returns false before anything is stored;
     * otherwise both values are committed and true is returned.
     */
    @Override
    public boolean a(Context context, int appWidgetId, InputStream ips) {
        int oldWidgetType = 1;
        int oldTransparency = 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] data = new byte[256];
            for (int n; (n = ips.read(data)) != -1; ) {
                bytes.write(data, 0, n);
            }
            String json = bytes.toString();
            JSONObject settings = new JSONObject(json);
            oldWidgetType = settings.optInt("app_widget_shortcut_type", 1);
            oldTransparency = settings.optInt("app_widget_shortcut_transparency", 0);
        } catch (JSONException exc) {
            exc.printStackTrace();
            return false;
        } catch (IOException exc) {
            exc.printStackTrace();
            return false;
        }
        // 패널 설정값을 저장함
        AppWidgetPrefs.getPreferences(context, appWidgetId).edit()
                .putInt("app_widget_shortcut_transparency", oldTransparency)
                .putInt("app_widget_shortcut_type", oldWidgetType)
                .commit();
        Logger.debug("widgetType:"+oldWidgetType+",transparency:"+oldTransparency);
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Redrawn after the commit so updateWidget reads the restored values.
        onUpdate(context, appWidgetManager, new int[] { appWidgetId });
        return true;
    }

    public void sendSnapshot(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            SharedPreferences pres = AppWidgetPrefs.getPreferences(context, widgetId);
            int selectedType = pres.getInt("app_widget_shortcut_type", 1);
            // Style 1 reports "Black"; every other value reports "White".
            String extra = selectedType==1 ? "Black":"White";
            Analytics.trackEvent("위젯 설치(스냅샷)", "바로가기 위젯 4x1", extra, null);
        }
    }

}
