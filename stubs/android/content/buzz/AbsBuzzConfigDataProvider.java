// Stand-in for the widget launcher's config-data SDK (not served by any registry): a widget provider
// that the launcher asks to export or import one widget's settings when it saves or restores a home
// screen. The launcher sends ACTION_GET_CONFIG_DATA or ACTION_SET_CONFIG_DATA with the widget id
// (AppWidgetManager.EXTRA_APPWIDGET_ID) and, as the intent's data, the Uri to write the settings to or
// read them from; an ordered broadcast gets RESULT_OK or RESULT_CANCELED back. All other broadcasts go
// to AppWidgetProvider as usual.
package android.content.buzz;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbsBuzzConfigDataProvider extends AppWidgetProvider {
    public static final String ACTION_GET_CONFIG_DATA = "android.content.buzz.action.GET_CONFIG_DATA";
    public static final String ACTION_SET_CONFIG_DATA = "android.content.buzz.action.SET_CONFIG_DATA";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean export = ACTION_GET_CONFIG_DATA.equals(action);
        if (!export && !ACTION_SET_CONFIG_DATA.equals(action)) {
            super.onReceive(context, intent);
            return;
        }
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        boolean done = false;
        try {
            if (export) {
                try (OutputStream out = context.getContentResolver().openOutputStream(intent.getData())) {
                    onGetConfigData(context, appWidgetId, out);
                    done = true;
                }
            } else {
                try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
                    done = onSetConfigData(context, appWidgetId, in);
                }
            }
        } catch (IOException e) {
            Log.w("AbsBuzzConfigData", action + " " + intent.getData(), e);
        }
        if (isOrderedBroadcast()) {
            setResultCode(done ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }
    }

    // The hooks carry other names in other versions of the SDK; each default hands on to the next, so
    // a subclass overrides whichever one it knows.
    public void onGetConfigData(Context context, int appWidgetId, OutputStream out) {
        exportSettings(context, appWidgetId, out);
    }

    public boolean onSetConfigData(Context context, int appWidgetId, InputStream in) {
        return importSettings(context, appWidgetId, in);
    }

    public void exportSettings(Context context, int appWidgetId, OutputStream out) {
        a(context, appWidgetId, out);
    }

    public boolean importSettings(Context context, int appWidgetId, InputStream in) {
        return a(context, appWidgetId, in);
    }

    /** Exports nothing unless overridden. */
    public void a(Context context, int appWidgetId, OutputStream out) {
    }

    /** Imports nothing unless overridden. */
    public boolean a(Context context, int appWidgetId, InputStream in) {
        return false;
    }
}
