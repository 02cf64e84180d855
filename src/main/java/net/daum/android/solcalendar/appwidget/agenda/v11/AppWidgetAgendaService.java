/*
 * Supplies the rows of the agenda widget's collection list. Each intent gets its own
 * AgendaViewFactory, which reads the widget id, a day span and a layout id from the intent's
 * extras. The factory owns an AgendaModelSet that loads events and reports back through a
 * listener. onDataSetChanged starts a load only while the widget's "app_widget_update" preference
 * flag is set, clearing the flag first. The listener then asks the widget manager to re-query the
 * list and retries the load up to twice while the result is empty. getCount and getViewAt read
 * from the same model set.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.weather.WeatherLoader;

@TargetApi(11)
public class AppWidgetAgendaService extends RemoteViewsService {
    String TAG = AppWidgetAgendaService.class.getSimpleName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaViewFactory(getApplicationContext(), intent);
    }

    class AgendaViewFactory implements RemoteViewsService.RemoteViewsFactory{

        private Context mContext;
        private int mAppWidgetId;
        private int mAfterDay = 7; //default 7일
        private ContentResolver mResolver;
        private AgendaModelSet mAgendas;
        private int mThemeType;
        private WeatherLoader mWeatherloader;
        private AppWidgetAgendaResourceFactory.AppWidgetAgendaResource mResourceFactory;
        private int mResourceId = R.layout.app_widget_agenda_layout_type1_v11;

        public AgendaViewFactory(Context context, Intent intent) {
            mContext = context;
            // When the extra is missing, the id is INVALID_APPWIDGET_ID.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The "customExtras" extra holds the number of days to show and is 7 when absent.
            mAfterDay =  intent.getIntExtra("customExtras", 7);
            mResourceId = intent.getIntExtra("customInfo", R.layout.app_widget_agenda_layout_type1_v11);

            // The theme is resolved here, and getViewAt resolves it again for every row, so a
            // theme change takes effect without rebuilding the factory.
            int type = ConvertTextToImage.getWidgetThemeType(mContext, mAppWidgetId);
            mResourceFactory = AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(type);
        }
        @Override
        public void onCreate() {
            // The model set is created here rather than in the constructor, and setAfterDay must
            // run after it exists.
            mAgendas = new AgendaModelSet(mContext, mAppWidgetId);
            mAgendas.setAfterDay(mAfterDay);
        }

        @Override
        public void onDataSetChanged() {
            DebugUtils.d(TAG, "getSharedPreference(mContext, mAppWidgetId).getBoolean(PreferenceUtils.Key.APP_WIDGET_UPDATE_KEY, false)= " + getSharedPreference(mContext, mAppWidgetId).getBoolean("app_widget_update", false));
            // Loading happens only while the flag is set. Otherwise the current events are kept,
            // so a refresh request without the flag does not reload.
            if(getSharedPreference(mContext, mAppWidgetId).getBoolean("app_widget_update", false)) {
                // The retry budget is reset and the flag cleared before loading. The listener's
                // notify calls onDataSetChanged again, and with the flag already false that call
                // does not start another load.
                retryCount = 0;
                savePreference(mContext, false, mAppWidgetId);
                mAgendas.setEvent(getApplicationContext(), loadListener, null);
            }
        }



        @Override
        public void onDestroy() {
            mAgendas.onDestroy();
        }

        @Override
        public int getCount() {
            DebugUtils.i(AgendaModelSet.TAG, "mAgendas.getEventSize() = " + mAgendas.getEventSize());
            return mAgendas.getEventSize();
        }

        @Override
        public RemoteViews getViewAt(int position) {


            int type = ConvertTextToImage.getWidgetThemeType(mContext, mAppWidgetId);
            mResourceFactory = AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(type);
            // A theme object is made for each row, and the model set builds the row for this
            // position from it.
            RemoteViews rView = mAgendas.getRowAt(mContext, mResourceFactory, position);

            //행을 만들지 못하면 목록 갱신을 다시 요청함.
            if(rView == null) {
                // The null row is still returned after the new data request is sent.
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
                widgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.agenda_list);
            }

            DebugUtils.i(TAG, "position = " + position);

            return rView;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // The host allows at most four distinct row layouts, so getRowAt must not use more
            // than four.
            return 4;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and are declared unstable, so the host cannot match rows
            // across reloads by id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * This counts reloads after an empty result and is reset to 0 on each flagged
         * onDataSetChanged.
         */
        private int retryCount = 0;
        private AgendaModelSet.NotificationDataLoadListener loadListener = new AgendaModelSet.NotificationDataLoadListener() {

            @Override
            public void notifyData() {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
                widgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.agenda_list);
                DebugUtils.d(TAG, "count=" + mAgendas.getEventSize());
                // Example: the first load is empty, so retryCount becomes 1. The second is also
                // empty, so it becomes 2. A third empty result stops the retries, giving at most
                // three loads per flagged change.
                if(mAgendas.getEventSize() == 0 && retryCount < 2) {
                    DebugUtils.d(TAG, "retryCount=" + retryCount);
                    retryCount++;
                    mAgendas.setEvent(getApplicationContext(), loadListener, null);
                }
            }
        };
    }


    /**
     * Writes the per-widget "app_widget_update" flag, taking the value from was, and commits it
     * synchronously. onDataSetChanged calls it with false to consume the flag.
     */
    public void savePreference(Context context, boolean was, int id){
        SharedPreferences.Editor editor;
        SharedPreferences preference;
        preference = getSharedPreference(context, id);
        editor = preference.edit();
        editor.putBoolean("app_widget_update", was);
        editor.commit();
    }

    /**
     * Both the flag read and the flag write go through these per-widget preferences, which
     * PreferenceUtils provides by widget id.
     */
    public SharedPreferences getSharedPreference(Context context, int widgetId){
        return PreferenceUtils.getAppWidgetSharedPreference(context, widgetId);
    }



}
