/*
 * Lets the user pick one of four themes and a transparency level for a home-screen calendar
 * widget, then saves the choice and redraws that widget. onCreate finds the widget's provider
 * class name and maps it to a typed-array resource holding the screen layout and theme images, an
 * analytics page name and an update code. It then loads this widget's saved settings into the seek
 * bar and thumbnails. The OK button saves the settings, sends tracking events, redraws the widget
 * through the route its update code selects and returns RESULT_OK. If the screen closes after a
 * fresh configure request without OK, onPause releases the widget id.
 */
package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaProvider;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaProviderAbstract;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaSimpleProvider;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaTodayProvider;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaProviderV11Extended;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaSimpleProviderExtended;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaTodayProviderExtended;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaViewAbstract;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class AppWidgetConfigurationActivity extends TiaraBaseActivity implements View.OnClickListener {

    /**
     * Typed-array resource ids, one per widget type. Most types have a pair, where the plain id is
     * used when the device is in a Korean locale and the _ENG id otherwise; the two month-calendar
     * widgets have a single array. Each array holds the layout at index 0 and four overlay/under
     * image pairs at indices 1 to 8.
     */
    public static class AppWidgetInfo {
        public static final int AppWidgetByWeek4x2 = R.array.appwidget_week;
        public static final int AppWidgetByWeek4x2_ENG = R.array.appwidget_week_en;
        public static final int AppWidgetByMonth = R.array.appwidget_month;
        public static final int AppWidgetByMonth_ENG = R.array.appwidget_month_en;
        public static final int AppWidgetMonthCalendar4x2 = R.array.appwidget_month_calendar4x2;
        public static final int AppWidgetMonthCalendar2x2 = R.array.appwidget_month_calendar2x2;
        public static final int AppWidgetAgendaProvider = R.array.appwidget_agenda;
        public static final int AppWidgetAgendaProvider_ENG = R.array.appwidget_agenda_en;
        public static final int AppWidgetAgendaSimpleProvider = R.array.appwidget_agenda_simple;
        public static final int AppWidgetAgendaSimpleProvider_ENG = R.array.appwidget_agenda_simple_en;
        public static final int AppWidgetAgendaTodayProvider = R.array.appwidget_agenda_today;
        public static final int AppWidgetAgendaTodayProvider_ENG = R.array.appwidget_agenda_today_en;
    }

    /**
     * Update codes chosen in onCreate from the calling provider and read by updateProviderView to
     * pick how the widget is redrawn. Codes 0, 5 and 6 match no branch there and fall through to
     * the broadcast.
     */
    public static class AppWidgetUpdateViewInfo {
        public static final int AppWidgetByWeek4x2 = 0;
        public static final int AppWidgetByMonth = 1;
        public static final int AppWidgetByMonth4x5 = 2;
        public static final int AppWidgetByMonth5x5 = 3;
        public static final int AppWidgetByMonth6x6 = 4;
        public static final int AppWidgetMonthCalendar2x2 = 5;
        public static final int AppWidgetMonthCalendar4x2 = 6;
        public static final int AppWidgetAgendaProvider = 7;
        public static final int AppWidgetAgendaProviderV11 = 8;
        public static final int AppWidgetAgendaSimpleProvider = 9;
        public static final int AppWidgetAgendaSimpleProviderV11 = 10;
        public static final int AppWidgetAgendaTodayProvider = 11;
        public static final int AppWidgetAgendaTodayProviderV11 = 12;
    }

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * True when no theme was saved for this widget yet, which makes checkTiara send the extra
     * "_installed" event.
     */
    private boolean mIsNewAppWidgetInstance = false;
    /**
     * Index into mThumbnailViewList, 0 to 3 in the order theme_1 to theme_4 were added.
     */
    private int mSelectedTheme = 0;
    /**
     * Seek bar position, the inverse of the stored transparency: a stored 80 becomes a position of
     * 20.
     */
    private int mProgress = 0;
    private ImageView mBtOk;
    private SeekBar mSeekBar;
    private TypedArray mAppWidgetResource;
    /**
     * Guards onPause from deleting the widget id. It is true when the screen was opened by an
     * action other than the configure request, or once OK has been pressed.
     */
    private boolean mIsAliveWidget = false;
    private String mTiaraPage;
    private int mUpdateView;
    /**
     * Class name of the widget provider that owns mAppWidgetId. Empty means it could not be found
     * and the screen closes.
     */
    private String mCallingProvider = "";

    private ArrayList<ThumbnailView> mThumbnailViewList = new ArrayList<ThumbnailView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is set to RESULT_CANCELED before anything else, so that leaving the screen in
        // any way other than the OK button reports a cancel to the host. It is set again with the
        // widget id once that is read below.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            // Any action other than the platform configure request is treated as reopening an
            // existing widget, so its id must not be released on exit.
            if(!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())) {
                mIsAliveWidget = true;
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_CANCELED, resultValue);
            // An intent without a widget id cannot be configured, so the screen is closed.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The provider is looked up from the system first. On Jelly Bean and later, when that
            // yields nothing, the string provider extra in the intent is used instead.
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            if(appWidgetInfo != null && appWidgetInfo.provider != null) {
                mCallingProvider = appWidgetInfo.provider.getClassName();
            } else if (CommonUtils.IS_JELLY_BEAN && bundle != null) {
                mCallingProvider = bundle.getString(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, "");
            }

            // Without a provider name there is no way to pick a resource array, so a short notice
            // is shown and the screen closes.
            if(TextUtils.isEmpty(mCallingProvider)) {
                Toast.makeText(getApplicationContext(), getString(R.string.alert_unable_to_enable_widget), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Stays -1 when the provider matches none of the branches below, which closes the
                // screen.
                int resId = -1;
                boolean isKorean = DeviceUtils.isKoreaLocale(this);
                // Class names are compared ignoring case. The four month sizes share one resource
                // array and differ only in page name and update code, and each Extended agenda
                // class shares its array and page name with its base class but gets its own V11
                // update code.
                if(mCallingProvider.equalsIgnoreCase(AppWidgetByWeek4x2.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetByWeek4x2 : AppWidgetInfo.AppWidgetByWeek4x2_ENG;
                    mTiaraPage = "app_widget_weekly_4x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetByWeek4x2;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetByMonth4x4.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetByMonth : AppWidgetInfo.AppWidgetByMonth_ENG;
                    mTiaraPage = "app_widget_monthly_4x4";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetByMonth;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetByMonth4x5.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetByMonth : AppWidgetInfo.AppWidgetByMonth_ENG;
                    mTiaraPage = "app_widget_monthly_4x5";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetByMonth4x5;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetByMonth5x5.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetByMonth : AppWidgetInfo.AppWidgetByMonth_ENG;
                    mTiaraPage = "app_widget_monthly_5x5";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetByMonth5x5;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetByMonth6x6.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetByMonth : AppWidgetInfo.AppWidgetByMonth_ENG;
                    mTiaraPage = "app_widget_monthly_6x6";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetByMonth6x6;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetMonthCalendar4x2.class.getCanonicalName())) {
                    resId = AppWidgetInfo.AppWidgetMonthCalendar4x2;
                    mTiaraPage = "app_widget_simple_month_4x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetMonthCalendar4x2;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetMonthCalendar2x2.class.getCanonicalName())) {
                    resId = AppWidgetInfo.AppWidgetMonthCalendar2x2;
                    mTiaraPage = "app_widget_simple_month_2x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetMonthCalendar2x2;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetAgendaProvider.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetAgendaProvider : AppWidgetInfo.AppWidgetAgendaProvider_ENG;
                    mTiaraPage = "app_widget_agenda_4x5";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetAgendaProvider;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetAgendaProviderV11Extended.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetAgendaProvider : AppWidgetInfo.AppWidgetAgendaProvider_ENG;
                    mTiaraPage = "app_widget_agenda_4x5";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetAgendaProviderV11;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetAgendaSimpleProvider.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetAgendaSimpleProvider : AppWidgetInfo.AppWidgetAgendaSimpleProvider_ENG;
                    mTiaraPage = "app_widget_agenda_4x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetAgendaSimpleProvider;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetAgendaSimpleProviderExtended.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetAgendaSimpleProvider : AppWidgetInfo.AppWidgetAgendaSimpleProvider_ENG;
                    mTiaraPage = "app_widget_agenda_4x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetAgendaSimpleProviderV11;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetAgendaTodayProvider.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetAgendaTodayProvider : AppWidgetInfo.AppWidgetAgendaTodayProvider_ENG;
                    mTiaraPage = "app_widget_today_4x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetAgendaTodayProvider;
                } else if (mCallingProvider.equalsIgnoreCase(AppWidgetAgendaTodayProviderExtended.class.getCanonicalName())) {
                    resId = isKorean ? AppWidgetInfo.AppWidgetAgendaTodayProvider : AppWidgetInfo.AppWidgetAgendaTodayProvider_ENG;
                    mTiaraPage = "app_widget_today_4x2";
                    mUpdateView = AppWidgetUpdateViewInfo.AppWidgetAgendaTodayProviderV11;
                }
                if (resId < 0) {
                    finish();
                } else {
                    // Index 0 of the array must be a layout. The image pairs below are read by
                    // index, so the order of entries in the array resource matters.
                    mAppWidgetResource = getResources().obtainTypedArray(resId);
                    int layoutResId = mAppWidgetResource.getResourceId(0, -1);
                    if (layoutResId < 0) {
                        finish();
                    }

                    setContentView(layoutResId);

                    loadPreference();

                    mSeekBar = (SeekBar) findViewById(R.id.transparency_seekbar);
                    mSeekBar.setProgress(mProgress);
                    mSeekBar.setOnSeekBarChangeListener(mSeekBarChanageListener);

                    mBtOk = (ImageView) findViewById(R.id.bt_ok);
                    mBtOk.setOnClickListener(this);

                    // Same inversion as the seek bar listener. Position 20, from a stored
                    // transparency of 80, gives |20-100|/100*255 = 204, so a larger stored
                    // transparency gives a more opaque preview.
                    int alpha = (int) (((float) (Math.abs(mProgress - 100)) / 100) * 255);

                    // Indices 1 to 8 hold four pairs in the order overlay then under, one pair per
                    // theme thumbnail.
                    int themeRes_1 = mAppWidgetResource.getResourceId(1, -1);
                    int themeRes_1_under = mAppWidgetResource.getResourceId(2, -1);
                    int themeRes_2 = mAppWidgetResource.getResourceId(3, -1);
                    int themeRes_2_under = mAppWidgetResource.getResourceId(4, -1);
                    int themeRes_3 = mAppWidgetResource.getResourceId(5, -1);
                    int themeRes_3_under = mAppWidgetResource.getResourceId(6, -1);
                    int themeRes_4 = mAppWidgetResource.getResourceId(7, -1);
                    int themeRes_4_under = mAppWidgetResource.getResourceId(8, -1);

                    // A missing entry in any of the eight image slots means the array does not fit
                    // this screen, so the screen is closed.
                    if(themeRes_1 == -1 || themeRes_1_under == -1
                            || themeRes_2 == -1 || themeRes_2_under == -1
                            || themeRes_3 == -1 || themeRes_3_under == -1
                            || themeRes_4 == -1 || themeRes_4_under == -1) {
                        finish();
                    }

                    // Each thumbnail gets its under and overlay images, the starting alpha and
                    // this activity as click listener. Its position in mThumbnailViewList becomes
                    // its theme index.
                    ThumbnailView thumbnailView_1 = (ThumbnailView) findViewById(R.id.theme_1);
                    thumbnailView_1.setViewLastInOrderResId(themeRes_1_under);
                    thumbnailView_1.setOverlayViewResId(themeRes_1);
                    thumbnailView_1.setAlphaValue(alpha);
                    thumbnailView_1.setOnClickListener(this);
                    mThumbnailViewList.add(thumbnailView_1);

                    ThumbnailView thumbnailView_2 = (ThumbnailView) findViewById(R.id.theme_2);
                    thumbnailView_2.setViewLastInOrderResId(themeRes_2_under);
                    thumbnailView_2.setOverlayViewResId(themeRes_2);
                    thumbnailView_2.setAlphaValue(alpha);
                    thumbnailView_2.setOnClickListener(this);
                    mThumbnailViewList.add(thumbnailView_2);

                    ThumbnailView thumbnailView_3 = (ThumbnailView) findViewById(R.id.theme_3);
                    thumbnailView_3.setViewLastInOrderResId(themeRes_3_under);
                    thumbnailView_3.setOverlayViewResId(themeRes_3);
                    thumbnailView_3.setAlphaValue(alpha);
                    thumbnailView_3.setOnClickListener(this);
                    mThumbnailViewList.add(thumbnailView_3);

                    ThumbnailView thumbnailView_4 = (ThumbnailView) findViewById(R.id.theme_4);
                    thumbnailView_4.setViewLastInOrderResId(themeRes_4_under);
                    thumbnailView_4.setOverlayViewResId(themeRes_4);
                    thumbnailView_4.setAlphaValue(alpha);
                    thumbnailView_4.setOnClickListener(this);
                    mThumbnailViewList.add(thumbnailView_4);

                    // mSelectedTheme comes from loadPreference, which must run before this line. A
                    // stored theme of 2 highlights theme_3.
                    View selectedThumbnailView = mThumbnailViewList.get(mSelectedTheme);
                    selectedThumbnailView.setSelected(true);
                }
            }
        }
    }

    /**
     * Reads this widget's transparency (default 80) and theme. A theme of -1 means nothing was
     * saved yet, so the theme falls back to 0 and the widget is marked as new.
     */
    private void loadPreference() {
        SharedPreferences appWidgetPrefs = getSharedPreference();
        int progressTransparency = appWidgetPrefs.getInt("app_widget_progress_transparency", 80);

        int theme = appWidgetPrefs.getInt("app_widget_theme", -1);
        if (theme == -1) {
            theme = 0;
            mIsNewAppWidgetInstance = true;
        } else {
            mIsNewAppWidgetInstance = false;
        }
        mSelectedTheme = theme;

        // Stored transparency t becomes seek bar position |t-100|, so 80 becomes 20 and 0 becomes
        // 100.
        mProgress = Math.abs(progressTransparency - 100);
    }

    /**
     * Writes the inverse of the current seek bar position and the selected theme under the same
     * keys loadPreference reads.
     */
    private void savePreference() {
        SharedPreferences appWidgetPrefs = getSharedPreference();
        SharedPreferences.Editor editor = appWidgetPrefs.edit();

        // Position 20 is stored as transparency 80, matching the conversion in loadPreference.
        int progressTransparency = Math.abs(mSeekBar.getProgress() - 100);
        editor.putInt("app_widget_progress_transparency", progressTransparency);
        editor.putInt("app_widget_theme", mSelectedTheme);
        // commit writes synchronously, so the values are on disk before onClick goes on to redraw
        // the widget.
        editor.commit();
    }

    /**
     * Depends on mAppWidgetId, so it only gives this widget's settings after onCreate has read the
     * id from the intent.
     */
    public SharedPreferences getSharedPreference() {
        return PreferenceUtils.getAppWidgetSharedPreference(this, mAppWidgetId);
    }

    @Override
    public void onClick(View v) {
        // The order matters. Tracking reads the selected theme, settings are saved before the
        // redraw so anything the redraw reads from them is current, and mIsAliveWidget is set
        // before finish so onPause keeps the widget id.
        if (v == mBtOk) {
            checkTiara();

            savePreference();

            mIsAliveWidget = true;

            updateProviderView();

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else if(v instanceof ThumbnailView) {
            for (int i = 0; i < mThumbnailViewList.size(); i++) {
                View view = mThumbnailViewList.get(i);
                view.setSelected(false);
                if (v == view) {
                    mSelectedTheme = i;
                }
            }
            v.setSelected(true);
        }
    }

    /**
     * Picks the redraw route from mUpdateView. The month widgets call their provider's static
     * update with the configuration-updated action. The V11 agenda widgets refresh through a view
     * object found by provider class name. The older agenda widgets call updateConfig with 1, 2 or
     * 3. Any other code, which covers the weekly and month-calendar widgets, sends a broadcast
     * carrying the widget id.
     */
    private void updateProviderView() {
        if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetByMonth) {
            AppWidgetByMonth4x4.updateAppWidget(getApplicationContext(), mAppWidgetId, "net.daum.android.solcalendar.appwidget.configuration.updated");
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetByMonth4x5) {
            AppWidgetByMonth4x5.updateAppWidget(getApplicationContext(), mAppWidgetId, "net.daum.android.solcalendar.appwidget.configuration.updated");
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetByMonth4x5) {
            AppWidgetByMonth4x5.updateAppWidget(getApplicationContext(), mAppWidgetId, "net.daum.android.solcalendar.appwidget.configuration.updated");
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetByMonth5x5) {
            AppWidgetByMonth5x5.updateAppWidget(getApplicationContext(), mAppWidgetId, "net.daum.android.solcalendar.appwidget.configuration.updated");
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetByMonth6x6) {
            AppWidgetByMonth6x6.updateAppWidget(getApplicationContext(), mAppWidgetId, "net.daum.android.solcalendar.appwidget.configuration.updated");
        }  else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetAgendaProviderV11 ||
                    mUpdateView == AppWidgetUpdateViewInfo.AppWidgetAgendaSimpleProviderV11 ||
                    mUpdateView == AppWidgetUpdateViewInfo.AppWidgetAgendaTodayProviderV11) {
            // getView is keyed by the full provider class name, so mCallingProvider is passed
            // rather than the update code. A null result closes the screen without a redraw.
            AppWidgetAgendaViewAbstract view = AppWidgetAgendaViewAbstract.getView(mCallingProvider);
            if(view == null) {
                finish();
            } else {
                int[] appWidgetIds = new int[] {mAppWidgetId};
                view.refleshView(getApplicationContext(), appWidgetIds);
            }
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetAgendaProvider) {
            AppWidgetAgendaProviderAbstract.updateConfig(getApplicationContext(), mAppWidgetId, 1);
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetAgendaSimpleProvider) {
            AppWidgetAgendaProviderAbstract.updateConfig(getApplicationContext(), mAppWidgetId, 2);
        } else if(mUpdateView == AppWidgetUpdateViewInfo.AppWidgetAgendaTodayProvider) {
            AppWidgetAgendaProviderAbstract.updateConfig(getApplicationContext(), mAppWidgetId, 3);
        } else {
            // Broadcast fallback with the same action string the month providers receive, carrying
            // the widget id so the receiver can redraw just this widget.
            Intent i = new Intent("net.daum.android.solcalendar.appwidget.configuration.updated");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            sendBroadcast(i);
        }
    }

    /**
     * Only progress changes matter here. The value is not kept in a field, because savePreference
     * reads the seek bar directly when OK is pressed.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChanageListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Position 0 gives alpha 255 and position 100 gives alpha 0; position 40 gives 0.6*255
            // = 153. Every thumbnail gets the same value so the previews follow the bar live.
            int progressDown = Math.abs(progress - 100);
            int alpha = (int) (((float) progressDown / 100) * 255);

            for (int i = 0; i < mThumbnailViewList.size(); i++) {
                ThumbnailView view = mThumbnailViewList.get(i);
                view.setAlphaValue(alpha);
            }
        }
    };

    /**
     * Sends nothing when no page name was set in onCreate. A widget with no saved theme first gets
     * a page event with "_installed" appended, then every OK sends a click event with the selected
     * theme index and the raw click position kept by the base activity.
     */
    private void checkTiara() {
        if(!TextUtils.isEmpty(mTiaraPage)) {
            if(mIsNewAppWidgetInstance) {
                String tiaraPage = mTiaraPage + "_installed";

                TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder(
                        "SolCalendar",
                        "widget",
                        tiaraPage,
                        System.currentTimeMillis(), null);
                TiaraManager.getInstance().trackEvent(builder);
            }

            TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar",
                    "widget",
                    mTiaraPage,
                    String.valueOf(mSelectedTheme),
                    getPageUniqueId(), null,
                    getClickRawPosX(), getClickRawPosY());
            TiaraManager.getInstance().trackEvent(builder);
        }
    }

    @Override
    protected void onPause() {
        // onPause runs whenever the screen leaves the foreground, so the id of an unconfigured new
        // widget is released only when the screen is closing, not when the user switches away.
        if(!mIsAliveWidget && isFinishing()) {
            // Release the widget id when configuration was not completed
            AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 0x1);
            // With mIsAliveWidget false, this is reached only when a fresh configure request is
            // closed without OK, so the host does not keep an id for a widget that was never set
            // up.
            mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
        }
        super.onPause();
    }

}
