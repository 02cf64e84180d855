/*
 * Builds the month screen's action bar and switches it between three modes registered with the
 * base class: the plain bar (mode 1), a menu bar (mode 2), and the plain bar topped by a
 * year-paged month picker (MODE_MONTH_SELECTOR). Callers set the title with setTitle(long). That
 * stores the timestamp in mCurCalendar and passes year and month strings to the base class, and
 * onTitleChange then renders them as a large month over a small year in both title views. Tapping
 * either title seeds the month picker from mCurCalendar. The picker's handler reports a chosen
 * month through performAction and then returns to mode 1.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.extra.MonthSelectorExtraView;
import net.daum.android.solcalendar.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

public class MonthlyActionBar extends ActionBar implements View.OnClickListener {
    private final static String TAG = MonthlyActionBar.class.getSimpleName();
    public static final int ACTION_MOVE_MONTH = 11;
    public static final int MODE_MONTH_SELECTOR = 11;
    public static final int ACTION_MOVE_TODAY = 12;
    public static final int ACTION_SMART_JUMP_EXCUTED = 13;
    View mActionView;
    TextView mTitleView;
    ImageButton mHomeBtn;
    ImageButton mAddBtn;
    ImageButton mTodayBtn;
    View mActionMenuView;
    TextView mMenuTitieView;
    ImageButton mCloseBtn;
    ImageButton mSettingBtn;
    MonthSelectorExtraView mExtraView;
    /**
     * Holds the last timestamp given to setTitle(long), or construction time if none has been
     * given. It is read only when a title is tapped, to position the month picker.
     */
    final Calendar mCurCalendar = new GregorianCalendar();

    public MonthlyActionBar(Context activity) {
        super(activity);
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup parent) {
        // The plain bar and the menu bar both come from this one layout; the modes registered in
        // onViewCreated decide which one shows.
        View view = inflater.inflate(R.layout.actionbar_layout_month, null);
        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mTitleView = (TextView) view.findViewById(R.id.actionbar_title);
        mHomeBtn = (ImageButton) view.findViewById(R.id.actionbar_home);
        mAddBtn = (ImageButton) view.findViewById(R.id.actionbar_add);
        mTodayBtn = (ImageButton) view.findViewById(R.id.actionbar_today);

        // Both title views share this one typeface instance.
        Typeface loboto = CommonUtils.getLobotoLightTypeface(mContext);
        mTitleView.setFocusable(true);
        mTitleView.setClickable(true);
        mTitleView.setOnClickListener(this);
        mTitleView.setTypeface(loboto);
        mHomeBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mTodayBtn.setOnClickListener(this);

        mActionMenuView = view.findViewById(R.id.actionbar_menu_wrap);
        mMenuTitieView = (TextView) view.findViewById(R.id.actionbar_title_menu);
        mCloseBtn = (ImageButton) view.findViewById(R.id.actionbar_close);
        mSettingBtn = (ImageButton) view.findViewById(R.id.actionbar_setting);

        mMenuTitieView.setFocusable(true);
        mMenuTitieView.setClickable(true);
        mMenuTitieView.setOnClickListener(this);

        mMenuTitieView.setTypeface(loboto);
        mCloseBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);

        mExtraView = (MonthSelectorExtraView) view.findViewById(R.id.actionbar_extra_view);
        // A pick sends ACTION_MOVE_MONTH with the year and month exactly as the picker reports
        // them, then falls back to mode 1. A cancel only falls back.
        mExtraView.setMonthSelectorHandler(new MonthSelectorExtraView.MonthSelectorHandler() {
            @Override
            public void onSelect(int year, int month) {
                performAction(ACTION_MOVE_MONTH, year, month);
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
    public void onViewCreated(ViewGroup actionbarContainer, View actionbar) {
        super.onViewCreated(actionbarContainer, actionbar);
        // Modes 1 and MODE_MONTH_SELECTOR both use mActionView, so the picker mode keeps the plain
        // bar and adds mExtraView to it. Mode 2 pairs the menu bar with the controller's menu
        // view.
        addActionMode(1, mActionView);
        addActionMode(2, mActionMenuView, getController().getActionBarMenuView());
        addActionMode(MODE_MONTH_SELECTOR, mActionView, mExtraView);
    }

    @Override
    public void setTitle(String... titleLines) {
        // Only the long overload is supported and any call with strings throws, so callers must go
        // through setTitle(long).
        throw new IllegalArgumentException("Argument Must be long type!!");
    }

    public void setTitle(long date) {
        // Passes the year first and the unpadded month second, the order in which onTitleChange
        // reads them.
        super.setTitle(DateFormat.format("yyyy", date).toString(), DateFormat.format("M", date).toString());
        mCurCalendar.setTimeInMillis(date);
    }

    @Override
    public void onTitleChange(String... titleLines) {
        // Expects at least two entries: year, then month.
        if (titleLines != null) {
            String year = titleLines[0];
            String month = titleLines[1];
            // Marks the split between the big month and the small year. Example: month "12" gives
            // titleStr "12\n" followed by the four-digit year and breakPosition 2, so characters 0
            // to 1 get 31 dip and everything from the newline to the end gets 9 dip.
            int breakPosition = month.length();
            String titleStr = month + "\n" + year;

            if (mTitleView != null && !StringUtils.isEmpty(month)) {
                SpannableStringBuilder sps = new SpannableStringBuilder(titleStr);
                // font size
                sps.setSpan(new AbsoluteSizeSpan(31, true), 0, breakPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new ForegroundColorSpan(0xFF1E1F22), 0, breakPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new AbsoluteSizeSpan(9, true), breakPosition, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new ForegroundColorSpan(0xFF000000), breakPosition, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTitleView.setText(sps);
            }
            // Uses the same size split as the plain title but in opaque white for both parts, for
            // the menu bar.
            if (mMenuTitieView != null && !StringUtils.isEmpty(month)) {
                SpannableStringBuilder sps = new SpannableStringBuilder(titleStr);
                // font size
                sps.setSpan(new AbsoluteSizeSpan(31, true), 0, breakPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, breakPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new AbsoluteSizeSpan(9, true), breakPosition, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new ForegroundColorSpan(0xFFFFFFFF), breakPosition, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mMenuTitieView.setText(sps);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Action codes 6 and 2 and event codes 4 and 7 go through unchanged to the base class and
        // the controller.
        switch (v.getId()) {
            case R.id.actionbar_home:
                performAction(6);
                break;
            case R.id.actionbar_title:
            case R.id.actionbar_title_menu:
                // The picker is positioned before the action fires, so it holds the month
                // currently in the title rather than whatever it held before.
                mExtraView.setDate(mCurCalendar.getTimeInMillis());
                performAction(ACTION_SMART_JUMP_EXCUTED);
                break;
            case R.id.actionbar_add:
                performAction(2);
                break;
            case R.id.actionbar_today:
                // Drops back to mode 1 before asking for the move to today.
                changeMode(1, true);
                performAction(ACTION_MOVE_TODAY);
                break;
            case R.id.actionbar_close:
                changeMode(1, true);
                break;
            case R.id.actionbar_setting:
                CalendarController controller = CalendarController.getInstance(mContext);
                controller.sendEvent(4, 7);
                break;
        }

    }

    @Override
    public void destroy() {
        super.destroy();
        // The null checks in onTitleChange let a title change that arrives after these references
        // are cleared pass without touching any view.
        mActionView = null;
        mTitleView = null;
        mHomeBtn = null;
        mAddBtn = null;
        mTodayBtn = null;
        mActionMenuView = null;
        mMenuTitieView = null;
        mCloseBtn = null;
        mSettingBtn = null;
    }

}
