/*
 * Action bar for the agenda screen with three modes: the normal bar, a menu bar paired with the
 * controller's menu panel, and a date-selector mode that reuses the normal bar view with a
 * day-picker extra. Title taps, the home button and the close and today buttons switch modes
 * through changeMode, while the other buttons report actions through performAction. The shown date
 * is kept in a calendar set to the user's time zone, so setTitle takes a millisecond time, and the
 * day picker opens on that date. Picking a day sends ACTION_MOVE_DATE with year, month and day,
 * then returns to the normal bar.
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
import net.daum.android.solcalendar.util.TimeUtils;

public class AgendaActionBar extends ActionBar implements View.OnClickListener {
    private static final String TAG = AgendaActionBar.class.getSimpleName();

    /**
     * Action codes sit above ACTION_LAST so they do not collide with the base codes.
     */
    public static final int ACTION_MOVE_DATE = 11;
    public static final int ACTION_MOVE_TODAY = 12;
    public static final int ACTION_SMART_JUMP_EXCUTED = 13;

    /**
     * Shares mActionView with MODE_DEFALUT, so switching to it flips nothing and only shows the
     * day selector through the controller.
     */
    private static final int MODE_DATE_SELECTOR = 11;

    /**
     * Kept so that a colour set before the view is built is applied in onCreatedView.
     */
    int mTitleColor = 0xFF17181A;

    View mActionView;
    TextView mMonthNameView;

    ImageButton mAddBtn;
    ImageButton mHomeBtn;
    ImageButton mTodayBtn;

    View mActionMenuView;
    TextView mMenuTitieView;
    ImageButton mCloseBtn;
    ImageButton mSettingBtn;

    DaySelectorExtraView mExtraView;

    final Calendar mCurCalendar;
    /**
     * Separate from the base class field of the same name and not cleared by destroy().
     */
    final Context mContext;

    public AgendaActionBar(Context activity) {
        super(activity);
        mContext = activity;
        // Calendar in the user's time zone, updated by setTitle(long) and used to open the day
        // selector on the shown date.
        mCurCalendar = new GregorianCalendar();
        mCurCalendar.setTimeZone(TimeZone.getTimeZone(TimeUtils.getTimeZone(activity)));

    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup root) {
        // DEFAULT VIEW
        View defaultview = inflater.inflate(R.layout.actionbar_layout_agenda, null);

        mActionView = defaultview.findViewById(R.id.actionbar_general_wrap);
        mMonthNameView = (TextView) defaultview.findViewById(R.id.actionbar_title);
        mHomeBtn = (ImageButton) defaultview.findViewById(R.id.actionbar_home);
        mAddBtn = (ImageButton) defaultview.findViewById(R.id.actionbar_add);

        mTodayBtn = (ImageButton) defaultview.findViewById(R.id.actionbar_today);

        mMonthNameView.setTextColor(mTitleColor);
        mMonthNameView.setFocusable(true);
        mMonthNameView.setClickable(true);
        mMonthNameView.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mTodayBtn.setOnClickListener(this);

        mActionMenuView = defaultview.findViewById(R.id.actionbar_menu_wrap);
        mMenuTitieView = (TextView) defaultview.findViewById(R.id.actionbar_title_menu);
        mCloseBtn = (ImageButton) defaultview.findViewById(R.id.actionbar_close);
        mSettingBtn = (ImageButton) defaultview.findViewById(R.id.actionbar_setting);

        mMenuTitieView.setFocusable(true);
        mMenuTitieView.setClickable(true);
        mMenuTitieView.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);

        mExtraView = (DaySelectorExtraView) defaultview.findViewById(R.id.actionbar_extra_view);
        // Both picker outcomes return to the normal bar; only a selection reports a date.
        mExtraView.setDaySelectorHandler(new DaySelectorExtraView.DaySelectorHandler() {
            @Override
            public void onSelect(int year, int month, int day) {
                performAction(ACTION_MOVE_DATE, year, month, day);
                changeMode(MODE_DEFALUT);
            }

            @Override
            public void onCancel() {
                changeMode(MODE_DEFALUT);
            }
        });

        return defaultview;
    }

    @Override
    public void onViewCreated(ViewGroup root, View view) {
        super.onViewCreated(root, view);

        addActionMode(MODE_DEFALUT, mActionView);
        // Needs the controller attached already, because the menu mode's extra is the controller's
        // menu view.
        addActionMode(MODE_MENU, mActionMenuView, getController().getActionBarMenuView());
        // Uses the same bar view as MODE_DEFALUT; only the extra differs.
        addActionMode(MODE_DATE_SELECTOR, mActionView, mExtraView);
    }

    @Override
    public void setTitle(String... title) {
        // String titles are rejected so that the title always comes from a date through
        // setTitle(long).
        throw new IllegalArgumentException("Argument Must be long type!!");
    }

    public void setTitle(long date) {
        mCurCalendar.setTimeInMillis(date);
        // The date is formatted in the user's time zone and then shown through the base title
        // path.
        String title = CommonUtils.getShortDateTime(mContext, date, TimeUtils.getTimeZone(mContext));
        super.setTitle(title);
    }

    public void setTitle(long date, int color) {
        mTitleColor = color;
        if (mMonthNameView != null)
            mMonthNameView.setTextColor(color);
        setTitle(date);
    }

    @Override
    public void onTitleChange(String... title) {
        // Only the first string is used, and it goes to both the normal title and the menu title.
        if (title != null) {
            String text = title[0];
            if (mMonthNameView != null && title != null)
                mMonthNameView.setText(text);
            if (mMenuTitieView != null && title != null)
                mMenuTitieView.setText(text);
        }
    }

    public void setTitleColor(int color) {
        if (mMonthNameView != null)
            mMonthNameView.setTextColor(color);
    }

    public int getActionBarHeight() {
        return mActionView.getMeasuredHeight();
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.actionbar_home: {
                // Reports the menu action before starting the flip; the switch can still be
                // refused while another change is running.
                performAction(ACTION_MENU);
                changeMode(MODE_MENU, true);
                break;
            }
            case R.id.actionbar_title:
            case R.id.actionbar_luna:
            case R.id.actionbar_title_menu: {
                // The picker is set to the current title date before its mode opens.
                mExtraView.setDate(mCurCalendar.getTimeInMillis());
                performAction(ACTION_SMART_JUMP_EXCUTED);
                changeMode(MODE_DATE_SELECTOR, true);
                break;
            }
            case R.id.actionbar_add: {
                performAction(ACTION_ADD_EVENT);
                break;
            }
            case R.id.actionbar_today: {
                // Returns to the normal bar, toggling off the menu or the picker, before asking
                // the screen to jump to today.
                changeMode(MODE_DEFALUT, true);
                performAction(ACTION_MOVE_TODAY);
                break;
            }
            case R.id.actionbar_close: {
                changeMode(MODE_DEFALUT, true);
                break;
            }
            case R.id.actionbar_setting: {
                // Sends the controller event directly instead of going through performAction.
                CalendarController.getInstance(mContext).sendEvent(4, 7);
                break;
            }

        }
    }

    @Override
    public void destroy() {
        // Drops the view references; mExtraView and mCurCalendar are kept.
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
