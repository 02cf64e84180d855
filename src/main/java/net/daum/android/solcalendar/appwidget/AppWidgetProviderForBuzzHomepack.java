/*
 * Exchanges a widget's theme id and background transparency with an external host as a
 * colon-separated text record, and reports per-widget analytics snapshots. onGetConfigData writes
 * the two values from the widget's preferences. onSetConfigData parses a record from the stream,
 * stores both values and redraws that widget. Both methods use one format, "theme:transparency",
 * such as "2:50".
 */
package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.buzz.AbsBuzzConfigDataProvider;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.http.util.ByteArrayBuffer;

public class AppWidgetProviderForBuzzHomepack extends AbsBuzzConfigDataProvider implements SnapshotSendable {

    @Override
    public void onGetConfigData(final Context context, final int appWidgetId, final OutputStream out) {
        final SharedPreferences sharedPreferences = PreferenceUtils.getAppWidgetSharedPreference(context,appWidgetId);
        int theme_id = 20; //기본 테마 값
        // The defaults 20 and 80 are reported when the widget has no stored value, so a fresh
        // widget yields "20:80".
        int transparency_value = 80;
        
        transparency_value = sharedPreferences.getInt("app_widget_progress_transparency", transparency_value);
        theme_id = sharedPreferences.getInt("app_widget_theme", theme_id);
        
        final String STR_buffer = new String ( String.valueOf(theme_id)+ ":" + String.valueOf(transparency_value));
        
        Log.d("buzz", "onGetConfigData > "+ STR_buffer );

        try {
	        // getBytes uses the platform default charset, and onSetConfigData decodes with the
	        // same default; a write failure is only logged.
	        out.write(STR_buffer.getBytes());
        } catch (Exception e) {
        	DebugUtils.e(getClass().getSimpleName(), e);
        }
    }

    @Override
    public boolean onSetConfigData(final Context context, final int appWidgetId, final InputStream in) {

        boolean result = false;
    
    	try{
	        // The stream is read until its end; available() only sizes the initial buffer.
	        final ByteArrayBuffer configDataBuffer = new ByteArrayBuffer(in.available());
	        final byte[] chunk = new byte[256];
	        int count;
	        while ((count = in.read(chunk)) != -1) {
	            configDataBuffer.append(chunk, 0, count);
	        }
	        final String STR_buffer = new String(configDataBuffer.buffer(), 0, configDataBuffer.length());

        	Log.d("buzz", "onSetConfigData > "+ STR_buffer );
        	// An empty or whitespace-only record returns false before any preference changes.
        	if( StringUtils.isBlank(STR_buffer) ) return result;

        	final String[] prefArr = STR_buffer.split(":");
        	// Only the first two fields are used and extra fields are ignored. A non-numeric field
        	// throws NumberFormatException, which the catch turns into false with nothing saved.
        	if( prefArr.length < 2){
        		return result;
        	}

        	DebugUtils.d("buzz", "prefArr[0] >"+ prefArr[0]);
        	DebugUtils.d("buzz", "prefArr[1] >"+ prefArr[1]);

    		final int theme_id = Integer.parseInt( prefArr[0] );
    	    final int transparency_value = Integer.parseInt( prefArr[1] );
    	    
	        final SharedPreferences sharedPreferences = PreferenceUtils.getAppWidgetSharedPreference(context,appWidgetId);
	        final SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putInt("app_widget_progress_transparency", transparency_value);
	        editor.putInt("app_widget_theme", theme_id);
	        // commit writes synchronously, so onUpdate below already reads the new theme and
	        // transparency.
	        editor.commit();
	        // Only the widget that was just configured is refreshed.
	        onUpdate( context, AppWidgetManager.getInstance(context), new int[]{ appWidgetId } );
	        result = true;
	        
        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
            result = false;
        }

        return result;
    }

    public void sendSnapshot(Context context, int[] appWidgetIds) {
        // Reports the simple name of the runtime class as the provider name.
        sendSnapshot(context, appWidgetIds, getClass().getSimpleName());
    }

    /** One snapshot event per widget: the provider's name and the widget's theme (none before it is configured). */
    public static void sendSnapshot(Context context, int[] appWidgetIds, String name) {
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
            // contains separates a stored theme from an absent one, so the 0 default of getInt is
            // never reported.
            String theme = prefs.contains("app_widget_theme") ? String.valueOf(prefs.getInt("app_widget_theme", 0)) : null;
            Analytics.trackEvent("위젯 설치(스냅샷)", name, theme, null);
        }
    }
}
