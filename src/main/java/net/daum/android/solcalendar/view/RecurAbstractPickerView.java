/*
 * Provides the shared base for recurrence-editing panels: it binds an interval field, a
 * quit-condition radio group (none, end date or occurrence count) and their inputs inside a
 * supplied view, and turns them into an EventRecurrence through getRecurRule. Callers build a
 * Bundle with newInstance, construct a subclass, then call populateBundle, which sets the start
 * Time that the end-date check in onDialogPositiveClick depends on. Picking an end date goes
 * through a DateTimePicker dialog that calls back into this object. Static helpers convert UNTIL
 * strings to millis, move a past UNTIL forward relative to a given time, and render a recurrence
 * as readable text.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.calendarcommon2.EventRecurrence;

import java.util.Calendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.dialog.MonthlyDateFragmentDialog;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.CustomRadioButton;
import net.daum.android.solcalendar.view.widget.DateTimePicker;

public abstract class RecurAbstractPickerView implements View.OnClickListener, DateTimePicker.DateTimePickerListener {

    /**
     * Bundle keys; newInstance writes the count, quit date, quit count and start day keys, and
     * populateBundle reads the same four back.
     */
    public static final String BUNDLE_COUNT = "bundle_count";
    public static final String BUNDLE_QUIT_DATE = "bundle_quit_date";
    public static final String BUNDLE_QUIT_COUNT = "bundle_quit_count";
    public static final String BUNDLE_STARTDAY = "bundle_startday";
    public static final String BUNDLE_MONTHDAY = "bundle_monthday";
    public static final String BUNDLE_WEEKDAY = "bundle_weekday";
    public static final String BUNDLE_ISALLDAY = "bundle_isallday";
    protected static final int DAY_OF_LENGTH = 7;
    /**
     * Upper bound enforced by the text watchers on both the interval and quit-count fields; larger
     * typed values are replaced with this number.
     */
    protected final int MAX_COUNT = 1000;
    protected Context mContext;
    protected EventRecurrence mEventRecur;

    private String TAG = "RecurDailyPickerView";

    /**
     * Zero means no end date has been chosen, in which case mDefaultQuitDate is shown and used
     * instead.
     */
    protected long mQuitDate = 0;
    /**
     * Zero means no quit count was loaded; the count radio then fills its field from
     * mDefaultQuitCount.
     */
    protected int mQuitCount = 0;
    /**
     * Start time in millis from BUNDLE_STARTDAY; populateBundle converts it into the time field.
     */
    protected long mCurrentDate = 0;
    private long mDefaultQuitDate = 0;
    private int mDefaultQuitCount = 0;
    /**
     * Set only in populateBundle; onDialogPositiveClick compares the picked end date against it,
     * so populateBundle must run before an end date is picked.
     */
    protected Time time;

    /**
     * Interval loaded from the bundle; zero is displayed as 1.
     */
    private int mCount = 0;

    protected View mView;

    private Button mPositive, mNegative;
    private EditText mCountEditText;
    private LinearLayout mQuitCountLayout;
    private EditText mQuitCountEditText;
    private Button mQuitDateEditText;
    private CustomRadioButton mNoConditionRadio;
    private CustomRadioButton mDateConditionRadio;
    private CustomRadioButton mCountConditionRadio;
    private OnRadioChangeListener mRadioChangedListener = new OnRadioChangeListener();
    protected RecurAbstractPickerView.DialogButtonListener mDiaButtonListener;
    protected String textRrule = "";

    public abstract void makeEventRecur();

    public abstract String getPrefix();

    public abstract String getMidfix();

    /**
     * Lets the host enable or disable its positive and negative dialog buttons; the reference is
     * stored for subclasses.
     */
    public interface DialogButtonListener {
        void setEnabled(boolean positive, boolean negative);
    }

    /**
     * Looks up and wires every input view immediately, so the supplied view must contain all the
     * referenced ids; field values are filled later by populateBundle.
     */
    public RecurAbstractPickerView(Context context, View view, Bundle bundle, RecurAbstractPickerView.DialogButtonListener diabutton) {
        mView = view;
        mContext = context;
        mDiaButtonListener = diabutton;
        mQuitDateEditText = (Button) view.findViewById(R.id.edit_condition_date);
        mQuitDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // Seeds the picker with the chosen end date, or the default when none has been
                // chosen yet.
                showDateTimePickerDialog(mQuitDate == 0 ? mDefaultQuitDate : mQuitDate);
            }
        });

        mQuitCountEditText = (EditText) view.findViewById(R.id.edit_condition_count);
        mQuitCountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int countNumber = Integer.parseInt(s.toString());
                    if(countNumber == 0){
                        mQuitCountEditText.setText("1");
                    }else if(countNumber > MAX_COUNT)
                        mQuitCountEditText.setText(""+MAX_COUNT);
                    // Keeps the cursor at the end after a clamping setText.
                    mQuitCountEditText.setSelection(mQuitCountEditText.getText().length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCountEditText = (EditText) view.findViewById(R.id.edit_count);
        mCountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                try {
                    if (actionID != EditorInfo.IME_ACTION_DONE) {
                        return false;
                    }
                    int countNumber = Integer.parseInt(textView.getText().toString());
                    if(countNumber == 0){
                        mCountEditText.setText("1");
                    }else if(countNumber > MAX_COUNT)
                        mCountEditText.setText(""+MAX_COUNT);
                    mCountEditText.setSelection(mCountEditText.getText().length());
                    hideKeyboard();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mCountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int countNumber = Integer.parseInt(s.toString());
                    if(countNumber == 0){
                        mCountEditText.setText("1");
                    }else if(countNumber > MAX_COUNT)
                        mCountEditText.setText(""+MAX_COUNT);
                    mCountEditText.setSelection(mCountEditText.getText().length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mQuitCountLayout = (LinearLayout) view.findViewById(R.id.edit_condition_count_layout);

        mNoConditionRadio = (CustomRadioButton) view.findViewById(R.id.condition_no);
        mDateConditionRadio = (CustomRadioButton) view.findViewById(R.id.condition_date);
        mCountConditionRadio = (CustomRadioButton) view.findViewById(R.id.condition_count);
        mNoConditionRadio.setOnCheckedChangeListener(mRadioChangedListener);
        mDateConditionRadio.setOnCheckedChangeListener(mRadioChangedListener);
        mCountConditionRadio.setOnCheckedChangeListener(mRadioChangedListener);

    }

    /**
     * Makes the three condition radios behave as one exclusive group: the option just chosen gets
     * the highlight color and its input view, the other two are unchecked, turned black and have
     * their inputs hidden.
     */
    class OnRadioChangeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            switch (v.getId()) {
                case R.id.condition_no:
                    // Acts only when the radio is not already checked, so choosing the current
                    // option again changes nothing.
                    if (!((CustomRadioButton) v).isChecked()) {
                        mNoConditionRadio.setTextColor(0xFF5C95F3);
                        mDateConditionRadio.setTextColor(0xFF000000);
                        mCountConditionRadio.setTextColor(0xFF000000);
                        mQuitDateEditText.setVisibility(View.GONE);
                        mQuitCountLayout.setVisibility(View.GONE);
                        mNoConditionRadio.setChecked(true);
                        mDateConditionRadio.setChecked(false);
                        mCountConditionRadio.setChecked(false);
                    }
                    break;
                case R.id.condition_date:
                    if (!((CustomRadioButton) v).isChecked()) {
                        // Shows the chosen end date if there is one, otherwise the default end
                        // date, before revealing the date button.
                        if (mQuitDate == 0) {
                            mQuitDateEditText.setText(CommonUtils.getFullDateTime(mContext,
                                    mDefaultQuitDate, TimeUtils.getTimeZone(mContext)));
                        } else {
                            mQuitDateEditText.setText(CommonUtils.getFullDateTime(mContext,
                                    mQuitDate, TimeUtils.getTimeZone(mContext)));
                        }
                        mNoConditionRadio.setTextColor(0xFF000000);
                        mDateConditionRadio.setTextColor(0xFF5C95F3);
                        mCountConditionRadio.setTextColor(0xFF000000);
                        mQuitDateEditText.setVisibility(View.VISIBLE);
                        mQuitCountLayout.setVisibility(View.GONE);
                        mNoConditionRadio.setChecked(false);
                        mDateConditionRadio.setChecked(true);
                        mCountConditionRadio.setChecked(false);
                    }
                    break;
                case R.id.condition_count:
                    if (!((CustomRadioButton) v).isChecked()) {
                        // Pre-fills the count field with the loaded quit count, or the default
                        // count when none was loaded; the text watcher clamps this value too.
                        if (mQuitCount == 0) {
                            mQuitCountEditText.setText(mDefaultQuitCount + "");
                        } else {
                            mQuitCountEditText.setText(mQuitCount + "");
                        }
                        mNoConditionRadio.setTextColor(0xFF000000);
                        mDateConditionRadio.setTextColor(0xFF000000);
                        mCountConditionRadio.setTextColor(0xFF5C95F3);
                        mQuitDateEditText.setVisibility(View.GONE);
                        mQuitCountLayout.setVisibility(View.VISIBLE);
                        mNoConditionRadio.setChecked(false);
                        mDateConditionRadio.setChecked(false);
                        mCountConditionRadio.setChecked(true);
                    }
                    break;
            }
        }
    }

    /**
     * Parses an RFC 2445 UNTIL string and returns epoch millis from normalize(false). The Time is
     * created before parsing, so a parse failure only prints the exception and the Time's current
     * value is still returned.
     */
    public static long convertUntilToLong(Context context, String until) {
        Time time = null;
        try {
            time = new Time();
            time.parse(until);
        } catch (TimeFormatException e) {
            e.printStackTrace();
        }
        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "until str=" + until);
        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "until format=" + android.text.format.DateFormat.format("yyyy-MM-dd hh:mm:ss", time.normalize(false)));
        return time.normalize(false);
    }

    public EventRecurrence getEventRecur() {
        return this.mEventRecur;
    }

    /**
     * For monthly rules, delegates to RecurMonthlyPickerView.makeRecurDay, passing true when
     * BYMONTHDAY is set and false otherwise. Then, if UNTIL lies before currentTime, moves it one
     * month later: an UNTIL of the 10th checked against the 20th of the same month becomes the
     * 10th of the next month.
     */
    public static void applyDate(Context context, EventRecurrence eventRecurrence, Time currentTime) {
        if (eventRecurrence == null) return;
        if (eventRecurrence.freq == EventRecurrence.MONTHLY) {
            if (eventRecurrence.bymonthday == null || eventRecurrence.bymonthday.length == 0) {
                RecurMonthlyPickerView.makeRecurDay(context, eventRecurrence, false, currentTime);
            } else {
                RecurMonthlyPickerView.makeRecurDay(context, eventRecurrence, true, currentTime);
            }
        }
        if (!TextUtils.isEmpty(eventRecurrence.until)) {
            Time tempTime = null;
            try {
                tempTime = new Time();
                tempTime.parse(eventRecurrence.until);
                // The parsed UNTIL is reinterpreted in the app time zone before normalizing, so
                // the comparison and the rewritten value use that zone.
                tempTime.timezone = TimeUtils.getTimeZone(context);
                tempTime.normalize(true);
            } catch (TimeFormatException e) {
                e.printStackTrace();
            }
            if (tempTime.toMillis(false) < currentTime.toMillis(false)) {
                tempTime.month++;
                tempTime.normalize(true);
                // Writes the shifted value back as an RFC 2445 string, mutating the passed rule in
                // place.
                eventRecurrence.until = tempTime.format2445();
            }
        }
        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), " 2 recur =" + eventRecurrence.toString());
    }

    /**
     * Converts millis to a Time in the app time zone, then delegates to the Time overload.
     */
    public static String getRecurText(Context context, EventRecurrence eventRecurrence, long time) {
        Time recurTime = new Time(TimeUtils.getTimeZone(context));
        recurTime.set(time);
        recurTime.normalize(true);
        return getRecurText(context, eventRecurrence, recurTime);
    }

    /**
     * Builds the summary as prefix, interval (0 shown as 1), then a frequency part, then optional
     * end-date and count parts. Any frequency other than daily, weekly, monthly or yearly replaces
     * the whole text with the does-not-repeat string at the end. A null rule yields that string
     * directly.
     */
    public static String getRecurText(Context context, EventRecurrence eventRecurrence, Time eventTime) {
        boolean isNoRecur = false;
        Resources resources = context.getResources();
        String textRrule;
        if (eventRecurrence == null) {
            textRrule = resources.getString(R.string.does_not_repeat);
        } else {
            // Read but not used in building the text below.
            int firstDayOfWeek = PreferenceUtils.getFirstDayOfWeek(context);

            textRrule = resources.getString(R.string.recur_text_prefix) + " ";
            if (eventRecurrence.interval == 0) {
                textRrule += "1";
            } else {
                textRrule += eventRecurrence.interval;
            }
            switch (eventRecurrence.freq) {
                case EventRecurrence.DAILY:
                    textRrule += resources.getString(R.string.recur_daily_prefix);
                    break;
                case EventRecurrence.WEEKLY:
                    String[] dayString = resources.getStringArray(R.array.recur_short_name_of_week);
                    textRrule += resources.getString(R.string.recur_weekly_prefix);
                    int[] byday = eventRecurrence.byday;
                    if (byday != null) {
                        textRrule += "(";
                        for (int i = 0; i < byday.length; i++) {
                            // day2TimeDay maps each BYDAY value to an index into the short weekday
                            // names; names are joined with commas and the trailing comma is
                            // removed before the closing parenthesis.
                            textRrule += dayString[EventRecurrence.day2TimeDay(byday[i])] + ",";
                        }
                        if (textRrule.endsWith(",")) {
                            textRrule = textRrule.substring(0, textRrule.length() - 1);
                        }
                        textRrule += ")";
                    }
                    break;
                case EventRecurrence.MONTHLY:
                    String temp;
                    // Without BYMONTHDAY the rule is described by weekday position: nth =
                    // (monthDay - 1) / 7, so day 15 gives 2 and selects ordinals[2], and day 29
                    // gives 4, which needs at least five ordinal labels. With BYMONTHDAY the
                    // event's own day of month is shown.
                    if (eventRecurrence.bymonthday == null || eventRecurrence.bymonthday.length == 0) {
                        String [] ordinals = context.getResources().getStringArray(R.array.ordinal_labels);
                        int nth = (eventTime.monthDay-1) / 7;
                        temp = context.getResources().getString(R.string.monthly_on_day_count);
                        temp = String.format(temp, ordinals[nth], eventTime.format("%a"));
                    } else {
                        temp = context.getResources().getString(R.string.monthly_on_day);
                        temp = String.format(temp, eventTime.monthDay);
                    }
                    textRrule += resources.getString(R.string.recur_monthly_prefix) + "(" + temp + ")";
                    break;
                case EventRecurrence.YEARLY:
                    temp = context.getResources().getString(R.string.yearly);
                    int flags = 0;
                    if(DateFormat.is24HourFormat(context)){
                        flags |=  DateUtils.FORMAT_24HOUR;
                    }
                    // Formats the event date with the system date formatter, adding the 24-hour
                    // flag when the device uses 24-hour time.
                    temp = String.format(temp, DateUtils.formatDateTime(context, eventTime.toMillis(false), flags));
                    textRrule += resources.getString(R.string.recur_yearly_prefix) + temp;
                    break;
                default:
                    isNoRecur = true;
                    break;
            }
            if (!TextUtils.isEmpty(eventRecurrence.until)) {
                textRrule += ", ";

                String countryISO = DeviceUtils.getCountryCode(context);
                // The country code picks word order: for the listed Korean, Japanese and Turkish
                // codes the end label goes after the date, for all others it goes before.
                boolean isEnglish = !(countryISO.equalsIgnoreCase("kr") ||
                        countryISO.equalsIgnoreCase("kor") ||
                        countryISO.equalsIgnoreCase("jp") ||
                        countryISO.equalsIgnoreCase("jpn") ||
						countryISO.equalsIgnoreCase("tur") ||
						countryISO.equalsIgnoreCase("tr"));
                if (isEnglish) {
                    textRrule += " " + resources.getString(R.string.recur_end) + " ";
                }
                Time tempTime = null;
                try {
                    tempTime = new Time();
                    // UNTIL is parsed and then reinterpreted in the app time zone, matching
                    // applyDate, before being formatted as a full date-time.
                    tempTime.parse(eventRecurrence.until);
                    tempTime.timezone = TimeUtils.getTimeZone(context);
                    tempTime.normalize(true);
                } catch (TimeFormatException e) {
                    e.printStackTrace();
                }
                textRrule += CommonUtils.getFullDateTime(context, tempTime.toMillis(false), TimeUtils.getTimeZone(context));
                if (!isEnglish) {
                    textRrule += " " + resources.getString(R.string.recur_end);
                }
            }
            // A count is appended independently of UNTIL, so a rule carrying both shows both
            // parts.
            if (eventRecurrence.count != 0) {
                textRrule += ", ";
                textRrule += eventRecurrence.count + resources.getString(R.string.recur_count);
            }
            if (isNoRecur) {
                textRrule = resources.getString(R.string.does_not_repeat);
            }
            DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), " 2 recur =" + eventRecurrence.toString());
        }
        return textRrule;
    }

    public void setCheckedRadioButton(int i) {
    }

    /**
     * Fallback end date shown and used while mQuitDate is zero.
     */
    public void setDefaultQuitDate(long date) {
        this.mDefaultQuitDate = date;
        DebugUtils.d(TAG, "DATE= " + android.text.format.DateFormat.format("yyyy-MM-dd ss:mm:ss", mDefaultQuitDate));

    }

    /**
     * Fallback count shown when the count radio is chosen and no quit count was loaded.
     */
    public void setDefaultQuitCount(int count) {
        this.mDefaultQuitCount = count;

    }


    /**
     * Drops focus from the interval field and moves its cursor to the start.
     */
    public void keyboardHidden() {
        DebugUtils.d("TimePicker","keyboardHidden");
        if (mCountEditText != null) {
            mCountEditText.clearFocus();
            mCountEditText.setSelection(0);
        }
    }


    /**
     * Packs the four values that populateBundle later reads; the month-day, weekday and all-day
     * keys are not written here.
     */
    public static Bundle newInstance(int count, long date, int quitCount, long startDay) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_COUNT, count);
        bundle.putLong(BUNDLE_QUIT_DATE, date);
        bundle.putInt(BUNDLE_QUIT_COUNT, quitCount);
        bundle.putLong(BUNDLE_STARTDAY, startDay);
        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), DateFormat.format("yyyy-MM-dd hh:mm:ss", startDay));
        return bundle;
    }

    /**
     * Builds only the end condition, interval and week start; subclasses are left to fill
     * frequency-specific fields. The date condition yields UNTIL with count 0, the count condition
     * yields a parsed count with no UNTIL, and no condition clears both.
     */
    protected EventRecurrence getRecurRule() {
        EventRecurrence recur = new EventRecurrence();
        if (mDateConditionRadio.isChecked()) {
            try {
                Time endTime = new Time(TimeUtils.getTimeZone(mContext));
                if (mQuitDate == 0) {
                    endTime.set(mDefaultQuitDate);
                } else {
                    endTime.set(mQuitDate);
                }
                recur.until = endTime.format2445();
            } catch (TimeFormatException e) {
                e.printStackTrace();
            }
            recur.count = 0; // 회  
        } else if (mCountConditionRadio.isChecked()) {
            // Parsing throws NumberFormatException on an empty field; isEnabledDone reports false
            // in that state, so callers should check it first.
            recur.count = Integer.parseInt(mQuitCountEditText.getText().toString()); // 회  
            recur.until = null;
            DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "count=" + recur.count);
        } else {
            recur.count = 0;
            recur.until = null;
        }
        // Interval comes straight from the interval field, which the watchers keep within 1 to
        // MAX_COUNT when it holds a number.
        recur.interval = Integer.parseInt(mCountEditText.getText().toString());
        // Calendar day 1 is Calendar.SUNDAY, converted to the EventRecurrence day constant.
        recur.wkst = EventRecurrence.calendarDay2Day(1); // 1 :주의 시작 Sunday
        return recur;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the interval field's window token, which works for any input in the same window.
        imm.hideSoftInputFromWindow(mCountEditText.getWindowToken(), 0);
    }

    public void onClick(View v) {

    }

    public void attachToRoot(ViewGroup rootView) {
        rootView.addView(mView);
    }

    /**
     * Loads values from the bundle, missing keys defaulting to 0, then builds the start Time and
     * sets the radios. A nonzero quit date takes precedence over a nonzero quit count; with both
     * zero, no condition is selected. Must run before an end date is picked, since it creates the
     * time field.
     */
    public void populateBundle(Bundle bundle) {
        if (bundle != null) {
            mCount = bundle.getInt(BUNDLE_COUNT, 0);
            mQuitDate = bundle.getLong(BUNDLE_QUIT_DATE, 0);
            mQuitCount = bundle.getInt(BUNDLE_QUIT_COUNT, 0);
            mCurrentDate = bundle.getLong(BUNDLE_STARTDAY, 0);
        }
        time = new Time(TimeUtils.getTimeZone(mContext));
        time.set(mCurrentDate);
        time.normalize(true);
        // An interval of 0 from the bundle is shown as 1.
        if(mCount==0)
            mCountEditText.setText("1");
        else
            mCountEditText.setText("" + mCount);
        if (mQuitDate == 0 && mQuitCount == 0) {
            mNoConditionRadio.setChecked(true);
            mDateConditionRadio.setChecked(false);
            mCountConditionRadio.setChecked(false);
            mQuitDateEditText.setVisibility(View.GONE);
            mQuitCountLayout.setVisibility(View.GONE);
            mNoConditionRadio.setTextColor(0xFF5C95F3);
        } else if (mQuitDate != 0) {
            mNoConditionRadio.setChecked(false);
            mDateConditionRadio.setChecked(true);
            mCountConditionRadio.setChecked(false);
            mQuitDateEditText.setVisibility(View.VISIBLE);
            mQuitDateEditText.setText(CommonUtils.getFullDateTime(mContext,
                    mQuitDate, TimeUtils.getTimeZone(mContext)));
            mQuitCountLayout.setVisibility(View.GONE);
            mDateConditionRadio.setTextColor(0xFF5C95F3);
        } else if (mQuitCount != 0) {
            mNoConditionRadio.setChecked(false);
            mDateConditionRadio.setChecked(false);
            mCountConditionRadio.setChecked(true);
            mQuitCountLayout.setVisibility(View.VISIBLE);
            mQuitDateEditText.setVisibility(View.GONE);
            mQuitCountEditText.setText("" + mQuitCount);
            mCountConditionRadio.setTextColor(0xFF5C95F3);
        }
    }

    /**
     * Converts millis into a Time in the app time zone before opening the picker.
     */
    private void showDateTimePickerDialog(long date) {
        Time temp = new Time(TimeUtils.getTimeZone(mContext));
        temp.set(date);

        temp.normalize(true);
        showDateTimePickerDialog(temp);
    }

    /**
     * Passes year, zero-based month and day of month to the picker as arguments and registers this
     * object as its listener. The context must be a FragmentActivity for the cast to succeed.
     */
    public void showDateTimePickerDialog(Time date) {
        final Bundle args = new Bundle();
        args.putInt("default_year", date.year);
        args.putInt("default_month", date.month);
        args.putInt("default_date", date.monthDay);
        DateTimePicker dialog = new DateTimePicker();
        dialog.setOnDataPickerListener(this);
        dialog.setArguments(args);
        dialog.pickerMode = 2;
        dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "DateTimePicker");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        int year = 0, month = 0, date = 0;
        DebugUtils.d(TAG, "DialogFragment = " + dialog);
        if (dialog instanceof DateTimePicker) {
            DateTimePicker dateTimePicker = (DateTimePicker) dialog;
            year = dateTimePicker.datePickerView.year;
            month = dateTimePicker.datePickerView.month;
            date = dateTimePicker.datePickerView.date;
            DebugUtils.d(TAG, "dateTime = " + year + ", " + month + ", " + date );
        } else if (dialog instanceof MonthlyDateFragmentDialog) {
            MonthlyDateFragmentDialog monthpicker = (MonthlyDateFragmentDialog) dialog;

            Time time = monthpicker.getSelectedTime(mContext);
            year = time.year;
            month = time.month;
            date = time.monthDay;
            DebugUtils.d(TAG, "month dateTime = " + year + ", " + month + ", " + date);
        }
        // Starts from the current time so the time-zone-aware Calendar is set up; only the date
        // and hour, minute and second fields are then overwritten.
        Calendar calendar = TimeUtils.getTimeWithTimezone(mContext, System.currentTimeMillis());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Example: start at 10:00 on the 5th and a picked 5th gives midnight of the 5th, which is
        // earlier and is rejected; picking the 6th is accepted.
        if (calendar.getTimeInMillis() < this.time.toMillis(false)) {
            Toast.makeText(mContext, R.string.recur_enddate_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            mQuitDate = calendar.getTimeInMillis();
            mQuitDateEditText.setText(CommonUtils.getFullDateTime(mContext, calendar.getTimeInMillis(), TimeUtils.getTimeZone(mContext)));
        }
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }


    /**
     * True only when the interval field parses as an integer and, when the count condition is
     * selected, the quit-count field does too. The quit field is not checked for the date or
     * no-condition options, so quitValue becomes true once the interval parses.
     */
    public boolean isEnabledDone() {
        boolean countValue = false;
        boolean quitValue = false;
        try {
            Integer.parseInt(mCountEditText.getText().toString());
            countValue = true;
            if(mCountConditionRadio.isChecked()) {
                Integer.parseInt(mQuitCountEditText.getText().toString());
            }
            quitValue = true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        if(countValue && quitValue) {
            return true;
        }
        return false;
    }
}
