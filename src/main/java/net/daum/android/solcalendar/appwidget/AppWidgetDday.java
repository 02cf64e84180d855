/*
 * Draws a round widget that counts days to or from one calendar event, chosen separately for each
 * widget instance. Broadcasts, option changes and config imports all end in updateWidget. It reads
 * the widget's preferences and builds base views with a tinted background bitmap sized to the
 * widget's shorter side. When an event id is stored, it queries the calendar provider and fills in
 * the title, the D-day count and, for some styles, the date, with font sizes fitted by
 * measureFontSize. Only style settings (type, color, transparency) pass through the JSON export
 * and import.
 */
package net.daum.android.solcalendar.appwidget;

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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.EventTracker;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.widget.WidgetTextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * exportConfig and importConfig below carry out the ConfigDataProvider side; the rest follows the
 * widget lifecycle callbacks of the superclass.
 */
public class AppWidgetDday extends AbsBuzzConfigDataProvider implements ConfigDataProvider {

    /**
     * Rows are read by index, so this order is load-bearing: 1 is the title, 2 the start, 3 the
     * recurrence rule and 4 the deleted flag.
     */
    private static final String[] eventProjection = {
        CalendarContract.Events._ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.RRULE,
        CalendarContract.Events.DELETED
    };

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Logger.debug("onUpdate: widget count=" + appWidgetIds.length);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }

    /**
     * Redraws without calling super, because a size change alters the bitmap and every fitted font
     * size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetId);
    }

    /**
     * Builds the empty "add event" state: blank title, D-day hidden, add image shown, prompt text
     * in the date slot. updateWidget overwrites these when the stored event loads. Type values
     * other than 0, 1 and 2 keep the solid oval and the stored text color.
     */
    private RemoteViews buildWidgetViews(Context context, int appWidgetId, float widgetSize) {
        SharedPreferences preferences = PreferenceUtils.getWidgetPreferences(context, appWidgetId);
        int widgetType = preferences.getInt("app_widget_dday_type", 0);
        int widgetColor = preferences.getInt("app_widget_dday_color", Color.WHITE);
        int widgetTransparency = preferences.getInt("app_widget_dday_transparency", 0);

        Logger.debug("appWidgetId=" + appWidgetId + ", widgetType=" + widgetType + ", widgetColor=" + widgetColor + ", widgetTransparency=" + widgetTransparency);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dday_type_01);
        int backgroundId = R.drawable.shape_oval_solid_white;

        switch (widgetType) {
        case 0:
            // Type 0 draws text over a filled oval, so the text takes the inverse: a white fill
            // gives black text, and any other color gives white text.
            if (widgetColor == Color.WHITE) {
                widgetColor = Color.BLACK;
            } else {
                widgetColor = Color.WHITE;
            }
            break;

        case 1:
            backgroundId = R.drawable.shape_oval_border;
            break;

        case 2:
            backgroundId = R.drawable.shape_transparent;
            break;
        }

        views.setTextColor(R.id.widgetDdayTitle, widgetColor);
        views.setTextColor(R.id.widgetDdayDate, widgetColor);
        views.setTextColor(R.id.widgetDdayDday, widgetColor);

        views.setTextViewText(R.id.widgetDdayTitle, "");
        views.setViewVisibility(R.id.widgetDdayDday, View.GONE);
        views.setViewVisibility(R.id.widgetDdayAddImage, View.VISIBLE);
        views.setTextViewText(R.id.widgetDdayDate, context.getString(R.string.dday_add_event));

        Drawable background = context.getResources().getDrawable(backgroundId);
        // Maps transparency percent to alpha: 0 gives 255, 100 gives 0, and 30 gives 70*255/100 =
        // 178 after integer division.
        background.setAlpha((100 - widgetTransparency) * 255 / 100);

        Bitmap bitmap = Bitmap.createBitmap((int) widgetSize, (int) widgetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        if (widgetType == 0 || widgetType == 1) {
            // Re-reads the stored color instead of using widgetColor, which type 0 has just
            // inverted for the text; MULTIPLY tints the white drawable to that color.
            background.setColorFilter(preferences.getInt("app_widget_dday_color", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        }
        background.draw(canvas);

        views.setImageViewBitmap(R.id.widgetDdayBg, bitmap);

        return views;
    }

    /**
     * A stored event id of 0 means no event is chosen, and the widget keeps the prompt state from
     * buildWidgetViews.
     */
    private void updateWidget(Context context, int appWidgetId) {
        SharedPreferences preferences = PreferenceUtils.getWidgetPreferences(context, appWidgetId);

        long eventId = preferences.getLong("app_widget_dday_event_id", 0);
        float minDimension = getWidgetSize(context, appWidgetId);
        Logger.debug("measured dimension : " + minDimension);

        RemoteViews views = buildWidgetViews(context, appWidgetId, minDimension);
        views.setOnClickPendingIntent(R.id.widgetDdayLayout, createPreConfigIntent(context, appWidgetId));

        if (eventId != 0) {
            Cursor eventCursor = context.getContentResolver().query(
                    CalendarContract.Events.CONTENT_URI,
                    eventProjection,
                    CalendarContract.Events._ID + "=?",
                    new String[] { String.valueOf(eventId) },
                    null
                    );

            // Needs a first row whose deleted flag is 0; a missing row, a null cursor or a deleted
            // event all take the else branch.
            if (eventCursor != null && eventCursor.moveToFirst() && eventCursor.getInt(4) == 0) {
                // Long.MAX_VALUE marks "no stored start". The stored value is used only for a
                // recurring event (non-empty RRULE); otherwise DTSTART from the provider wins.
                long eventStart = preferences.getLong("app_widget_dday_event_start", Long.MAX_VALUE);

                if (TextUtils.isEmpty(eventCursor.getString(3)) || eventStart >= Long.MAX_VALUE) {
                    eventStart = eventCursor.getLong(2);
                }

                boolean setAsOne = preferences.getBoolean("app_widget_dday_set_as_one", false);

                // side length of the square inscribed in the circle, used for the text.
                float radius = minDimension / 2;
                // Worked example: minDimension 200 gives radius 100 and length sqrt(20000) ≈
                // 141.4.
                float length = (float) Math.sqrt((radius * radius) * 2);

                // Vertical budget in thirteenths of length: title 3, D-day 8, date 2, which adds
                // up to the full square; types 0 and 1 leave the date slot unused.
                setTitle(context, eventCursor.getString(1), views, length);
                setDday(context, views, length, eventStart, setAsOne);

                // The style is read again here because buildWidgetViews keeps its value local.
                switch (preferences.getInt("app_widget_dday_type", 0)) {
                case 0:
                case 1:
                    views.setViewVisibility(R.id.widgetDdayDate, View.GONE);
                    break;

                default:
                    setDate(context, views, length, eventStart);
                    views.setViewVisibility(R.id.widgetDdayDate, View.VISIBLE);
                    break;
                }
                views.setOnClickPendingIntent(R.id.widgetDdayLayout, createDialogIntent(context, appWidgetId));
            } else {
                Logger.debug("eventCount=0 or deleted, seems to be deleted");
                // For a missing or deleted event, this draws an untinted, fully opaque border oval
                // at the fixed resource size, replacing the background from buildWidgetViews. The
                // date slot keeps its "add event" prompt, now in 60%-alpha white at size 10.
                Drawable background = context.getResources().getDrawable(R.drawable.shape_oval_border);
                int containerWidth = (int) context.getResources().getDimension(R.dimen.app_widget_dday_size);
                int containerHeight = containerWidth;

                Bitmap bitmap = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                background.draw(canvas);
                views.setImageViewBitmap(R.id.widgetDdayBg, bitmap);

                views.setViewVisibility(R.id.widgetDdayDday, View.GONE);
                views.setViewVisibility(R.id.widgetDdayAddImage, View.VISIBLE);
                views.setViewVisibility(R.id.widgetDdayDate, View.VISIBLE);
                views.setTextColor(R.id.widgetDdayDate, 0x99ffffff);
                WidgetTextUtils.setTextSize(views, R.id.widgetDdayDate, 10.0F);
            }
            // The cursor is closed on both the found and the deleted paths.
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
        // Pushed on every path, so an instance with no event still receives its prompt views and
        // click target.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    private void setTitle(Context context, String title, RemoteViews views, float length) {
        if (title == null) title = "";
        // A textWidth of 0 fits height only; ellipsizeText then limits the width to the same
        // length.
        float fontSize = measureFontSize(context, title, (3 * length) / 13, 0);
        WidgetTextUtils.setTextSize(views, R.id.widgetDdayTitle, fontSize);
        views.setTextViewText(R.id.widgetDdayTitle, ellipsizeText(context, title, fontSize, length));
    }

    private void setDate(Context context, RemoteViews views, float length, long eventStart) {
        // Formats the epoch-millisecond start in the device's default time zone.
        String dateStr = DateFormat.format("yyyy.MM.dd", eventStart).toString();
        views.setTextViewText(R.id.widgetDdayDate, dateStr);
        WidgetTextUtils.setTextSize(views, R.id.widgetDdayDate, measureFontSize(context, dateStr, (2 * length) / 13, 0));
    }

    private void setDday(Context context, RemoteViews views, float length, long eventStart, boolean setAsOne) {
        // The sign follows CalendarDateUtils.getDayDifference. 3 becomes "D+3", -5 becomes "D-5"
        // because the minus comes from the int itself, and 0 uses the localized "today" string.
        int dday = CalendarDateUtils.getDayDifference(eventStart);

        String ddayText;
        if (dday == 0) {
            ddayText = context.getString(R.string.today);
        } else {
            ddayText = "D" + ((dday > 0) ? "+" + dday : dday);
        }

        // Counting the event day as day one shifts all non-negative values: 0 becomes "D+1" in
        // place of "today", and 3 becomes "D+4". Negative values are unchanged.
        if (setAsOne && dday >= 0) {
            ddayText = "D+" + (dday + 1);
        }

        views.setTextViewText(R.id.widgetDdayDday, ddayText);
        views.setViewVisibility(R.id.widgetDdayDday, View.VISIBLE);
        views.setViewVisibility(R.id.widgetDdayAddImage, View.GONE);
        // Capped by both 8/13 of length in height and the full length in width, so longer counts
        // such as "D+1234" get a smaller font.
        WidgetTextUtils.setTextSize(views, R.id.widgetDdayDday, measureFontSize(context, ddayText, (8 * length) / 13, length));
    }

    private String ellipsizeText(Context context, String title, float fontSize, float availableSpace) {
        // Uses a fresh TextView's paint with the sans-serif face, the same setup as
        // measureFontSize, so both measure the same way.
        TextPaint paint = new TextView(context).getPaint();
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(fontSize);

        String ellipsizedText;

        if (paint.measureText(title) <= availableSpace) {
            ellipsizedText = title;
        } else {
            // breakText counts how many leading characters fit within availableSpace at this size;
            // the "..." is appended after those characters.
            int breakText = paint.breakText(title, true, availableSpace, null);
            ellipsizedText = title.substring(0, breakText) + "...";
        }

        return ellipsizedText;
    }

    /**
     * @param textWidth width of text, set 0 to skip it
     * @return size(pixel) of font
     */
    private float measureFontSize(Context context, String text, float length, float textWidth) {
        // Raises the paint size one unit at a time from 1 and keeps the last size whose line
        // height fits length and, if textWidth is positive, whose width fits textWidth. For
        // example, if 17 fits and 18 exceeds length, 17 is converted by DisplayUtils.toPixels. If
        // even 1 fails, 1 is still returned.
        TextPaint paint = new TextView(context).getPaint();
        paint.setTypeface(Typeface.SANS_SERIF);

        int sp = 1;
        int maxFontSp = 1;
        Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

        while (true) {
            paint.setTextSize(sp);
            paint.getFontMetricsInt(fontMetrics);

            // The ascent is negative in font metrics, so it is negated to get the full line height
            // including leading.
            int totalHeight = -fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading;

            if (totalHeight <= length && (textWidth <= 0 || paint.measureText(text) <= textWidth)) {
                maxFontSp = sp;
            } else {
                break;
            }

            sp += 1;
        }

        return DisplayUtils.toPixels(context, maxFontSp);
    }

    /**
     * @return minimum length from width and height
     */
    private float getWidgetSize(Context context, int appWidgetId) {
        // For each axis, tries the current value, then the minimum value, then the fixed resource
        // size, skipping any that are not positive. For example, width 0, min width 180 and height
        // 220 return 180.
        Resources res = context.getResources();

        WidgetContext widgetContext = WidgetContext.getInstance(context);
        float width = widgetContext.getWidth(appWidgetId);
        if (width <= 0) {
            width = widgetContext.getMinWidth(appWidgetId);
            if (width <= 0) {
                width = res.getDimension(R.dimen.app_widget_dday_size);
            }
        }

        float height = widgetContext.getHeight(appWidgetId);
        if (height <= 0) {
            height = widgetContext.getMinHeight(appWidgetId);
            if (height <= 0) {
                height = res.getDimension(R.dimen.app_widget_dday_size);
            }
        }

        // use min height or width
        return Math.min(width, height);
    }

    /**
     * The widget id is the request code, so each instance keeps its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras. The dialog and pre-config intents target different
     * activities, so they do not replace each other.
     */
    private PendingIntent createDialogIntent(Context context, Integer appWidgetId) {
        Intent intent = new Intent(context, AppWidgetDdayDialogActivity.class);
        intent.putExtra("appWidgetId", appWidgetId);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK drops
        // any existing task for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        appWidgetId.intValue(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                        );

        return pendingIntent;
    }

    private PendingIntent createPreConfigIntent(Context context, Integer appWidgetId) {
        Intent intent = new Intent(context, AppWidgetDdayPreConfigActivity.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context, appWidgetId.intValue(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                        );

        return pendingIntent;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removal is tracked only for instances whose preferences hold a type, that is, ones that
        // were configured.
        super.onDeleted(context, appWidgetIds);
        for (int id : appWidgetIds) {
            SharedPreferences sp = PreferenceUtils.getWidgetPreferences(context, id);
            if (sp.contains("app_widget_dday_type")) {
                // 위젯설치/삭제 카운팅에서 탈락한다.
                EventTracker.trackEvent("\uc704\uc82f \uc81c\uac70", "\ub514\ub370\uc774\uc704\uc82f",
                        null, null);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The AppWidgetManager is checked before super runs: if it cannot be obtained, the
        // broadcast is logged and dropped.
        Logger.debug("onReceive:" + intent.getAction());

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null)
                throw new NullPointerException(); // treat a missing instance as a failure
        } catch (Throwable t) {
            Logger.error("Failed to get AppWidgetManager instance.", t);
            return;
        }

        super.onReceive(context, intent);

        String action = intent.getAction();

        // Date changes, provider changes and the standard update refresh every instance of this
        // provider.
        if (Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_PROVIDER_CHANGED.equals(action) ||
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetIds[] = appWidgetManager
                    .getAppWidgetIds(new ComponentName(context, AppWidgetDday.class));

            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else if ("net.daum.android.solcalendar.appwidget.dday.updated".equals(action)) {
            // The custom "updated" action redraws only the single instance named in its extra.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Logger.warn("Invalid App Widget Id, return");
            } else {
                updateWidget(context, appWidgetId);
            }
        }
    }

    @Override
    public void exportConfig(Context context, int appWidgetId, OutputStream out) {
        SharedPreferences preferences = PreferenceUtils.getWidgetPreferences(context, appWidgetId);
        int widgetType = preferences.getInt("app_widget_dday_type",
                0);
        int transparency = preferences.getInt("app_widget_dday_transparency", 0);
        int color = preferences.getInt("app_widget_dday_color", Color.WHITE);
        Logger.debug("widgetType:" + widgetType + ",transparency:" + transparency + ",color:" + color);

        JSONObject object = new JSONObject();
        try {
            object.put("app_widget_dday_type", widgetType).put("app_widget_dday_transparency", transparency)
                    .put("app_widget_dday_color", color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug(object.toString());
        try {
            out.write(object.toString().getBytes());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public boolean importConfig(Context context, int appWidgetId, InputStream in) {
        String content = null;
        int widgetType = 0;
        int transparency = 0;
        int color = Color.WHITE;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            content = bytes.toString();
            JSONObject object = new JSONObject(content);
            Logger.debug(object.toString());
            widgetType = object.optInt("app_widget_dday_type", 0);
            transparency = object.optInt("app_widget_dday_transparency", 0);
            color = object.optInt("app_widget_dday_color", Color.WHITE);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // These values are written only after a successful read and parse. Missing keys fall back
        // to their defaults.
        PreferenceUtils.getWidgetPreferences(context, appWidgetId).edit().putInt("app_widget_dday_transparency", transparency)
                .putInt("app_widget_dday_type", widgetType)
                .putInt("app_widget_dday_color", color).commit();
        Logger.debug("widgetType:" + widgetType + ",transparency:" + transparency + ",color:" + color);
        onUpdate(context, AppWidgetManager.getInstance(context), new int[] {
                appWidgetId
        });
        return true;
    }

    /**
     * Sends one tracking event per widget id, labelled with WidgetTypeNames.getTypeName of that
     * widget's stored type (0 if unset).
     */
    public void sendSnapshot(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            EventTracker.trackEvent("\uc704\uc82f \uc124\uce58(\uc2a4\ub0c5\uc0f7)", "\ub514\ub370\uc774\uc704\uc82f",
                    WidgetTypeNames.getTypeName(PreferenceUtils.getWidgetPreferences(context, appWidgetId).getInt("app_widget_dday_type", 0)),
                    null);
        }
    }
}
