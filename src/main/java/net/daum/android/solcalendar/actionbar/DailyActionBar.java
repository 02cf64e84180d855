/*
 * Builds the daily view's action bar. It has a general panel (date title, optional lunar label,
 * home, add and today buttons), a menu panel (title, close, setting) and a date-selector mode that
 * pairs the general panel with a DaySelectorExtraView. The shown day lives in mCurCalendar, which
 * only the long setTitle overloads set, in the configured time zone. Tapping the title, the lunar
 * label or the menu title presets the selector with that day and switches to the selector mode.
 * Picking a date reports ACTION_MOVE_DATE with year, month and day and returns to mode 1, and
 * cancelling also returns to mode 1. onCreatedView must run before onViewCreated, which registers
 * the captured views as modes 1, 2 and 11.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.extra.DaySelectorExtraView;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class DailyActionBar extends ActionBar implements View.OnClickListener {

    private static final String TAG = DailyActionBar.class.getSimpleName();

    /**
     * Local mode id for the date selector. It must differ from the 1 and 2 used for the general
     * and menu modes, because addActionMode and changeMode both key on it.
     */
    private static final int MODE_DATE_SELECTOR = 11;

    View mActionView;

    View mActionMenuView;

    ImageButton mHomeBtn;

    TextView mMonthNameView;

    TextView mLunaView;

    ImageButton mAddBtn;

    ImageButton mTodayBtn;

    TextView mMenuTitieView;

    ImageButton mCloseBtn;

    ImageButton mSettingBtn;

    DaySelectorExtraView mExtraView;

    /**
     * Kept so that a color given to setTitle(long, int) before inflation is still applied in
     * onCreatedView. The default is an opaque near-black ARGB value.
     */
    int mTitleColor = 0xFF17181A;

    /**
     * Holds the day currently shown. Only the two long setTitle overloads change it, and the
     * title-tap handler reads it to preset the selector.
     */
    final Calendar mCurCalendar;

    final Context mContext;

    /**
     * 선택한 날짜로 이동
     */
    public static final int ACTION_MOVE_DATE = 11;

    /**
     * Today 이동
     */
    public static final int ACTION_MOVE_TODAY = 12;

    /**
     * 점프 주소가 실행됨
     */
    public static final int ACTION_SMART_JUMP_EXCUTED = 13;

    public DailyActionBar(Context activity) {
        super(activity);

        mContext = activity;
        mCurCalendar = new GregorianCalendar();
        // Uses the zone name from TimeUtils rather than the device default, the same zone string
        // that setTitle passes when formatting the title text.
        mCurCalendar.setTimeZone(TimeZone.getTimeZone(TimeUtils.getTimeZone(activity)));
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.actionbar_layout_day, null);

        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mMonthNameView = (TextView) view.findViewById(R.id.actionbar_title);
        mHomeBtn = (ImageButton) view.findViewById(R.id.actionbar_home);
        mAddBtn = (ImageButton) view.findViewById(R.id.actionbar_add);
        mTodayBtn = (ImageButton) view.findViewById(R.id.actionbar_today);

        mMonthNameView.setTextColor(mTitleColor);

        // Making the title focusable and clickable turns it into the entry point to the date
        // selector.
        mMonthNameView.setFocusable(true);
        mMonthNameView.setClickable(true);
        mMonthNameView.setOnClickListener(this);

        mHomeBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mTodayBtn.setOnClickListener(this);

        // luna
        mLunaView = (TextView) view.findViewById(R.id.actionbar_luna);
        // The lunar label may be absent from the layout, so it is null-checked here and again in
        // onTitleChange.
        if (mLunaView != null) {
        	mLunaView.setOnClickListener(this);
        }
        
        mActionMenuView = view.findViewById(R.id.actionbar_menu_wrap);
        mMenuTitieView = (TextView) view.findViewById(R.id.actionbar_title_menu);
        mCloseBtn = (ImageButton) view.findViewById(R.id.actionbar_close);
        mSettingBtn = (ImageButton) view.findViewById(R.id.actionbar_setting);

        mMenuTitieView.setFocusable(true);
        mMenuTitieView.setClickable(true);
        mMenuTitieView.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);

        mExtraView = (DaySelectorExtraView) view.findViewById(R.id.actionbar_extra_view);

        // Both callbacks end with the one-argument changeMode(1), returning to the general panel.
        // onSelect reports the picked date before the mode change.
        mExtraView.setDaySelectorHandler(new DaySelectorExtraView.DaySelectorHandler() {
            @Override
            public void onSelect(int year, int month, int day) {
                performAction(ACTION_MOVE_DATE, year, month, day);
                changeMode(1);
            }

            @Override
            public void onCancel() {
                changeMode(1);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        addActionMode(1, mActionView);
        addActionMode(2, mActionMenuView, getController().getActionBarMenuView());
        // Registers the same general panel used by mode 1, plus the selector view, under the
        // selector mode id.
        addActionMode(MODE_DATE_SELECTOR, mActionView, mExtraView);
    }

    @Override
    public void setTitle(String... title) {
        // The string overload is refused, so callers must pass a millisecond time. The long
        // overloads record the day in mCurCalendar and build the title strings themselves.
        throw new IllegalArgumentException("Argument Must be long type!!");
    }

    public void setTitle(long date) {
        // Recording the time first keeps the date selector in step with the displayed title.
        mCurCalendar.setTimeInMillis(date);

        String title = CommonUtils.getShortDateTime(mContext, date, TimeUtils.getTimeZone(mContext));
        // Only one string is passed, so no lunar text goes with this title.
        super.setTitle(title);
    }

    public void setTitle(long date, int color) {
        mCurCalendar.setTimeInMillis(date);
        mTitleColor = color;

        if (null != mMonthNameView) {
            mMonthNameView.setTextColor(color);
        }

        // 음력 날짜 보여주기
        float lunarOffset = TimeUtils.getOffsetForLunar(mContext);
        String lStr = null;
        // A negative offset from TimeUtils leaves lStr null, so no lunar text is sent. An offset
        // of zero or more converts mCurCalendar to a lunar string using that offset.
        if (lunarOffset >= 0.0F) {
            lStr = LunarUtils.toString(mCurCalendar, lunarOffset, mContext.getResources());
        }

        String title = CommonUtils.getShortDateTime(mContext, date, TimeUtils.getTimeZone(mContext));
        // Sends the date and the lunar text as two strings; lStr may be null here.
        super.setTitle(title, lStr);
    }

    /**
     * * Daily Viewer의 Title에 표시되는 값을 수정한다.
     * 
     * @param title 제목과 음력이 전달되어야 한다.
     */
    @Override
    public void onTitleChange(String... title) {
        // Returns early on null or empty input, so title[0] below always exists.
        if (title == null || title.length < 1) {
            return;
        }

        String strDate = title[0];
        // Only exactly two strings count as date plus lunar text. One string, or three or more,
        // leaves strLuna null, which hides the lunar label below. For example, ("A", "B") shows
        // both strings, while ("A") hides the label.
        String strLuna = title.length == 2 ? title[1] : null;

        if (mMonthNameView != null && title != null) {
            mMonthNameView.setText(strDate);
        }

        // 메뉴 선택시 Title에 표시되는 값을 수정한다.
        if (mMenuTitieView != null && title != null) {
            mMenuTitieView.setText(strDate);
        }

        // 음력 출력
        if (mLunaView != null && title != null && strLuna != null) {
            mLunaView.setText(strLuna);
            mLunaView.setVisibility(View.VISIBLE);
        } else if (mLunaView != null) {
            mLunaView.setVisibility(View.GONE);
        }
    }

    public void setTitleColor(int color) {
        if (null != mMonthNameView) {
            mMonthNameView.setTextColor(color);
        }
    }

    public int getActionBarHeight() {
        // Must be called after onCreatedView. The measured height stays 0 until the panel has gone
        // through a layout measure pass.
        return mActionView.getMeasuredHeight();
    }

    /*--------------------------------------------------
     * 
     * Event handler
     * 
     *--------------------------------------------------*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Action Mode: General
            case R.id.actionbar_home:
                // Home reports action 6 first, then switches to the menu mode.
                performAction(6);
                changeMode(2, true);
                break;
            case R.id.actionbar_add:
                performAction(2);
                break;
            case R.id.actionbar_today:
                // Switches to the general mode first, then reports ACTION_MOVE_TODAY.
                changeMode(1, true);
                performAction(ACTION_MOVE_TODAY);
                break;
            // Action Mode: Date selector
            case R.id.actionbar_title:
            case R.id.actionbar_luna:
            case R.id.actionbar_title_menu:
                // The selector is preset to the displayed day before the mode change, and
                // ACTION_SMART_JUMP_EXCUTED is reported as the selector opens.
                mExtraView.setDate(mCurCalendar.getTimeInMillis());
                performAction(ACTION_SMART_JUMP_EXCUTED);
                changeMode(MODE_DATE_SELECTOR, true);
                break;
            // Action Mode: Menu
            case R.id.actionbar_close:
                changeMode(1, true);
                break;
            case R.id.actionbar_setting:
                // Setting goes through the CalendarController singleton rather than performAction.
                CalendarController.getInstance(mContext).sendEvent(4, 7);
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        // Clears the held view references after the base teardown. A later onTitleChange or
        // setTitleColor then does nothing to these views because of their null checks.
        super.destroy();
        mActionView = null;
        mMonthNameView = null;
        mHomeBtn = null;
        mAddBtn = null;
        mTodayBtn = null;

        mActionMenuView = null;
        mMenuTitieView = null;
        mCloseBtn = null;
        mSettingBtn = null;
    }
}
