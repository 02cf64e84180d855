/*
 * Base broadcast receiver for the agenda widgets that turns system and app broadcasts into widget
 * refreshes. onReceive branches on the action. Provider-change broadcasts are throttled per
 * concrete subclass through a static map of last refresh times. Date, time, timezone, unlock and
 * preference changes refresh every instance. A configuration update refreshes one matching id, and
 * weather actions refresh the weather for one id. Every refresh goes to the
 * AppWidgetAgendaViewAbstract found under the subclass's canonical class name, after which the
 * intent is also passed to the superclass.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.appwidget.AppWidgetProviderForBuzzHomepack;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.weather.WeatherLoader;

/**
 * The class is abstract, and subclasses are told apart only by their class, which both the
 * throttle map and the view lookup use as the key.
 */
@TargetApi(11)
public abstract class AppWidgetAgendaProviderV11 extends AppWidgetProviderForBuzzHomepack {

    protected int mAppWidgetId;
    protected ComponentName mComponentName;
    protected AgendaModelSet modelSet;
    /*
     * 위젯 테마 타입
     */
    protected int mThemeType;
    /*
     * 위젯 테마 Dimension integer
     */
    private int mThemeWidth = 74;
    private int mThemeHeight = 436;
    private int mRootWidth;
    private int mRootHeight;
    private WeatherLoader mWeatherloader;
    protected AppWidgetManager mAppWidgetManager;
    protected EventLoader mEventLoader;
    /**
     * This is the minimum gap, in milliseconds, between two refreshes caused by PROVIDER_CHANGED;
     * the comparison is strictly greater than this value.
     */
    private final long UPDATE_AVAILABLE_TIME = 2000;

    public static final String nobalauncher = "com.teslacoilsw.launcher";
    public static final String dodolLauncher = "com.campmobile.launcher";
    public static final String goLauncher = "com.gau.go.launcher";
    /**
     * This is only a per-instance copy of the last refresh time. The static UPDATE_TIMES map is
     * what carries the value from one broadcast to the next.
     */
    private long UPDATE_TIME;
    /**
     * The map is keyed by concrete subclass, so each widget class keeps its own throttle.
     */
    private static final Map<Class<?>, Long> UPDATE_TIMES = new HashMap<Class<?>, Long>();

    @Override
    public void onReceive(Context context, Intent intent)
    { 	
    	// When the context is null, nothing runs, including the superclass call.
    	if(context != null){
            try {
            	String action = intent.getAction();
                DebugUtils.e(AgendaModelSet.TAG, action + " | provider=" + getClass());

                if("android.intent.action.PROVIDER_CHANGED".equals(action)){
                    // When the map has no entry and the instance is new, UPDATE_TIME is 0, so the
                    // first provider change always passes the check.
                    Long lastUpdate = UPDATE_TIMES.get(getClass());
                    if (lastUpdate != null) UPDATE_TIME = lastUpdate;
                    // 직전 갱신 후 일정 시간이 지나지 않았으면 provider change 갱신을 무시함.
                    DebugUtils.e(AgendaModelSet.TAG, "System.currentTimeMillis()=" + System.currentTimeMillis()
                            + " | UPDATE_TIME=" + UPDATE_TIME + ", (System.currentTimeMillis() - UPDATE_TIME)=" + (System.currentTimeMillis() - UPDATE_TIME) );
                    // Example: with the last refresh at 10,000 ms, a broadcast at 11,500 ms gives
                    // 1,500, which is not over 2,000, so it is ignored. A broadcast at 12,001 ms
                    // gives 2,001 and refreshes.
                    if( (System.currentTimeMillis() -UPDATE_TIME) > UPDATE_AVAILABLE_TIME){
                        // The time is stamped before the refresh loop starts, so a repeat
                        // broadcast that arrives during the loop is throttled.
                        UPDATE_TIME = System.currentTimeMillis();
                        UPDATE_TIMES.put(getClass(), UPDATE_TIME);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        ComponentName component = new ComponentName(context,getClass());
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
                        // Each id is refreshed through its own onUpdate call with a one-element
                        // array, rather than in one batched call.
                        for(int i=0; i<appWidgetIds.length; ++i){
                            DebugUtils.d(AppWidgetAgendaService.class.getSimpleName(), "onprovider id=" + appWidgetIds[i]);
                            int[] widgetid = {appWidgetIds[i]};
                            onUpdate(context, appWidgetManager, widgetid);
                        }
                    }
                }
                else if(android.content.Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || "net.daum.android.solcalendar.appwidget.preference.changed".equals(action)) {
                    // 날짜, 시간, 설정 등이 바뀔 때 위젯 갱신
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName component = new ComponentName(context,getClass());
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
                    // onUpdate is skipped when no instance of this subclass exists.
                    if(appWidgetIds.length != 0)
                        onUpdate(context, appWidgetManager, appWidgetIds);

                }else if ("net.daum.android.solcalendar.appwidget.configuration.updated".equals(action)) {
                    // A missing extra defaults to 0, which refreshes nothing unless an instance of
                    // this class has that id.
                    int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName component = new ComponentName(context,getClass());
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
                    // The id is refreshed only if it belongs to this subclass, so a configuration
                    // broadcast for another widget class changes nothing here.
                    for(int i=0; i<appWidgetIds.length; ++i){
                        DebugUtils.v(AgendaModelSet.TAG, "widgetid=" + appWidgetIds[i]);
                        if(appWidgetIds[i] == id) {
                            int[] widgetId = {id};
                            onUpdate(context,appWidgetManager, widgetId);
                        }
                    }


                } else if (action.startsWith(IntentActions.APP_WIDGET_AGENDA_WEATHEAR)) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName component = new ComponentName(context,getClass());
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
                    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    for (int appid : appWidgetIds)
                    {
                        if (widgetId == appid)
                        {
                            AppWidgetAgendaViewAbstract provider = AppWidgetAgendaViewAbstract.getView(this.getClass().getCanonicalName());
                            provider.refleshWeather(context, widgetId);
                            break;
                        }
                    }
                }

                // After the action-specific handling, every action is also handed to the
                // superclass.
                super.onReceive(context, intent);
            } catch (NullPointerException ne) {
                DebugUtils.e(getClass().toString(), ne.getMessage());
            }
    	}
        
    }

    
    /**
     * The passed appWidgetManager is not used. The view object registered for this subclass
     * redraws the given ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppWidgetAgendaViewAbstract provider = AppWidgetAgendaViewAbstract.getView(this.getClass().getCanonicalName());
        provider.refleshView(context, appWidgetIds);
    }
    
}
