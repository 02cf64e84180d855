/*
 * Lets the user pick a reminder moment relative to an event. The pickers are a day offset (0 to 99
 * days before), an hour, a minute and, in 12-hour mode, AM/PM. onCreateView reads the event time
 * and timezone from the arguments bundle, builds the pickers, seeds them with the event's own time
 * of day, and routes every picker change to representText. representText and the Done button both
 * call calculateDiffMin, which turns the picked values into reminderMin. Done then hands the
 * fragment to the listener given to setOnDataPickerListener.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.numberpicker.NumberPicker;

public class ReminderPicker extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String TAG = ReminderPicker.class.getSimpleName();

	private static final String EVENT_TIME = "EVENT_TIME";
	private static final String EVENT_TIMEZONE = "EVENT_TIMEZONE";
	
	/**
	 * Highest day offset; the day picker has MAX_DAY+1 labels, and index 0 stands for the event
	 * day itself.
	 */
	private final int	MAX_DAY		= 99;
	/**
	 * Hours per day; the 12-hour picker uses half of it.
	 */
	private final int	MAX_HOUR	= 24;
	private final int	MAX_MIN		= 59;
	private final int	MAX_FORMAT	= 2;
	
	private Context		mContext;

	private String[]	mDateDisplayValues = new String[MAX_DAY+1];
	private String[]	mHourDisplayValues = null;
	private String[]	mMinDisplayValues = new String[MAX_MIN+1];
	
	private String[]	mFormatDisplayValues = new String[MAX_FORMAT];
	
	/**
	 * Minutes from the picked moment to the event, positive when the pick is earlier.
	 * calculateDiffMin refreshes it, and the listener reads it after Done.
	 */
	public int			reminderMin = 0;
	
	private Button		mCancel;
	private Button		mDone;
	private LinearLayout	mContainer;
	private boolean		mIs24Format	= false;
	private DateTimePicker.DateTimePickerListener	mDateTimePickerListener;
	private Locale		locale = null;

	private NumberPickerLayout	dateLayout;
	private NumberPickerLayout	hourLayout;
	private NumberPickerLayout	minLayout;
	private NumberPickerLayout formatLayout;
	private TextView	textView;
	private TextView	dateTextView;
	
	private long mEventTime;
	private Calendar	mEventTimeCalendar;
	private String mTimezone;
	/**
	 * Both indexes come from ReminderHelper at the end of onCreateView and are only passed on to
	 * TimeUtils.getReminderString.
	 */
	private int mAfterIndex = 0;
	private int mBeforeIndex = 0;
	
	/**
	 * Returns only the arguments bundle, not a fragment. The caller must pass it to setArguments
	 * before the dialog is shown, because onCreateView reads EVENT_TIME from it.
	 */
	public Bundle newInstance(long eventTime) {
		Bundle bundle = new Bundle();
		bundle.putLong(EVENT_TIME, eventTime);
		return bundle;
	}
	
	/**
	 * Also stores the event timezone, which the seeded picker values and calculateDiffMin both use
	 * to place the event in local time.
	 */
	public Bundle newInstance(long eventTime, String timezone) {
		Bundle bundle = new Bundle();
		bundle.putLong(EVENT_TIME, eventTime);
		bundle.putString(EVENT_TIMEZONE, timezone);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NumberPickerTheme_Light);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mIs24Format = DateFormat.is24HourFormat(getActivity());
		locale = getActivity().getResources().getConfiguration().locale;
		
		// getArguments() must not be null here; the bundle comes from one of the newInstance
		// methods.
		Bundle args = getArguments();
		mEventTime = args.getLong(EVENT_TIME);
		mTimezone = args.getString(EVENT_TIMEZONE);
		DebugUtils.d(TAG, "eventTime="+mEventTime);
		mEventTimeCalendar = TimeUtils.getTimeWithTimezone(mTimezone, mEventTime);
		
		mContainer = (LinearLayout) inflater.inflate(R.layout.edit_event_reminder_custom, container, false);
		dateLayout = (NumberPickerLayout) mContainer.findViewById(R.id.day);
		hourLayout = (NumberPickerLayout) mContainer.findViewById(R.id.hour);
		minLayout = (NumberPickerLayout) mContainer.findViewById(R.id.min);
		formatLayout = (NumberPickerLayout) mContainer.findViewById(R.id.format);
		textView = (TextView) mContainer.findViewById(R.id.reminder_text);
		dateTextView = (TextView) mContainer.findViewById(R.id.reminder_date);
		textView.setText(mContext.getResources().getString(R.string.event_time_exact));
		dateTextView.setText("("+CommonUtils.getShortDateTime(mContext, mEventTime, mTimezone) + ")");
		
		boolean prePicker = getResources().getBoolean(R.bool.pre_number_picker);
		
		dateLayout.setChangePickerListener(mChangePickerListener);
		hourLayout.setChangePickerListener(mChangePickerListener);
		minLayout.setChangePickerListener(mChangePickerListener);
		formatLayout.setChangePickerListener(mChangePickerListener);

		// The swap runs before initialTimeUI, setCurrentTime and the value listeners, so from here
		// on formatLayout means the format_kr picker. Only the change-picker listener set above
		// went to the now hidden layout.
		if (prePicker == false) {
			formatLayout.setVisibility(View.GONE);
			formatLayout = (NumberPickerLayout) mContainer.findViewById(R.id.format_kr);
			formatLayout.setVisibility(View.VISIBLE);
		}
		
		// Index 0 holds the same "today" text in both branches; only the order of number and unit
		// text differs for days 1 to 99.
		if(DeviceUtils.isKoreaLocale(getActivity())) {
			// Korean puts the day count before the unit text
			mDateDisplayValues[0] = getResources().getString(R.string.reminder_day_today);
			for (int i=1; i<=MAX_DAY; i++) mDateDisplayValues[i] = i + getResources().getString(R.string.reminder_day_text);
		} else {
			mDateDisplayValues[0] = getResources().getString(R.string.reminder_day_today);
			for (int i=1; i<=MAX_DAY; i++) mDateDisplayValues[i] = getResources().getString(R.string.reminder_day_text) + i ;
		 }
		dateLayout.setPicker(MAX_DAY, 0, mDateDisplayValues);
		
		initialTimeUI();
		
		setCurrentTime();

		// These listeners are attached after setCurrentTime has seeded the values, so the seeding
		// does not pass through them.
		dateLayout.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				representText();
			}
		});
		hourLayout.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// In 12-hour mode, stepping the hour between 11 and 12 crosses noon or midnight,
				// so the AM/PM picker is flipped. For example, 11 AM stepped up to 12 gives 12 PM;
				// other steps leave AM/PM alone.
				if (!mIs24Format) {
					if ((oldVal == 12 && newVal == 11) || (oldVal == 11 && newVal == 12)) {
						if (formatLayout.getValue() == 1) formatLayout.setValue(0);
						else formatLayout.setValue(1);
					}
				}
				representText();
			}
		});
		minLayout.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				representText();
			}
		});
		formatLayout.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				representText();
			}
		});

		mCancel = (Button) mContainer.findViewById(R.id.cancel);
		mDone = (Button) mContainer.findViewById(R.id.done);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReminderPicker.this.dismiss();
			}
		});

		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reminderMin is recomputed just before the callback, so the listener reads the
				// values currently shown even if no change event fired.
				calculateDiffMin();
				mDateTimePickerListener.onDialogPositiveClick(ReminderPicker.this);
				ReminderPicker.this.dismiss();
			}
		});
		
		mAfterIndex = ReminderHelper.afterStringIndex(mContext);
		mBeforeIndex = ReminderHelper.agoStringIndex(mContext);
		DebugUtils.d(TAG, "afterIdnex=" + mAfterIndex + ", mBeforeIndex = " + mBeforeIndex);
		
		return mContainer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	/**
	 * Requests a window without a title, on top of the STYLE_NO_TITLE style chosen in onCreate.
	 */
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

	/**
	 * Seeds the pickers with the event's own time of day in its timezone. Calendar.AM_PM gives 0
	 * or 1, which matches the AM and PM label indexes.
	 */
	private void setCurrentTime() {
		if (mIs24Format) {
			hourLayout.setValue(mEventTimeCalendar.get(Calendar.HOUR_OF_DAY));
		} else {
			hourLayout.setValue(mEventTimeCalendar.get(Calendar.HOUR));
		}
		formatLayout.setValue(mEventTimeCalendar.get(Calendar.AM_PM));
		minLayout.setValue(mEventTimeCalendar.get(Calendar.MINUTE));
	}

	private NumberPickerLayout.OnChangePickerListener mChangePickerListener = new NumberPickerLayout.OnChangePickerListener() {
		@Override
		public void changePicker() {
			representText();
		}
	};

	/**
	 * Recomputes reminderMin, then shows it as reminder text together with the reminder moment.
	 * The moment is the event time minus reminderMin minutes (90 minutes means 5,400,000 ms
	 * earlier), formatted in the timezone from TimeUtils.getTimeZone rather than the event's
	 * timezone.
	 */
	private void representText() {
		calculateDiffMin();
		textView.setText(TimeUtils.getReminderString(mContext, reminderMin, mBeforeIndex, mAfterIndex));
		dateTextView.setText("("+CommonUtils.getShortDateTime(mContext,  mEventTime - reminderMin*60*1000L, TimeUtils.getTimeZone(mContext)) + ")");
	}

	/**
	 * Builds the labels for the hour, minute and AM/PM pickers. setPicker takes the highest value,
	 * the lowest value and the labels, as the 24-hour call shows with 23, 0 and the labels "00" to
	 * "23". In 12-hour mode the range is 1 to 12 with labels "01" to "12", so value v shows label
	 * v-1.
	 */
	private void initialTimeUI() {
		if (mIs24Format) {
			formatLayout.setVisibility(View.GONE);
			mHourDisplayValues = new String[MAX_HOUR];
			for (int i=0; i<MAX_HOUR; i++) mHourDisplayValues[i] = String.format("%02d", i);
			hourLayout.setPicker((MAX_HOUR-1), 0, mHourDisplayValues);
		} else {
			formatLayout.setVisibility(View.VISIBLE);
			mHourDisplayValues = new String[MAX_HOUR/2];
			for (int i=0; i<MAX_HOUR/2; i++) mHourDisplayValues[i] = String.format("%02d", i+1);
			hourLayout.setPicker(MAX_HOUR/2, 1, mHourDisplayValues);
		}
		
		for (int i=0; i<=MAX_MIN; i++) mMinDisplayValues[i] = String.format("%02d", i);
		minLayout.setPicker(MAX_MIN, 0, mMinDisplayValues);

		mFormatDisplayValues[0] = getResources().getString(R.string.am);
		mFormatDisplayValues[1] = getResources().getString(R.string.pm);
		formatLayout.setPicker(1, 0, mFormatDisplayValues);
		
	}
	
	/**
	 * Starts from the event's date in its timezone, steps back the picked number of days, sets
	 * hour and minute, and zeroes the seconds. It then takes the whole minutes between the event
	 * and that moment. For an event at 10:30, day 1 at 09:00 gives 1440 + 90 = 1530; day 0 at
	 * 11:00 gives -30, a moment after the event.
	 */
	private void calculateDiffMin() {
		int day = dateLayout.getValue();
		int hour;
		// Converts a 12-hour pick to 0–23. 12 PM falls through to the last branch and stays 12.
		if (!mIs24Format) {
			// 오후 두시의 24시간 개념은 14시이다.
			if (formatLayout.getValue() == 1 && hourLayout.getValue() != 12) {
				hour = hourLayout.getValue() + 12;
			}
			// 오전 12시의 24시간 개념은 0시이다.
			else if (formatLayout.getValue() == 0 && hourLayout.getValue() == 12) {
				hour = 0;
			} else {
				hour = hourLayout.getValue();
			}
		} else {
			hour = hourLayout.getValue();
		}
		DebugUtils.d(TAG, "hour=" + hour);
		int min = minLayout.getValue();
		
		Calendar diffCalendar = TimeUtils.getTimeWithTimezone(mTimezone, mEventTime);
		diffCalendar.add(Calendar.DATE, -day);
		diffCalendar.set(Calendar.HOUR_OF_DAY, hour);
		diffCalendar.set(Calendar.MINUTE, min);
		diffCalendar.set(Calendar.SECOND, 0);
		// Both calendars keep the event's milliseconds, so they cancel out; integer division drops
		// any leftover seconds of the event time.
		reminderMin = (int) ((mEventTimeCalendar.getTimeInMillis() - diffCalendar.getTimeInMillis())/1000/60);
	}

	/**
	 * Must be called before Done is pressed, because Done calls this listener without checking for
	 * null.
	 */
	public void setOnDataPickerListener(DateTimePicker.DateTimePickerListener dateTimePickerListener) {
		mDateTimePickerListener = dateTimePickerListener;
	}
}
