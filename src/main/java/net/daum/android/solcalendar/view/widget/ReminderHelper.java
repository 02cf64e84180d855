/*
 * Manages the reminder rows of an event editor inside a caller-supplied LinearLayout, together
 * with the minute-value and label lists that the rows and their popups read. populateReminders or
 * addSingleReminder loads those lists from array resources chosen by the all-day flag and the
 * 24-hour setting, then builds rows through EventModelHelper. Tapping a row's minutes button opens
 * a popup whose last entry opens ReminderPicker for a custom time. The standard lists and the
 * custom lists are shared state: after a custom pick or a dismiss, the standard fields point at
 * the same list objects as the custom ones, so minutes added later show up in every later popup.
 * Each change ends in updateReminderContainer, which notifies the optional UpdateReminderListener.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.model.ReminderModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class ReminderHelper {
	private String TAG = ReminderHelper.class.getSimpleName();

	/**
	 * Called at the end of every updateReminderContainer, so after each add, remove, pick or
	 * dismiss; may be null.
	 */
	private UpdateReminderListener mUpdateListener;

	private FragmentActivity mActivity;
	private LinearLayout mRemindersContainer;
	/**
	 * Index-aligned with mReminderMinuteValues and shown in the minutes popup; the entry at size()
	 * - 1 opens the custom picker instead of being applied directly.
	 */
	private ArrayList<String> mReminderMinuteLabels;
	private ArrayList<Integer> mReminderMinuteValues;

	/**
	 * Working copies that collect minutes added through the custom picker or found in a loaded
	 * event; addSingleReminder keeps them when non-null, while populateReminders and an emptied
	 * container reload them.
	 */
	private ArrayList<String> mReminderMinuteLabelsCustom;
	private ArrayList<Integer> mReminderMinuteValuesCustom;
	/**
	 * Event start in epoch milliseconds; setAllday, setStartTime and setTimeZone should be called
	 * before a custom picker can open, because showCustomReminderView reads all three.
	 */
	private long mStartTime;

	private String mTimezone;

	private boolean mAllDay;

	/**
	 * Values returned by afterStringIndex and agoStringIndex: DEFAULT when the placement could not
	 * be found, PREFIX when the qualifier comes before the count, POSTFIX when it comes after.
	 */
	public static final int DEFAULT = 0;
	public static final int PREFIX = 1;
	public static final int POSTFIX = 2;

	/**
	 * Finds where the localized "after" wording sits relative to the hour unit by comparing the
	 * one-hour plural with the one-hour after_Nhours plural; the result is passed to
	 * TimeUtils.getReminderString.
	 */
	public static int afterStringIndex(Context context) {
		int afterStringPos = DEFAULT;

		Resources.getSystem();
		String hour = String.format(context.getResources()
				.getQuantityString(R.plurals.Nhours, 1), 1);
		// Drops the first character, which is the count when the plural starts with it, leaving
		// the unit; for a string such as "1 hour" this gives "hour".
		String systemHour = hour.substring(1).trim();
		String afterHour = String.format(context.getResources()
				.getQuantityString(R.plurals.after_Nhours, 1), 1);
		DebugUtils.d("reminder", "hour=" + systemHour);
		DebugUtils.d("reminder", "afterHour=" + afterHour);

		if (!TextUtils.isEmpty(afterHour)) {
			if (afterHour.contains(systemHour)) {
				DebugUtils.d("reminder", "1");
				// For a string such as "in 1 hour" the unit ends the phrase, so the qualifier is a
				// prefix; for "1 hour after", dropping the digit leaves "hour after", which starts
				// with the unit, so it is a postfix.
				if (afterHour.trim().endsWith(systemHour)) {
					DebugUtils.d("reminder", "2");
					afterStringPos = PREFIX;
				} else if (afterHour.trim().substring(1).trim()
						.startsWith(systemHour)) {
					DebugUtils.d("reminder", "3");
					afterStringPos = POSTFIX;
				} else {
					DebugUtils.d("reminder", "4");
				}
			} else {
				DebugUtils.d("reminder", "5");
			}
		}

		return afterStringPos;
	}

	/**
	 * Same test as afterStringIndex, applied to the before_Nhours plural, giving where the
	 * "before" wording sits.
	 */
	public static int agoStringIndex(Context context) {
		int agoStringPos = DEFAULT;

		Resources.getSystem();
		String hour = String.format(context.getResources()
				.getQuantityString(R.plurals.Nhours, 1), 1);
		String systemHour = hour.substring(1).trim();
		String beforeHour = String.format(context.getResources()
				.getQuantityString(R.plurals.before_Nhours, 1), 1);

		if (!TextUtils.isEmpty(beforeHour)) {
			if (beforeHour.contains(systemHour)) {

				if (beforeHour.trim().endsWith(systemHour)) {
					agoStringPos = PREFIX;
				} else if (beforeHour.trim().substring(1).trim()
						.startsWith(systemHour)) {
					agoStringPos = POSTFIX;
				}
			}
		}

		return agoStringPos;
	}

	/**
	 * Keeps the activity for resources, fragment manager and dialogs, and the container that holds
	 * one child LinearLayout per reminder row.
	 */
	public ReminderHelper(FragmentActivity activity,
			LinearLayout linearLayout) {
		mActivity = activity;
		mRemindersContainer = linearLayout;
	}

	public void setAllday(boolean isallday) {
		mAllDay = isallday;
	}

	
	public void setStartTime(long startTime){
		mStartTime = startTime;
	}
	
	public void setTimeZone(String timezone) {
		mTimezone = timezone;
	}

	public void setUpdateReminderListener(UpdateReminderListener listener) {
		mUpdateListener = listener;
	}

	public interface UpdateReminderListener {
		public void updateReminder();
	}

	/**
	 * For all-day events, the start is moved to midnight in mTimezone so the picker measures the
	 * offset from the start of that day; timed events pass mStartTime unchanged.
	 */
	private void showCustomReminderView(
			DateTimePicker.DateTimePickerListener dateTimePickerListener) {
		String tag = "ReminderPicker";

		FragmentManager fm = mActivity.getSupportFragmentManager();
		ReminderPicker fragment = new ReminderPicker();

		long startTime = mStartTime;
		if(mAllDay){
			Calendar c = TimeUtils.getTimeWithTimezone(mTimezone, mStartTime);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			startTime = c.getTimeInMillis(); 
		}
		fragment.setArguments(fragment.newInstance(startTime, mTimezone));
		fragment.setOnDataPickerListener(dateTimePickerListener);
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE,
				R.style.NumberPickerTheme_Light);
		// The result comes back asynchronously through the listener passed in, not as a return
		// value.
		fragment.show(fm, tag);
	}

	/**
	 * Reloading happens only once the last row is gone, so minutes added through the custom picker
	 * are dropped and both list pairs fall back to the resource arrays.
	 */
	private void updateReminderContainer() {
		if (mRemindersContainer.getChildCount() == 0) {

			Resources context = mActivity.getResources();
			boolean isAllDay = mAllDay;
			int reminder_minutes_values_resid = isAllDay ? R.array.reminder_minutes_values_allday
					: R.array.reminder_minutes_values_not_allday;
			mReminderMinuteValuesCustom = CommonUtils
					.loadStringToIntegerArray(context,
							reminder_minutes_values_resid);
			int reminder_minutes_labels_resid = android.text.format.DateFormat
					.is24HourFormat(CalendarApplication.getInstance()) ? R.array.reminder_minutes_labels_allday_24hour
					: R.array.reminder_minutes_labels_allday;
			reminder_minutes_labels_resid = mAllDay ? reminder_minutes_labels_resid
					: R.array.reminder_minutes_labels_not_allday;
			mReminderMinuteLabelsCustom = CommonUtils.loadStringArray(context,
					reminder_minutes_labels_resid);
			mReminderMinuteValues = CommonUtils.loadStringToIntegerArray(
					context, reminder_minutes_values_resid);
			mReminderMinuteLabels = CommonUtils.loadStringArray(context,
					reminder_minutes_labels_resid);
		}
		if (mUpdateListener != null) {
			mUpdateListener.updateReminder();
		}
	}

	/**
	 * The clicked button's parent is the whole reminder row, so removing it deletes that reminder.
	 */
	private View.OnClickListener mReminderItemRemoveButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View parent = (View) v.getParent();
			mRemindersContainer.removeView(parent);
			updateReminderContainer();
		}
	};

	/**
	 * Each minutes button carries its ReminderModel as the tag; a null tag means the row has no
	 * reminder chosen yet.
	 */
	private View.OnClickListener mReminderMinutesButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			final ReminderModel clickReminderModel = (ReminderModel) view
					.getTag();
			// Collects the popup positions of minutes already used by visible rows so that the
			// popup disables them and the same reminder time cannot be picked twice; minutes not
			// found in mReminderMinuteValues are skipped.
			int N = mRemindersContainer.getChildCount();
			ArrayList<Integer> disabledReminderPositionItems = new ArrayList<Integer>();
			for (int i = 0; i < N; i++) {
				LinearLayout child = (LinearLayout) mRemindersContainer
						.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE) {
					Button reminderMinutesbutton = (Button) child
							.findViewById(R.id.reminder_minutes);
					if (reminderMinutesbutton != null
							&& reminderMinutesbutton.getTag() != null) {
						ReminderModel reminderModel = (ReminderModel) reminderMinutesbutton
								.getTag();
						int minute = reminderModel.minutes;
						int position = mReminderMinuteValues.indexOf(minute);
						if (position >= 0) {
							disabledReminderPositionItems.add(position);
						}
					}
				}
			}

			CustomPopupDialogBuilder dialog = new CustomPopupDialogBuilder(
					mActivity);
			dialog.setTitle(R.string.event_reminders)
					.setDisabledItemPositionListWithDefaultAdapter(
							mReminderMinuteLabels,
							disabledReminderPositionItems)
					.setCustomPopupDialogOnClickListener(
							new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
								@Override
								public void onClick(Dialog dialog, int which,
										int position) {
									final Button reminderButton = (Button) view;
									// 3 is the builder's positive button type
									if (which == 3) {
										// The last label is the custom entry; with 6 labels,
										// position 5 opens the picker and positions 0 to 4 are
										// applied directly.
										if (position == mReminderMinuteLabels
												.size() - 1) {
											showCustomReminderView(new DateTimePicker.DateTimePickerListener() {
												@Override
												public void onDialogPositiveClick(
														DialogFragment dialog) {
													ReminderPicker picker = (ReminderPicker) dialog;
													ReminderModel reminderModel = new ReminderModel(
															picker.reminderMin,
															Reminders.METHOD_ALERT);
													// A row without a model gets a new row built from
													// the custom lists after the custom minutes have
													// been added to them; an existing row only has its
													// text and tag replaced.
													if (clickReminderModel == null) {
														EventModelHelper
																.addReminderMinutesToList(
																		mActivity,
																		mReminderMinuteValuesCustom,
																		mReminderMinuteLabelsCustom,
																		reminderModel.minutes);
														EventModelHelper
																.addReminder(
																		mActivity,
																		mRemindersContainer,
																		mReminderItemRemoveButtonListener,
																		mReminderMinutesButtonListener,
																		mReminderMinuteValuesCustom,
																		mReminderMinuteLabelsCustom,
																		reminderModel,
																		5,
																		R.layout.reminder_item_small_layout,
																		false);
													} else {
														String reminderTime = TimeUtils
																.getReminderString(
																		mActivity,
																		reminderModel.minutes,
																		agoStringIndex(mActivity),
																		afterStringIndex(mActivity));
														reminderButton
																.setText(reminderTime);
														reminderButton
																.setTag(reminderModel);
													}

													// From here the standard and custom fields refer to
													// the same lists, so later additions to one show in
													// both.
													mReminderMinuteValues = mReminderMinuteValuesCustom;
													mReminderMinuteLabels = mReminderMinuteLabelsCustom;
													updateReminderContainer();
												}

												@Override
												public void onDialogNegativeClick(
														DialogFragment dialog) {
													updateReminderContainer();
												}

											});
										} else {
											reminderButton
													.setText(mReminderMinuteLabels
															.get(position));
											ReminderModel reminderModel = new ReminderModel(
													mReminderMinuteValues
															.get(position),
													Reminders.METHOD_ALERT);
											reminderButton
													.setTag(reminderModel);
										}
									} else {
										// A choice other than the positive one leaves a row that
										// never got a time with empty text, and that row is
										// removed.
										if (TextUtils.isEmpty(reminderButton
												.getText().toString())) {
											View parent = (View) view
													.getParent();
											mRemindersContainer
													.removeView(parent);
										}
									}

									updateReminderContainer();
								}
							})
					.setCustomPopupDialogOnDismissListener(
							new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {
								@Override
								public void onDismiss(int which, int position) {
									Button reminderButton = (Button) view;
									// Dismissing without a choice likewise removes a row whose
									// button text is still empty.
									if (TextUtils.isEmpty(reminderButton
											.getText().toString())) {
										View parent = (View) view.getParent();
										mRemindersContainer.removeView(parent);
									}

									mReminderMinuteValues = mReminderMinuteValuesCustom;
									mReminderMinuteLabels = mReminderMinuteLabelsCustom;
									updateReminderContainer();
								}
							});

			Dialog d = dialog.create();
			d.show();
		}
	};

	/**
	 * Adds one row, using the model given or, when it is null, a new alert reminder with the
	 * preference default for all-day or timed events; at most 5 rows are allowed, and handleOnly
	 * is passed through to EventModelHelper.addReminder.
	 */
	public void addSingleReminder(boolean handleOnly, ReminderModel model) {
		int maxReminders = 5;

		// Add a reminder to the list (and the UI)
		int defaultReminderMinutes;
		if (mAllDay) {
			defaultReminderMinutes = PreferenceUtils
					.getDefaultReminderMinuteAllday(mActivity);
		} else {
			defaultReminderMinutes = PreferenceUtils
					.getDefaultReminderMinuteNotAllday(mActivity);
		}

		Resources context = mActivity.getResources();
		int reminder_minutes_values_resid = mAllDay ? R.array.reminder_minutes_values_allday
				: R.array.reminder_minutes_values_not_allday;
		// The standard lists are reloaded on every call, which also ends any sharing with the
		// custom lists set up by a popup.
		mReminderMinuteValues = CommonUtils.loadStringToIntegerArray(context,
				reminder_minutes_values_resid);
		int reminder_minutes_labels_resid = android.text.format.DateFormat
				.is24HourFormat(CalendarApplication.getInstance()) ? R.array.reminder_minutes_labels_allday_24hour
				: R.array.reminder_minutes_labels_allday;
		reminder_minutes_labels_resid = mAllDay ? reminder_minutes_labels_resid
				: R.array.reminder_minutes_labels_not_allday;
		mReminderMinuteLabels = CommonUtils.loadStringArray(context,
				reminder_minutes_labels_resid);

		if (mReminderMinuteValuesCustom == null) {
			mReminderMinuteValuesCustom = CommonUtils
					.loadStringToIntegerArray(context,
							reminder_minutes_values_resid);
		}
		if (mReminderMinuteLabelsCustom == null) {
			mReminderMinuteLabelsCustom = CommonUtils.loadStringArray(context,
					reminder_minutes_labels_resid);
		}

		ReminderModel reminderModel = model == null ? new ReminderModel(
				defaultReminderMinutes, Reminders.METHOD_ALERT) : model;
		EventModelHelper.addReminder(mActivity, mRemindersContainer,
				mReminderItemRemoveButtonListener,
				mReminderMinutesButtonListener, mReminderMinuteValues,
				mReminderMinuteLabels, reminderModel, maxReminders,
				R.layout.reminder_item_small_layout, handleOnly);
	}

	/**
	 * Rebuilds all rows for eventModel, using its own allDay flag rather than the one set through
	 * setAllday, and reloads all four lists before clearing the container.
	 */
	public void populateReminders(boolean isNewEvent, EventModel eventModel) {
		Resources context = mActivity.getResources();
		boolean isAllDay = eventModel.allDay;
		int reminder_minutes_values_resid = isAllDay ? R.array.reminder_minutes_values_allday
				: R.array.reminder_minutes_values_not_allday;
		mReminderMinuteValues = CommonUtils.loadStringToIntegerArray(context,
				reminder_minutes_values_resid);
		int reminder_minutes_labels_resid = android.text.format.DateFormat
				.is24HourFormat(CalendarApplication.getInstance()) ? R.array.reminder_minutes_labels_allday_24hour
				: R.array.reminder_minutes_labels_allday;
		reminder_minutes_labels_resid = isAllDay ? reminder_minutes_labels_resid
				: R.array.reminder_minutes_labels_not_allday;
		mReminderMinuteLabels = CommonUtils.loadStringArray(context,
				reminder_minutes_labels_resid);
		mReminderMinuteValuesCustom = CommonUtils.loadStringToIntegerArray(
				context, reminder_minutes_values_resid);
		mReminderMinuteLabelsCustom = CommonUtils.loadStringArray(context,
				reminder_minutes_labels_resid);

		mRemindersContainer.removeAllViews();

		boolean hasAlarm = eventModel.hasAlarm;
		if (hasAlarm) {
			ArrayList<ReminderModel> reminderList = eventModel.reminders;
			// Every reminder's minutes go into the custom lists before any row is built, so each
			// row is created from lists that have already received all of the event's values.
			for (ReminderModel reminderModel : reminderList) {
				int position = mReminderMinuteValuesCustom
						.indexOf(reminderModel.minutes);
				String text = "";

				DebugUtils.d(TAG, "position=" + position + "reminderModel=" + text);

				EventModelHelper.addReminderMinutesToList(mActivity,
						mReminderMinuteValuesCustom,
						mReminderMinuteLabelsCustom, reminderModel.minutes);
			}

			for (ReminderModel reminderModel : reminderList) {
				DebugUtils.d(TAG, reminderModel.toString());
				int position = mReminderMinuteValues
						.indexOf(reminderModel.minutes);
				EventModelHelper
						.addReminder(mActivity, mRemindersContainer,
								mReminderItemRemoveButtonListener,
								mReminderMinutesButtonListener,
								mReminderMinuteValuesCustom,
								mReminderMinuteLabelsCustom, reminderModel,
								5,
								R.layout.reminder_item_small_layout, false);
			}

			// Later popups use the extended custom lists, which the standard fields now share.
			mReminderMinuteValues = mReminderMinuteValuesCustom;
			mReminderMinuteLabels = mReminderMinuteLabelsCustom;
		} else {
			boolean autoNotificationWakeUp = PreferenceUtils
					.getDefaultNotificationAutoWakeUp(mActivity);
			// An event with no alarm gets a default reminder only when it is new and the
			// automatic-notification preference is on; existing events stay without reminders.
			if (isNewEvent && autoNotificationWakeUp) {
				addSingleReminder(false, null);
			}
		}
	}
}
