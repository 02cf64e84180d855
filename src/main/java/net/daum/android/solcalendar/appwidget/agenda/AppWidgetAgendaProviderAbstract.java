/*
 * Gives the agenda widgets one routing point: platform updates, refresh-like broadcasts and
 * weather clicks all end in startListService, which hands the widget ids, the subclass's provider
 * type and a weather type to AppWidgetListService. Paging-arrow clicks instead redraw at once from
 * the extras the click intent carries, through a view the subclass builds in getAgendaView.
 * Subclasses supply only that view and the type, and may reuse the static uninstall reporting and
 * the snapshot sender.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import net.daum.android.solcalendar.appwidget.AppWidgetProviderForBuzzHomepack;
import net.daum.android.solcalendar.appwidget.SnapshotSendable;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.service.AppWidgetListService;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Base of the agenda widgets for hosts without list support. Drawing is done by
 * AppWidgetListService; the paging arrows redraw here from the events their intent carries.
 */
public abstract class AppWidgetAgendaProviderAbstract extends AppWidgetProvider implements SnapshotSendable {

    /** Returns a view whose onCreate has run. */
    public abstract AppWidgetAgendaViewAbstract getAgendaView(Context context, int appWidgetId);

    /** 1 list, 2 simple, 3 today (AgendaModelSet.PROVIDER_TYPE_*). */
    public abstract int getProviderType();

    /** Redraws one widget after its theme was saved. */
    public static void updateConfig(Context context, int appWidgetId, int providerType) {
        // Passes the same -1 weather type as onUpdate, unlike the weather action, which forwards
        // the value from its intent.
        startListService(context, new int[] {appWidgetId}, providerType, -1);
    }

    /**
     * Packs the ids, provider type and weather type into an explicit service intent; no drawing
     * happens in the provider itself.
     */
    private static void startListService(Context context, int[] appWidgetIds, int providerType, int weatherType) {
        Intent intent = new Intent(context, AppWidgetListService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.putExtra(AgendaModelSet.EXTRA_PROVIDER_TYPE, providerType);
        intent.putExtra(AgendaModelSet.EXTRA_WEATHER_TYPE, weatherType);
        context.startService(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no placed widgets the id array is empty and no service is started.
        if (appWidgetIds.length > 0) {
            startListService(context, appWidgetIds, getProviderType(), -1);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Super runs first so the platform's update and delete broadcasts still reach onUpdate and
        // onDeleted.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // An intent without an action is ignored after super.
        if (action == null) {
            return;
        }
        // Any exception from the handling below is logged and swallowed, so a malformed extra ends
        // only this broadcast.
        try {
            // The arrow and weather actions carry a suffix that keeps their PendingIntents apart.
            if (action.startsWith(IntentActions.APP_WIDGET_AGENDA_ARROW_UP_CLICK)
                    || action.startsWith(IntentActions.APP_WIDGET_AGENDA_ARROW_DOWN_CLICK)) {
                // The widget id comes from AgendaModelSet.WIDGET_ID with -1 when absent; the
                // returned view has already run onCreate.
                AppWidgetAgendaViewAbstract view = getAgendaView(context, intent.getIntExtra(AgendaModelSet.WIDGET_ID, -1));
                ArrayList<AbstractEventModel> events = intent.getParcelableArrayListExtra(AgendaModelSet.EVENT_SET);
                // A missing event list becomes an empty one, so the page is drawn with no events
                // instead of failing.
                view.setDataSet(context, events != null ? events : new ArrayList<AbstractEventModel>());
                view.addTitleViewForPaging();
                view.setWeatherInfo(intent.getIntExtra(AgendaModelSet.WEATHER_TYPE, -2),
                        intent.getStringExtra(AgendaModelSet.WEATHER_TEMP), intent.getStringExtra(AgendaModelSet.WEATHER_CITY));
                // The page to show comes from the WIDGET_PAING extra, page 0 when absent.
                view.notifyAppWidgetViewDataChanged(intent.getIntExtra(AgendaModelSet.WIDGET_PAING, 0));
            } else if (action.startsWith(IntentActions.APP_WIDGET_AGENDA_WEATHEAR)) {
                // The weather action reads the standard widget id extra, not WIDGET_ID, and yields
                // INVALID_APPWIDGET_ID when it is missing.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                // The weather type falls back to 1 when the intent carries none.
                startListService(context, new int[] {appWidgetId}, getProviderType(),
                        intent.getIntExtra(AgendaModelSet.EXTRA_WEATHER_TYPE, 1));
            } else if (action.equals(IntentActions.APP_WIDGET_AGENDA_REFRESH) || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_PROVIDER_CHANGED)
                    || action.equals(IntentActions.APP_WIDGET_PREFERENCE_CHANGED)) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // The ids are looked up for the concrete subclass's component, so each provider
                // refreshes only its own widgets.
                onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
            }
        } catch (Exception e) {
            // Logged under the subclass's simple name, so the log shows which widget failed.
            DebugUtils.e(getClass().getSimpleName(), e);
        }
    }

    /** Reports the removal of each configured widget under the page name given. */
    protected static void trackUninstalled(Context context, int[] appWidgetIds, String tiaraPage) {
        // Each id is checked against its own preference file.
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
            // A widget with no saved theme reads the default -1 and is not reported.
            if (prefs.getInt("app_widget_theme", -1) != -1) {
                // One page event per reported widget, stamped with the current time.
                TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createPageParamBuilder(
                        "SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null));
            }
        }
    }

    public void sendSnapshot(Context context, int[] appWidgetIds) {
        // The subclass's simple name tells the snapshot helper which widget class the ids belong
        // to.
        AppWidgetProviderForBuzzHomepack.sendSnapshot(context, appWidgetIds, getClass().getSimpleName());
    }
}
