/*
 * Builds a vertical menu panel with a weather summary area and a row of four equally wide view
 * buttons inflated from layouts. Button clicks and weather-area clicks become integer menu ids
 * handed to a single OnMenuItemClickListener; the weather area reports MENU_RELOAD_WEATHER, and
 * button taps are throttled. notifyWeatherInfo reads today's entry from WeatherCache and shows
 * either an icon, temperature, city and date over a weather background, or a failure message.
 * showLoading and setShowWeather switch between the loading spinner, the weather area and no
 * weather at all. The two weather bitmaps are recycled when the weather type changes and in
 * destory.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.update.AppInfoModel;
import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

public class ActionBarMenuView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = ActionBarMenuView.class.getSimpleName();

    View mWeatherMessageWrap;
    TextView mLoadingFailedView;
    ViewGroup mButtonsView;
    ViewGroup mWeatherWrap;
    ImageView mWeatherIconView;
    TextView mTemperatureView;
    TextView mCityView;
    TextView mDateView;
    View mProgress;

    OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Updated only by selection(); clicks do not change it.
     */
    int mCurrentSelectedMenuId;

    /**
     * Time of the last accepted button click; it starts at 0, so the first click always passes.
     */
    long mLastMenuClickedTime;

    /**
     * Minimum gap in milliseconds between accepted button clicks.
     */
    private static final int MENU_CLICK_DELAY_TIME = 300;
    public static final int MENU_RELOAD_WEATHER = 0;
    public static final int MENU_MONTH_VIEW = 1;
    public static final int MENU_DAY_VIEW = 2;
    public static final int MENU_AGENDA_VIEW = 3;
    public static final int MENU_CATEGORY_VIEW = 4;

    Bitmap mMenuBackground;
    Bitmap mMenuIcon;

    /**
     * While false, showLoading and notifyWeatherInfo do nothing, and setShowWeather has hidden the
     * weather views.
     */
    boolean mShowWeather = true;
    /**
     * Read once in the constructor and used for every temperature this view shows afterwards.
     */
    String mWeatherUnitType;

    public ActionBarMenuView(Context context) {
        this(context, null);
    }

    public ActionBarMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWeatherUnitType = PreferenceUtils.getWeatherDisplayType(context);

        setOrientation(LinearLayout.VERTICAL);
        // Loading the background can run out of memory; the error is logged and the panel is built
        // without it.
        try {
            setBackgroundResource(R.drawable.menu_bg_loading);
        } catch (OutOfMemoryError ome) {
            DebugUtils.e(TAG, ome);
        }

        instantiateView(this);

        performMenuClick(MENU_MONTH_VIEW);
        notifyWeatherInfo();
    }

    private void instantiateView(ViewGroup root) {
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        // DEFAULT VIEW
        View defaultview = inflater.inflate(R.layout.gnb_menu, root);
        // gnb_menu is inflated with this panel as its root, so its views become children of this
        // layout.
        mButtonsView = (ViewGroup) defaultview.findViewById(R.id.gnb_menu_btns);

        mWeatherWrap = (ViewGroup) defaultview.findViewById(R.id.gnb_menu_weather_wrap);
        mWeatherWrap.setOnClickListener(this);

        mWeatherIconView = (ImageView) defaultview.findViewById(R.id.gnb_menu_weather_icon);
        mTemperatureView = (TextView) defaultview.findViewById(R.id.gnb_menu_weather_temp);
        mTemperatureView.setTypeface(CommonUtils.getLobotoLightTypeface(context));

        mCityView = (TextView) defaultview.findViewById(R.id.gnb_menu_weather_city);
        mDateView = (TextView) defaultview.findViewById(R.id.gnb_menu_weather_date);
        mProgress = defaultview.findViewById(R.id.gnb_menu_weather_loading_wrap);
        mLoadingFailedView = (TextView) defaultview.findViewById(R.id.gnb_menu_weather_message_loading_failed);
        mWeatherMessageWrap = defaultview.findViewById(R.id.gnb_menu_weather_message_wrap);

        // set menu buttons
        int[][] menus = {
                {MENU_MONTH_VIEW, R.string.gnb_menu_month, R.drawable.menu_ico_month},
                {MENU_DAY_VIEW, R.string.gnb_menu_day, R.drawable.menu_ico_day},
                {MENU_AGENDA_VIEW, R.string.gnb_menu_agenda, R.drawable.menu_ico_list},
                {MENU_CATEGORY_VIEW, R.string.gnb_menu_calendar_simple, R.drawable.menu_ico_calendar}
        };

        // Each row of menus holds a menu id, a title string and an icon; the id becomes the item's
        // tag so selection and onClick can map a view back to it.
        Resources res = context.getResources();
        final int size = menus.length;
        for (int i = 0; i < size; i++) {
            int[] menu = menus[i];
            // Inflated without a parent, so the item's layout params come from the code below.
            View menuItem = inflater.inflate(R.layout.gnb_menu_item, null);
            ImageView ico = (ImageView) menuItem.findViewById(R.id.gnb_menu_item_ico);
            TextView text = (TextView) menuItem.findViewById(R.id.gnb_menu_item_text);
            // The last item gets its own right-edge background.
            if (i == size - 1) {
                menuItem.setBackgroundResource(R.drawable.gnb_menu_item_right_bg);
            }

            menuItem.setTag(menu[0]);
            String title = res.getString(menu[1]);
            ico.setContentDescription(title);
            text.setText(title);
            ico.setImageResource(menu[2]);
            menuItem.setOnClickListener(this);

            // Zero width with weight 1 splits the row evenly, giving each of the four items a
            // quarter.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            mButtonsView.addView(menuItem, params);
        }
    }

    public int getSelectedMenuId() {
        return mCurrentSelectedMenuId;
    }

    /**
     * Marks as selected only the button whose tag equals id; an id with no button, such as
     * MENU_RELOAD_WEATHER, leaves none selected.
     */
    public void selection(int id) {
        mCurrentSelectedMenuId = id;
        ViewGroup menuButtons = mButtonsView;
        final int size = menuButtons.getChildCount();
        for (int i = 0; i < size; i++) {
            View menu = menuButtons.getChildAt(i);
            menu.setSelected(((Integer) menu.getTag()).intValue() == id);
        }
    }

    /**
     * Does nothing until a listener has been set.
     */
    public void performMenuClick(int id) {
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(id);
        }
    }

    /**
     * The weather area is matched by its view id; any other view is treated as a menu button whose
     * tag holds an Integer id.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.gnb_menu_weather_wrap) {
            performOnWeatherWrapClick();
        } else {
            long current = System.currentTimeMillis();
            // Example: after an accepted click at 1000 ms, a click at 1200 ms is only 200 apart
            // and is dropped, while one at 1400 ms is 400 apart and is handled.
            if (current - mLastMenuClickedTime > MENU_CLICK_DELAY_TIME) {
                performMenuClick((Integer) v.getTag());
                // The time is read again after the listener returns, so a slow listener stretches
                // the blocked window.
                mLastMenuClickedTime = System.currentTimeMillis();
            }
        }
    }

    void performOnWeatherWrapClick() {
        performMenuClick(MENU_RELOAD_WEATHER);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener lis) {
        mOnMenuItemClickListener = lis;
    }

    public static interface OnMenuItemClickListener {
        public void onMenuItemClick(int id);
    }

    public void showLoading() {
        if (mShowWeather) {
            mProgress.setVisibility(View.VISIBLE);
            mWeatherWrap.setVisibility(View.GONE);
        }
    }

    /**
     * Turning weather off also adds top padding equal to the action bar height and swaps in the
     * plain background; turning it on only removes the padding and leaves the views to
     * notifyWeatherInfo.
     */
    public void setShowWeather(boolean showWeather) {
        mShowWeather = showWeather;

        if (!showWeather) {
            mProgress.setVisibility(View.GONE);
            mWeatherWrap.setVisibility(View.GONE);
            setPadding(0, getContext().getResources().getDimensionPixelOffset(R.dimen.calendar_gnb_actionbar_height), 0, 0);
            setBackgroundResource(R.drawable.menu_bg_default);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Last model shown, or null after a failed lookup, so the next success counts as an icon
     * change.
     */
    private WeatherModel mWeatherModel;

    public void notifyWeatherInfo() {
        if (!mShowWeather) {
            return;
        }

        mProgress.setVisibility(View.GONE);
        mWeatherWrap.setVisibility(View.VISIBLE);

        Context context = getContext();
        String timeZone = TimeUtils.getTimeZone(context);
        // The current moment in the user's chosen time zone, used both as the cache key and for
        // the date label.
        Calendar today = new GregorianCalendar(TimeZone.getTimeZone(timeZone));

        WeatherModel previusWeatherModel = mWeatherModel;
        WeatherModel currentWeatherModel = WeatherCache.getInstance().get(today.getTimeInMillis());
        if (currentWeatherModel != null) {

            WeatherHelper helper = WeatherHelper.getInstance();

            // Bitmaps are reloaded only for a first model or a different weather type; a change in
            // temperature alone reuses them.
            boolean iconChanged = previusWeatherModel == null ||
                    /* model changed */previusWeatherModel.type != currentWeatherModel.type;

            if (iconChanged) {
                // clear
                if (mMenuBackground != null) mMenuBackground.recycle();
                if (mMenuIcon != null) mMenuIcon.recycle();

                mMenuBackground = helper.getBitmap(context, R.array.weather_icon_for_gnb_bg, currentWeatherModel.type);
                mMenuIcon = helper.getBitmap(context, R.array.weather_icon_for_gnb, currentWeatherModel.type);
            }

            mWeatherMessageWrap.setVisibility(View.VISIBLE);
            mLoadingFailedView.setVisibility(View.GONE);

            if (iconChanged) {
                setBackgroundDrawable(new BitmapDrawable(mMenuBackground));
                mWeatherIconView.setImageBitmap(mMenuIcon);
            }
            // The temperature is converted to the unit type read in the constructor.
            mTemperatureView.setText(String.valueOf(CommonUtils.convertTemperatureType(mWeatherUnitType, currentWeatherModel.temp)));
            mCityView.setText(WeatherCache.getInstance().getCity());
            mDateView.setText(CommonUtils.getShortDateTime(context, today.getTimeInMillis(), timeZone)
                    + ". " + helper.getLabel(context, currentWeatherModel.type));
        } else {
            // With no cached weather, the message depends on app info: a weather API marked not
            // global gives the blocked message, while missing app info or a global API gives the
            // general loading error.
            AppInfoModel appInfo = UpdateManager.getInstance().getAppInfoModel();
            if (appInfo != null && !appInfo.weatherApi.global) {
                mWeatherIconView.setImageResource(R.drawable.menu_img_weather_calendar);
                mLoadingFailedView.setText(R.string.error_block_loading_weather);
            } else {
                mWeatherIconView.setImageResource(R.drawable.menu_img_weather_caution);
                mLoadingFailedView.setText(R.string.error_loading_weather);
            }
            mLoadingFailedView.setVisibility(View.VISIBLE);
            mWeatherMessageWrap.setVisibility(View.GONE);
        }
        mWeatherModel = currentWeatherModel;

        // The parent is asked to lay out again because the text and visibility changes can alter
        // this panel's size.
        if (getParent() != null) {
            getParent().requestLayout();
        }
    }

    /**
     * Recycles both weather bitmaps and nulls the fields so this method never recycles the same
     * bitmap twice.
     */
    public void destory() {
        if (mMenuBackground != null) {
            mMenuBackground.recycle();
            mMenuBackground = null;
        }
        if (mMenuIcon != null) {
            mMenuIcon.recycle();
            mMenuIcon = null;
        }
    }

}
