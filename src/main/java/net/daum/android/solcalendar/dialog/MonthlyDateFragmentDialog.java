/*
 * Dialog fragment for picking a year and month, seeded from a Time passed in through
 * makeDialogBundle. onCreateView loads that seed, or the current time when there are no arguments,
 * into mYear, mMonth and mDate, points the month selector at it and wires the selector's
 * callbacks. A pick updates mYear and mMonth and fires the listener's positive click, and the
 * listener reads the choice back through getSelectedTime. Picks are ignored while mListener is
 * null, so setOnDataPickerListener has to be called before the user can choose.
 */
package net.daum.android.solcalendar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.extra.MonthSelectorExtraView;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.DateTimePicker;

public class MonthlyDateFragmentDialog extends DialogFragment {
    public static final String TAG = "MonthlyDateFragmentDialog";

    private LinearLayout mTabContainer;
    private Button mDone;
    private Button mCancel;

    private static final String DEFAULT_YEAR = "default_year";
    private static final String DEFAULT_MONTH = "default_month";
    private static final String DEFAULT_DATE = "default_date";
    private int mYear;
    private int mMonth;
    private int mDate;

    private Calendar mCurCalendar;
    private Context mContext;

    public MonthSelectorExtraView monthSelectorView;

    /**
     * Month is stored zero-based, as Time keeps it, which matches Calendar.MONTH when onCreateView
     * passes it to mCurCalendar.set; the bundle is meant for setArguments because onCreateView
     * reads getArguments.
     */
    public static Bundle makeDialogBundle(Time time) {
        Bundle dialogBundle = new Bundle();
        dialogBundle.putInt(DEFAULT_YEAR, time.year);
        dialogBundle.putInt(DEFAULT_MONTH, time.month);
        dialogBundle.putInt(DEFAULT_DATE, time.monthDay);

        return dialogBundle;
    }
    
    /**
     * Only year, month and day are filled in, and the Time is not normalized. A pick never changes
     * mDate, so the seeded day carries over: seeded with day 31, picking month index 2 gives month
     * 2 and monthDay 31.
     */
    public Time getSelectedTime(Context context) {
        Time dt = new Time(TimeUtils.getTimeZone(context));
       
        dt.year = mYear;
        dt.month = mMonth;
        dt.monthDay = mDate;
        
        return dt;
    }

    /**
     * Sets the listener to be called when the date is set in the dialog.
     * 
     * @param listener The listener to be called when the date is set.
     */
    public void setOnDataPickerListener(DateTimePicker.DateTimePickerListener listener) {
        // Null is rejected here, but the callbacks still null-check because the dialog can be
        // shown before any listener is set.
        if(listener == null) {
            throw new IllegalArgumentException();
        }
        
        mListener = listener;
    }

    DateTimePicker.DateTimePickerListener mListener;

    public MonthlyDateFragmentDialog() {
        // default constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No-title style with the custom alert theme; onCreateDialog also requests
        // FEATURE_NO_TITLE on the window.
        setStyle(STYLE_NO_TITLE, R.style.AlertDialogCustom);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

        mContext = getActivity();
        Bundle args = getArguments();
        mCurCalendar = TimeUtils.getTimeWithTimezone(mContext, System.currentTimeMillis());
        // With arguments, only year, month and day of the current-time calendar are replaced.
        // Without them, the three fields are read from that calendar instead.
        if (args != null) {
            mYear = args.getInt(DEFAULT_YEAR);
            mMonth = args.getInt(DEFAULT_MONTH);
            mDate = args.getInt(DEFAULT_DATE);
            
            mCurCalendar.set(mYear, mMonth, mDate);
        } else {
            mYear = mCurCalendar.get(Calendar.YEAR);
            mMonth = mCurCalendar.get(Calendar.MONTH);
            mDate = mCurCalendar.get(Calendar.DATE);
        }

        
        MonthSelectorExtraView monthSelectorView = (MonthSelectorExtraView) inflater.inflate(R.layout.edit_event_recurrency_month_picker, container);
        
        // Opens the selector on the seeded month, or on the current month when there were no
        // arguments.
        monthSelectorView.setDate(mCurCalendar.getTimeInMillis());
        monthSelectorView.setMonthSelectorHandler(new MonthSelectorExtraView.MonthSelectorHandler() {
            @Override
            public void onSelect(int year, int month) {
                // The fields are stored before the positive callback runs, so the listener already
                // sees the new year and month through getSelectedTime.
                if(mListener != null) {
                    mYear = year;
                    mMonth = month;
                    
                    DebugUtils.d(TAG, "month dateTime = " + year + ", " + month);
                    mListener.onDialogPositiveClick(MonthlyDateFragmentDialog.this);  
                }
            }
            
            @Override
            public void onCancel() {
                // Cancel only forwards to the negative callback and leaves the stored fields as
                // they were.
                if(mListener != null) {
                    mListener.onDialogNegativeClick(MonthlyDateFragmentDialog.this);
                }
            }
        });

        return monthSelectorView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
