/*
 * Shows a dialog that copies or moves a calendar event to a new start and end. onCreate reads the
 * event, the shown instance's times and the request type from the fragment arguments, and
 * onCreateView binds the views and calls setEventModel to render them. Tapping a date or time
 * field opens a DateTimePicker. Its result comes back through onDialogPositiveClick and updates
 * mChangingStartTime and mChangingEndTime, the state every later step reads. The confirm button
 * calls modifyEvent, which builds an edited copy of the event, rewrites its recurrence rule and
 * start where needed, saves it through EventModelHelper and reports the new start to the
 * registered listener.
 */
package net.daum.android.solcalendar.view.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.calendarcommon2.EventRecurrence;

import java.util.ArrayList;
import java.util.Calendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.RecurAbstractPickerView;

public class PopupViewModify extends DialogFragment implements EventModelHelper.EventModelListener, DateTimePicker.DateTimePickerListener, View.OnClickListener {

	/**
	 * Callback that receives the saved event's new start and the request type once confirm has
	 * saved it.
	 */
	public interface PopupViewDatePickerListener {
		public abstract void setEventTime(long startTime, int requestType);
	}

	private PopupViewDatePickerListener mPopupViewListener;

	public void setListener(PopupViewDatePickerListener pListener) {
		mPopupViewListener = pListener;
	}

	/**
	 * Argument key for the request type. The value 0 selects copy and any other value selects
	 * move, as both the dialog title and modifyEvent read it.
	 */
	public final static String TYPE = "action";

	private String TAG = PopupViewModify.class.getSimpleName();
	private final String FREQ = "FREQ";
	private final String BYDAY = "BYDAY";
	private final String BYMONTHDAY = "BYMONTHDAY";
	private final String DAILY = "DAILY";
	private final String WEEKLY = "WEEKLY";
	private final String MONTHLY = "MONTHLY";
	private final String YEARLY = "YEARLY";
	private boolean mIsFirstEvent = true;	// default : true
	private boolean mIsChangedStartTime;
	private boolean mIsChangedEndTime;
	private boolean mIsChangedStartDate;
	private boolean mIsChangedEndDate;
	/**
	 * Set by onClick before a picker opens, so onDialogPositiveClick knows whether the picked
	 * value replaces the start or the end.
	 */
	private boolean mIsClickedStartTime = false;
	private CheckBox mAllDayCheckView;

	private TextView mStartTimeText, mEndTimeText, mStartDateText, mEndDateText;
	private TextView mEventTitleText;
	private View mCategoryImg;
	private TextView mTitleText;
	private TextView mStartTitle;
	private TextView mEndTitle;
	private ImageView mStickerImg;
	private Button mCancelBt;
	private Button mConfirmBt;
	/**
	 * Start and end in milliseconds as currently chosen. They are seeded from the arguments,
	 * rewritten in setEventModel and updated by the picker.
	 */
	private long mChangingStartTime;
	private long mChangingEndTime;
	/**
	 * Start of the instance as passed in, and never changed afterwards. modifyEvent uses it as the
	 * original start and as the reference date for shifting recurring series.
	 */
	private long mOriginalStartTime;
	private TextView mOriTimeText;
	private EventModelHelper mEventModelHelper;
	private EventModel mEventModel;
	private String mOriginalSyncId;
	/**
	 * 0 for copy, otherwise move. mModification is passed through to saveEvent and picks how the
	 * recurrence rule is handled.
	 */
	private int mRequestType;
	private int mModification;

	@Override
	public void onFinishQueryCalendarList(ArrayList<CalendarModel> list) {
	}

	@Override
	public void onFinishQueryMode(EventModel event) {
		DebugUtils.d("popup", "start=" + DateFormat.format("yyyy-MM-dd hh:mm", event.dTstart));
		DebugUtils.d("popup", "end=" + DateFormat.format("yyyy-MM-dd hh:mm", event.dTend));
		DebugUtils.d("popup", "start=" + DateFormat.format("yyyy-MM-dd hh:mm", event.dTstart));
		DebugUtils.d("popup", "end=" + DateFormat.format("yyyy-MM-dd hh:mm", event.dTend));
	}

	private void setEventModel(){

		// Tints the shared circle shape with the event's calendar colour to mark its category.
		GradientDrawable bgcircle = (GradientDrawable) getResources().getDrawable(R.drawable.circle_shape);
		bgcircle.setColor(CommonUtils.convertCalendarColor(mEventModel.displayColor));
		mCategoryImg.setBackgroundDrawable(bgcircle);

		String title = mEventModel.title;
		if (title == null || title.isEmpty()) {
			title = getString(R.string.event_title_empty);
		}
		// The sticker key is parsed from the description, not the title. Without a key the sticker
		// view is hidden.
		String stickerKey = (String) StickerHelper.getInstance(getActivity()).parseTitleWithSticker(mEventModel.description).second;

		if (stickerKey != null) {
			Bitmap mStickerBitmap = StickerHelper.getInstance(getActivity()).getStickerBitmapByKey(22, stickerKey);
			mStickerImg.setImageBitmap(mStickerBitmap);
			mStickerImg.setVisibility(View.VISIBLE);
		} else {
			mStickerImg.setVisibility(View.GONE);
		}

		mEventTitleText.setText(title);

		Time eventStartTime;
		Time eventEndTime;

		// Time Setting
		if (mEventModel.allDay) {
			// All-day times are stored as UTC midnights. The fields are read in UTC, then
			// relabelled with the user's zone so the same calendar day is kept. The end is
			// exclusive, so one day is subtracted to show the last day, and hours 7 and 8 are set
			// as display times. Example: a one-day event stored from D 00:00 UTC to D+1 00:00 UTC
			// shows as D 07:00 to D 08:00 local.
			eventStartTime = new Time(Time.TIMEZONE_UTC);
			eventStartTime.set(mChangingStartTime);
			eventStartTime.timezone = TimeUtils.getTimeZone(getActivity());
			eventEndTime = new Time(Time.TIMEZONE_UTC);
			eventEndTime.set(mChangingEndTime - 86400000L);
			eventEndTime.timezone = TimeUtils.getTimeZone(getActivity());

			eventStartTime.hour = 7;
			eventEndTime.hour = 8;

		} else {
			eventStartTime = new Time(TimeUtils.getTimeZone(getActivity()));
			eventEndTime = new Time(TimeUtils.getTimeZone(getActivity()));

			eventStartTime.set(mChangingStartTime);
			eventEndTime.set(mChangingEndTime);
		}

		// Both branches set the same text. A rule that fails to parse falls back to an empty
		// recurrence instead of throwing.
		if (TextUtils.isEmpty(mEventModel.rRule)) { //divide repeat event 'setting'
			mOriTimeText.setText(formattingDateText(eventStartTime, eventEndTime, mEventModel.allDay));
		} else {
			EventRecurrence eventRecurrence = new EventRecurrence();				
			try {
				eventRecurrence.parse(mEventModel.rRule);
			} catch (EventRecurrence.InvalidFormatException e) {
				eventRecurrence = new EventRecurrence();	
			}			
			mOriTimeText.setText(formattingDateText(eventStartTime, eventEndTime, mEventModel.allDay));
		}

		// Writes back the local-zone millis so the picker and the save steps work on the displayed
		// values, not the stored UTC ones.
		mChangingStartTime = eventStartTime.toMillis(false);
		mChangingEndTime = eventEndTime.toMillis(false);

		DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", mChangingStartTime));
		DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", mChangingEndTime));
		convertViewByFormatTime(mStartTimeText, mChangingStartTime);
		convertViewByFormatDate(mStartDateText, mChangingStartTime);
		convertViewByFormatTime(mEndTimeText, mChangingEndTime);
		convertViewByFormatDate(mEndDateText, mChangingEndTime);

		mAllDayCheckView.setChecked(mEventModel.allDay);
		DebugUtils.d(TAG, "mEventModel start=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
		DebugUtils.d(TAG, "mEventModel end=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));
	}

	private void convertViewByFormatTime(TextView text, long time) {

		text.setText(convertViewByFormatTime(time));
	}

	private String convertViewByFormatTime(long time) {

		String timeStr = CommonUtils.getHourTime(getActivity(), time, TimeUtils.getTimeZone(getActivity()));
		return timeStr;
	}

	private void convertViewByFormatDate(TextView text, long time) {

		text.setText(CommonUtils.getFullDateTime(getActivity(), time, TimeUtils.getTimeZone(getActivity())));
	}

	/**
	 * Picks the range formatter by how much of the date the two ends share. An all-day event on
	 * one day shows a single full date. Across days, getRangeDate gets true within one month and
	 * false across months or years. Every non-all-day branch calls getRangeTime with the same
	 * arguments.
	 */
	private String formattingDateText(Time startEventDate, Time endEventDate, boolean isAllday) {
		String formattingText = "";

		if (isAllday) {
			if (startEventDate.year == endEventDate.year && 
					startEventDate.month == endEventDate.month &&
					startEventDate.monthDay == endEventDate.monthDay) {
				formattingText = CommonUtils.getFullDateTime(getActivity(), startEventDate.toMillis(false), TimeUtils.getTimeZone(getActivity()));

			} else {
				if (startEventDate.year == endEventDate.year &&
						startEventDate.month == endEventDate.month) {
					formattingText = CommonUtils.getRangeDate(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false), TimeUtils.getTimeZone(getActivity()), true);

				} else if(startEventDate.year == endEventDate.year ) {
					formattingText = CommonUtils.getRangeDate(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false),  TimeUtils.getTimeZone(getActivity()), false);

				} else if(startEventDate.year != endEventDate.year ) {
					formattingText = CommonUtils.getRangeDate(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false),  TimeUtils.getTimeZone(getActivity()), false); 
				}
			}
		} else {
			if (startEventDate.year == endEventDate.year && 
					startEventDate.month == endEventDate.month &&
					startEventDate.monthDay == endEventDate.monthDay) {
				formattingText = CommonUtils.getRangeTime(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false),  TimeUtils.getTimeZone(getActivity()));

			} else {
				if ( startEventDate.year == endEventDate.year &&
						startEventDate.month == endEventDate.month) {
					formattingText = CommonUtils.getRangeTime(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false),  TimeUtils.getTimeZone(getActivity()));

				} else if (startEventDate.year == endEventDate.year) {
					formattingText = CommonUtils.getRangeTime(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false),  TimeUtils.getTimeZone(getActivity()));

				} else if (startEventDate.year != endEventDate.year) {
					formattingText = CommonUtils.getRangeTime(getActivity(), startEventDate.toMillis(false), endEventDate.toMillis(false),  TimeUtils.getTimeZone(getActivity()));
				}
			}
		}

		return formattingText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper reports back through this fragment's EventModelListener callbacks, and
		// modifyEvent later uses it to save.
		mEventModelHelper = new EventModelHelper(getActivity(), this);

		try {
			// Without arguments there is nothing to edit, so the dialog closes. Any failure while
			// reading the arguments is only printed.
			if(getArguments() == null) {
				dismiss();
			} else {
				mEventModel = (EventModel)getArguments().getSerializable("extra_event");			
				mChangingStartTime	= getArguments().getLong("extra_event_start");
				mChangingEndTime = getArguments().getLong("extra_event_end");
				mModification = getArguments().getInt("extra_modification");
				mOriginalSyncId = getArguments().getString("extra_event_sync");
				mRequestType = getArguments().getInt(TYPE);
				// Kept apart from mChangingStartTime, which the picker overwrites.
				mOriginalStartTime = mChangingStartTime;
				DebugUtils.d(TAG, "mEventModel start=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
				DebugUtils.d(TAG, "mEventModel end=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));
				DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", mChangingStartTime));
				DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", mChangingEndTime));
				if (mEventModel.dTstart == mOriginalStartTime) {
					mIsFirstEvent = true;
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.quick_date_picker_layout, container, false);
		mStartTimeText = (TextView)layout.findViewById(R.id.start_time );
		mStartDateText = (TextView)layout.findViewById(R.id.start_date);
		mEndTimeText = (TextView)layout.findViewById(R.id.end_time);
		mEndDateText = (TextView)layout.findViewById(R.id.end_date);
		mAllDayCheckView = (CheckBox)layout.findViewById(R.id.check_allday);
		mEventTitleText = (TextView)layout.findViewById(R.id.event_title);
		mOriTimeText = (TextView)layout.findViewById(R.id.ori_startdate);
		mCategoryImg = layout.findViewById(R.id.cate_img);
		mTitleText = (TextView)layout.findViewById(R.id.title);
		mCancelBt = (Button)layout.findViewById(R.id.negative);
		mConfirmBt = (Button)layout.findViewById(R.id.positive);
		mStartTitle = (TextView)layout.findViewById(R.id.start);
		mEndTitle = (TextView)layout.findViewById(R.id.end);
		mStickerImg = (ImageView)layout.findViewById(R.id.img_sticker);

		mStartTimeText.setOnClickListener(this);
		mStartDateText.setOnClickListener(this);
		mEndTimeText.setOnClickListener(this);
		mEndDateText.setOnClickListener(this);
		mCancelBt.setOnClickListener(this);
		mConfirmBt.setOnClickListener(this);

		mAllDayCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				clickedCheckedAllDay(isChecked);	
			}
		});	

		// Request type 0 titles the dialog as a copy, and any other value as a move.
		if (mRequestType == 0) {
			mTitleText.setText(getString(R.string.quickbutton_title) +  " " + getString(R.string.quickbutton_copy));	
		} else {
			mTitleText.setText(getString(R.string.quickbutton_title) +  " " + getString(R.string.quickbutton_move));
		}

		// Runs before the view is attached to the dialog, since window features have to be
		// requested before content is set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Needs both the bound views and the arguments read in onCreate, so it runs last.
		setEventModel();

		return layout;
	}

	/**
	 * Converts the 24-hour Time into the picker's 12-hour form: hour 0 becomes 12 AM, 9 stays 9
	 * AM, 12 stays 12 PM and 15 becomes 3 PM.
	 */
	private void showDateTimePickerDialog(Time time, int pickerMode) {

		Bundle timeBundle = new Bundle();

		int setHour =  time.hour;
		int setMinute = time.minute;
		boolean isAM = false;

		if (setHour == 0) {
			isAM = true;
			setHour = 12;
		} else if (setHour > 0 && setHour < 12) {
			isAM = true;
		} else if (setHour >= 12) {
			isAM = false;
			if (setHour > 12) {
				setHour = setHour - 12;
			}
		}
		timeBundle.putInt("default_hour", setHour);
		timeBundle.putInt("default_minute", setMinute);
		timeBundle.putBoolean("default_am_pm", isAM);
		timeBundle.putInt("default_year", time.year);
		timeBundle.putInt("default_month", time.month);
		timeBundle.putInt("default_date", time.monthDay);

		//Time Dialog
		DateTimePicker timepickerDialog = new DateTimePicker();
		timepickerDialog.setOnDataPickerListener(this);
		timepickerDialog.setArguments(timeBundle);
		timepickerDialog.pickerMode = pickerMode;
		timepickerDialog.show(getActivity().getSupportFragmentManager(), "DateTimePicker");
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		DateTimePicker datePickerFragment= (DateTimePicker) dialog;

		int year = datePickerFragment.datePickerView.year;
		int month = datePickerFragment.datePickerView.month;
		int date = datePickerFragment.datePickerView.date;
		int minute = datePickerFragment.timePickerView.minute;
		int hour = datePickerFragment.timePickerView.hour;
		boolean isAm = datePickerFragment.timePickerView.isAm;

		// Converts back to 24-hour: 3 PM becomes 15 and 12 AM becomes 0, while 12 PM and morning
		// hours stay as they are.
		if (hour != 12 && isAm == false) {
			hour = hour+12;
		} else if (hour == 12 && isAm == true) {
			hour = 0;
		}

		Time setTime = new Time(TimeUtils.getTimeZone(getActivity()));

		setTime.year = year;
		setTime.month = month;
		setTime.monthDay = date;
		setTime.hour = hour;
		setTime.minute = minute;

		Time originTime = new Time(TimeUtils.getTimeZone(getActivity()));

		// Read before either field is overwritten, so the old duration can be kept.
		Calendar startTime = TimeUtils.getTimeWithTimezone(getActivity(), mChangingStartTime);
		Calendar endTime = TimeUtils.getTimeWithTimezone(getActivity(), mChangingEndTime);

		// Moving the start keeps the duration: with start 10:00 and end 11:30, picking 14:00 as
		// the start gives an end of 15:30. Picking the end changes only the end.
		if (mIsClickedStartTime) {
			originTime.set(mChangingStartTime);
			mChangingStartTime = setTime.toMillis(true);
			mChangingEndTime = mChangingStartTime + (endTime.getTimeInMillis() - startTime.getTimeInMillis());
		} else {
			originTime.set(mChangingEndTime);
			mChangingEndTime = setTime.toMillis(true);
		}

		// An end picked before the start pulls the start back by the stored event's duration,
		// instead of leaving a negative range.
		if (mChangingStartTime > mChangingEndTime) {
			if (mIsClickedStartTime) {
				changeEndTime(setTime);
			} else {
				changeStartTime(setTime);
			}	
		}

		convertViewByFormatTime(mStartTimeText, mChangingStartTime);
		convertViewByFormatDate(mStartDateText, mChangingStartTime);
		convertViewByFormatTime(mEndTimeText, mChangingEndTime);
		convertViewByFormatDate(mEndDateText, mChangingEndTime);

		// -- Change Check
		DebugUtils.d("popup","mEventModel start="+DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
		DebugUtils.d("popup","mEventModel end="+DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));

		datePickerFragment.dismiss();
	}

	/**
	 * Places the start before the picked end by the stored event's length. For all-day events one
	 * day is taken off that length and one hour added, matching the 07:00 and 08:00 display hours.
	 * Example: a one-day event whose end is picked at 08:00 gets its start at 07:00 on the same
	 * day.
	 */
	private void changeStartTime(Time setTime) {
		if (mEventModel.allDay) {
			mChangingStartTime = setTime.toMillis(true) + (mEventModel.dTstart -mEventModel.dTend 
					+ 86400000L - 3600000L);
		} else {
			mChangingStartTime = setTime.toMillis(true) + (mEventModel.dTstart - mEventModel.dTend);
		}

		DebugUtils.d("popup", "mEventModel start=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
		DebugUtils.d("popup", "mEventModel end=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));
	}

	/**
	 * Mirror of changeStartTime: the end follows the picked start by the stored length. For
	 * all-day events, a one-day event starting at 07:00 ends at 08:00 that day.
	 */
	private void changeEndTime(Time setTime) {
		if (mEventModel.allDay) {	
			mChangingEndTime = setTime.toMillis(true) + (mEventModel.dTend -mEventModel.dTstart 
					- 86400000L + 3600000L);
		} else {
			mChangingEndTime = setTime.toMillis(true) + (mEventModel.dTend - mEventModel.dTstart);
		}

		DebugUtils.d("popup", "mEventModel start=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
		DebugUtils.d("popup", "mEventModel end=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Date fields open the picker in mode 0 and time fields in mode 1. Start fields switch to
		// mode 2 while all-day is checked, while end fields ignore the checkbox.
		case R.id.start_date:
			mIsClickedStartTime = true;
			if (mAllDayCheckView.isChecked()) {
				clickedDate(mChangingStartTime, 2);
			} else {
				clickedDate(mChangingStartTime, 0);
			}
			break;			
		case R.id.start_time:
			mIsClickedStartTime = true;
			if (mAllDayCheckView.isChecked()) {
				clickedDate(mChangingStartTime, 2);
			} else {
				clickedDate(mChangingStartTime, 1);
			}
			break;
		case R.id.end_date:
			mIsClickedStartTime = false;
			clickedDate(mChangingEndTime, 0);
			break;			
		case R.id.end_time:
			mIsClickedStartTime = false;
			clickedDate(mChangingEndTime, 1);		
			break;
		case R.id.check_allday:
			setCheckedAllDay();
			break;
		case R.id.negative:
			dismiss();
			break;
		// The event is saved before the dialog closes.
		case R.id.positive:
			modifyEvent(); 
			dismiss();			
			break;
		}
	}

	/**
	 * Reads the millis in the user's zone so the picker opens on the displayed wall time.
	 */
	private void clickedDate(long selectTime, int pickerMode){	
		Time time = new Time(TimeUtils.getTimeZone(getActivity()));
		time.set(selectTime);
		showDateTimePickerDialog(time, pickerMode);
	}

	/**
	 * Counts calendar days from from to to using day-of-year, adding or subtracting whole year
	 * lengths while the years differ. Example: day 364 of a 365-day year to day 2 of the next
	 * gives 2 - 364 + 365 = 3. A negative result means to lies before from.
	 */
	private int getDayDifference(Calendar to, Calendar from) {
		Calendar cursor = (Calendar) from.clone();
		int days = to.get(Calendar.DAY_OF_YEAR) - cursor.get(Calendar.DAY_OF_YEAR);
		while (cursor.get(Calendar.YEAR) < to.get(Calendar.YEAR)) {
			days += cursor.getActualMaximum(Calendar.DAY_OF_YEAR);
			cursor.add(Calendar.YEAR, 1);
		}
		while (cursor.get(Calendar.YEAR) > to.get(Calendar.YEAR)) {
			cursor.add(Calendar.YEAR, -1);
			days -= cursor.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		return days;
	}

	private void setCheckedAllDay() {
		boolean isChecked = mAllDayCheckView.isChecked();
		clickedCheckedAllDay(isChecked);
	}	

	/**
	 * Hides the time fields while all-day is checked, leaving only the dates. The chosen millis
	 * are not changed here.
	 */
	private void clickedCheckedAllDay(boolean isChecked) {		
		if (isChecked) {
			mStartTimeText.setVisibility(View.GONE);
			mEndTimeText.setVisibility(View.GONE);		
		} else {
			mStartTimeText.setVisibility(View.VISIBLE);
			mEndTimeText.setVisibility(View.VISIBLE);	
		}

		if (isChecked) {
			Time time = new Time(TimeUtils.getTimeZone(getActivity()));
			time.set(mChangingStartTime);
		} else {
			DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", mChangingStartTime));
			DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", mChangingEndTime));
			mOriTimeText.setVisibility(View.VISIBLE);
		} 
	}

	private void modifyEvent() {
		DebugUtils.d("popup", "mEventModel start="+DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
		DebugUtils.d("popup", "mEventModel end="+DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));

		boolean isAllday = mAllDayCheckView.isChecked();
		// Edits go to a copy so that mEventModel keeps the original for the move save and for the
		// date arithmetic below.
		EventModel modifyEvent = new EventModel(mEventModel);

		// A copy drops the first attendee whose email matches the calendar owner, found by its
		// index in the original list.
		if (mRequestType == 0) {
			for (int i = 0; i < mEventModel.attendees.size(); ++i) {
				if (mEventModel.attendees.get(i).email.equals(mEventModel.calendarModel.ownerAccount)) {
					modifyEvent.attendees.remove(i);
					break;
				}
			}
		}
		// With no attendees, or only the owner left, there is no invitation to answer, so the
		// event's own attendee status is reset.
		if (modifyEvent.attendees.size() == 0 || 
				(modifyEvent.attendees.size() == 1 && modifyEvent.attendees.get(0).email.equals(modifyEvent.calendarModel.ownerAccount))) {
			modifyEvent.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_NONE;
		}

		modifyEvent.allDay = isAllday;
		modifyEvent.originalSyncId = mOriginalSyncId;

		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), DateFormat.format("yyyy-MM-dd hh:mm", mChangingStartTime));
		DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", mChangingEndTime));

		Time tmptime;
		Calendar modifiedDate;
		Calendar baseDate;
		Calendar selectedDate ;

		if (isAllday) {	
			// All-day events are stored as UTC midnights. The local date fields are kept,
			// relabelled as UTC and zeroed to midnight. The end gets one extra day because it is
			// exclusive, so local D 07:00 to D 08:00 becomes D 00:00 UTC to D+1 00:00 UTC.
			Time utcStartTime = new Time(TimeUtils.getTimeZone(getActivity()));
			utcStartTime.set(mChangingStartTime);
			utcStartTime.timezone = Time.TIMEZONE_UTC;
			utcStartTime.hour = 0;
			utcStartTime.minute = 0;
			utcStartTime.second = 0;	

			Time utcEndTime = new Time(TimeUtils.getTimeZone(getActivity()));
			utcEndTime.set(mChangingEndTime);
			utcEndTime.timezone = Time.TIMEZONE_UTC;			
			utcEndTime.hour = 0;
			utcEndTime.minute = 0;
			utcEndTime.second = 0;	

			modifyEvent.dTstart = utcStartTime.normalize(true);
			modifyEvent.dTend = utcEndTime.normalize(true) + 86400000L;		
			tmptime = new Time(Time.TIMEZONE_UTC); 	

			// modifiedDate is the new start, baseDate the series' first start and selectedDate the
			// instance the dialog opened on. All three are read in UTC for all-day events and in
			// the user's zone otherwise.
			modifiedDate = TimeUtils.getTimeWithTimezone(Time.TIMEZONE_UTC, modifyEvent.dTstart);
			baseDate = TimeUtils.getTimeWithTimezone(Time.TIMEZONE_UTC, mEventModel.dTstart);
			selectedDate = TimeUtils.getTimeWithTimezone(Time.TIMEZONE_UTC, mOriginalStartTime);

			DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", modifyEvent.dTstart));
			DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", modifyEvent.dTend));
		} else {
			tmptime = new Time(TimeUtils.getTimeZone(getActivity()));
			modifyEvent.dTstart = mChangingStartTime;
			modifyEvent.dTend = mChangingEndTime;
			modifyEvent.eventTimeZone = TimeUtils.getTimeZone(getActivity());
			modifiedDate = TimeUtils.getTimeWithTimezone(getActivity(), modifyEvent.dTstart);
			baseDate = TimeUtils.getTimeWithTimezone(getActivity(), mEventModel.dTstart);
			selectedDate = TimeUtils.getTimeWithTimezone(getActivity(), mOriginalStartTime);
		}

		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "selected start=" + DateFormat.format("yyyy-MM-dd hh:mm", selectedDate));

		modifyEvent.originalStart = mOriginalStartTime;

		// When mModification is 1, the saved event carries no recurrence rule.
		if (mModification == 1) {
			modifyEvent.rRule = null;

		} else {
			if (!TextUtils.isEmpty(mEventModel.rRule)) {
				// For a recurring event the end is cleared and the rule is rebuilt around the new
				// start.
				modifyEvent.dTend = 0;

				EventRecurrence eventRecurrence = new EventRecurrence();			
				try {
					eventRecurrence.parse(mEventModel.rRule);
				} catch (EventRecurrence.InvalidFormatException e) {
					eventRecurrence = new EventRecurrence();				
				}

				Time recurTime = new Time(TimeUtils.getTimeZone(getActivity()));
				recurTime.set(mChangingStartTime);
				RecurAbstractPickerView.applyDate(getActivity(), eventRecurrence, recurTime);					
				remakeRecurRule(eventRecurrence, mChangingStartTime);

				// For all-day events, the rule's UNTIL is replaced by recurTime relabelled as UTC
				// and written in RFC 2445 form.
				if (isAllday && !TextUtils.isEmpty(eventRecurrence.until)) {
					recurTime.timezone = Time.TIMEZONE_UTC;
					recurTime.normalize(true);					
					eventRecurrence.until = recurTime.format2445();
				}

				modifyEvent.rRule = eventRecurrence.toString();

				// A copy with mModification 3 restarts the series from its first start, shifted by
				// the same number of days the chosen instance moved. Example: a series starting on
				// day 1 whose instance on day 8 moves to day 10 gets a new series start on day 3,
				// at the new hour and minute.
				if (mModification == 3 &&  mRequestType == 0
						&& eventRecurrence.freq != EventRecurrence.WEEKLY) {

					baseDate.add(Calendar.DAY_OF_YEAR, getDayDifference(modifiedDate, selectedDate));
					baseDate.set(Calendar.HOUR_OF_DAY, modifiedDate.get(Calendar.HOUR_OF_DAY));
					baseDate.set(Calendar.MINUTE, modifiedDate.get(Calendar.MINUTE));

					tmptime.set(baseDate.getTimeInMillis());
					tmptime.normalize(true);
					modifyEvent.dTstart = baseDate.getTimeInMillis();

				} else if (mModification == 3 &&  mRequestType == 0 && eventRecurrence.freq == EventRecurrence.WEEKLY &&  eventRecurrence.bydayCount > 1) {

					// For weekly rules with several days, the base moves by its own weekday minus
					// the selected instance's weekday; DAY_OF_WEEK 2 and 4 shift it by -2 days.
					// remakeStartTime then moves it to a weekday the rule contains.
					int getDifferentDay = baseDate.get(Calendar.DAY_OF_WEEK) - selectedDate.get(Calendar.DAY_OF_WEEK);
					baseDate.add(Calendar.DAY_OF_YEAR, getDifferentDay);
					baseDate.set(Calendar.HOUR_OF_DAY, modifiedDate.get(Calendar.HOUR_OF_DAY));
					baseDate.set(Calendar.MINUTE, modifiedDate.get(Calendar.MINUTE));

					tmptime.set(baseDate.getTimeInMillis());
					tmptime.normalize(true);

					long changedTime = remakeStartTime(baseDate, eventRecurrence);
					modifyEvent.dTstart = changedTime;

				} else if (mModification == 3 &&  mRequestType == 0 && eventRecurrence.freq == EventRecurrence.WEEKLY &&  eventRecurrence.bydayCount == 1) {

					// Applies the same day shift as the non-weekly case, then aligns the result to
					// the rule's single weekday.
					baseDate.add(Calendar.DAY_OF_YEAR, getDayDifference(modifiedDate, selectedDate));
					baseDate.set(Calendar.HOUR_OF_DAY, modifiedDate.get(Calendar.HOUR_OF_DAY));
					baseDate.set(Calendar.MINUTE, modifiedDate.get(Calendar.MINUTE));

					tmptime.set(baseDate.getTimeInMillis());
					tmptime.normalize(true);

					long chagnedTime = remakeStartTime(baseDate, eventRecurrence);
					modifyEvent.dTstart = chagnedTime;
				} else {
					tmptime.set(modifiedDate.getTimeInMillis());
					tmptime.normalize(true);
				}
			}
		}

		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "selected start=" + DateFormat.format("yyyy-MM-dd hh:mm", selectedDate));
		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "popup rule" + modifyEvent.rRule);
		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "modify start=" + DateFormat.format("yyyy-MM-dd hh:mm", modifyEvent.dTstart));
		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "mEventModel start=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTstart));
		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "mEventModel end=" + DateFormat.format("yyyy-MM-dd hh:mm", mEventModel.dTend));

		// copy event
		if (mRequestType == 0) {
			// A copy is saved as a new event: its id and owner attendee id are -1 and no original
			// event is passed. A move passes the original so the helper can change it.
			modifyEvent.id = -1L;
			modifyEvent.calendarModel.ownerAttendeeId = -1;
			mEventModelHelper.saveEvent(modifyEvent, null, selectedDate.getTimeInMillis(), true, mModification);
			// move event
		} else {
			mEventModelHelper.saveEvent(modifyEvent, mEventModel, selectedDate.getTimeInMillis(), false, mModification);
		}

		// The listener is optional. It is told the saved start, which can differ from the picked
		// one after the recurrence adjustment.
		if (mPopupViewListener != null) {
			mPopupViewListener.setEventTime(modifyEvent.dTstart, mRequestType);
		}
	}

	/**
	 * Returns base's millis unchanged when its weekday is in BYDAY. Otherwise it steps forward a
	 * day at a time, up to 7 days, to the first weekday the rule contains. Example: a Tuesday base
	 * with BYDAY MO,TH gives the Thursday two days later at the same time. Rule days are converted
	 * with day2CalendarDay to compare against Calendar.DAY_OF_WEEK.
	 */
	private long remakeStartTime(Calendar base, EventRecurrence eventRecurrences) {
		DebugUtils.d("popup", "startTime start=" + DateFormat.format("yyyy-MM-dd hh:mm", base.getTimeInMillis()));

		boolean isContinue = true;
		Calendar startTime = base;

		for (int i = 0; i < eventRecurrences.byday.length; ++i) {
			if (EventRecurrence.day2CalendarDay(eventRecurrences.byday[i]) == startTime.get(Calendar.DAY_OF_WEEK)) {
				isContinue = false;
			}
		}

		if (isContinue) {
			Calendar changeStartTime = TimeUtils.getTimeWithTimezone(getActivity(), startTime.getTimeInMillis());

			boolean isComplete = false;

			for (int i = 0; i < 7; ++i) {
				if (!isComplete) {
					changeStartTime.add(Calendar.DATE, 1);
					DebugUtils.d("popup", "changeStartTime start=" + DateFormat.format("yyyy-MM-dd hh:mm", changeStartTime.getTimeInMillis()));

					for (int j = 0; j < eventRecurrences.bydayCount; ++j) {
						if (changeStartTime.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(eventRecurrences.byday[j])) {
							isComplete = true;
							break;
						}
					}
				}
			}

			DebugUtils.d("popup", "changeStartTime start=" + DateFormat.format("yyyy-MM-dd hh:mm", changeStartTime.getTimeInMillis()));
			return changeStartTime.getTimeInMillis();

		} else {
			DebugUtils.d("popup", "startTime start=" + DateFormat.format("yyyy-MM-dd hh:mm", startTime.getTimeInMillis()));
			return startTime.getTimeInMillis();

		}
	}

	/**
	 * Rewrites only WEEKLY rules, so that BYDAY follows the new start's weekday. A single day is
	 * replaced by that weekday. With several days, a copy collapses to just the new weekday. A
	 * move drops the original weekday and any existing entry for the new one, then appends the new
	 * weekday last.
	 */
	private void remakeRecurRule(EventRecurrence eventRecurrences, long changingStartTime) {

		int recurDayLength;
		int newDayLength;	
		Time changingTime = new Time(TimeUtils.getTimeZone(getActivity()));
		changingTime.set(changingStartTime);

		Time original = new Time(TimeUtils.getTimeZone(getActivity()));
		original.set(mOriginalStartTime);
		original.normalize(true);

		if (eventRecurrences.freq == EventRecurrence.WEEKLY) {
			if (eventRecurrences.bydayCount == 1) {
				if (EventRecurrence.day2TimeDay(eventRecurrences.byday[0]) != changingTime.weekDay) { //call diff day or same day

					eventRecurrences.byday[0] = EventRecurrence.timeDay2Day(changingTime.weekDay);					
				}

			} else {
				recurDayLength = eventRecurrences.bydayCount;	

				if (mRequestType == 0) {
					eventRecurrences.byday = new int[1];
					eventRecurrences.bydayNum = new int[1]; 

					eventRecurrences.byday[0] = EventRecurrence.timeDay2Day(changingTime.weekDay);
					eventRecurrences.bydayNum[0] = 0;
					eventRecurrences.bydayCount = 1;

				} else {
					// Worked examples for BYDAY MO,WE,FR. Moving the instance from WE to TH keeps
					// length 3 and gives MO,FR,TH. Moving it from WE to FR drops the length to 2
					// and gives MO,FR. A time-only change on WE keeps MO,FR, then re-adds WE.
					newDayLength = recurDayLength;
					if (original.weekDay != changingTime.weekDay) { // call day same day or diff day of weeks
						for ( int i = 0; i < eventRecurrences.bydayCount; ++i) {
							if (EventRecurrence.day2TimeDay(eventRecurrences.byday[i]) == changingTime.weekDay) {
								newDayLength--;
							}
						}
					}

					int[] newDays = new int[newDayLength];
					int[] newDayNums = new int[newDayLength];

					int count = 0;

					for (int i = 0; i < eventRecurrences.byday.length; ++i) {
						if (EventRecurrence.day2TimeDay(eventRecurrences.byday[i]) != original.weekDay 
								&& EventRecurrence.day2TimeDay(eventRecurrences.byday[i]) != changingTime.weekDay) {

							newDays[count] = eventRecurrences.byday[i];
							newDayNums[count] = 0;
							count++;
						}

					}

					newDays[count] = EventRecurrence.timeDay2Day(changingTime.weekDay);
					newDayNums[count] = 0;

					eventRecurrences.byday = newDays;
					eventRecurrences.bydayNum = newDayNums;
					eventRecurrences.bydayCount =  newDays.length;
				}
			}
		}
	}
}
