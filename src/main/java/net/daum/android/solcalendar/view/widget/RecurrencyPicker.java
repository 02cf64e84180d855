/*
 * Dialog fragment that edits an event's repeat rule in four tabs: daily, weekly, monthly and
 * yearly. onCreateView reads an RRULE string and a start time from the arguments. parse loads the
 * rule into mEventRecurrence, picks the starting tab and builds the settings bundle for the
 * matching view; the other views get empty defaults. Done asks the current tab's view to build an
 * EventRecurrence and hands the listener a readable summary plus that recurrence. Cancel hands the
 * listener two nulls. The arguments must be set before the view is created, and the listener
 * should be set before the dialog is shown.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.calendarcommon2.EventRecurrence;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.view.RecurAbstractPickerView;
import net.daum.android.solcalendar.view.RecurDailyPickerView;
import net.daum.android.solcalendar.view.RecurMonthlyPickerView;
import net.daum.android.solcalendar.view.RecurWeeklyPickerView;
import net.daum.android.solcalendar.view.RecurYearlyPickerView;

public class RecurrencyPicker extends DialogFragment {
	public final static String TAG = RecurrencyPicker.class.getSimpleName();
	public final static String PICKER_RRULE = "picker_rule";
	public final static String PICKER_DTSTART = "picker_start";
	public final static String PICKER_MODE_SECTION = "picker_mode";
	/**
	 * Tab indexes follow the addTab order below, so setCurrentTab and getCurrentTab map directly
	 * onto these values.
	 */
	private final int PICKER_MODE_DAILY = 0, PICKER_MODE_WEEKLY = 1,
			PICKER_MODE_MONTHLY = 2, PICKER_MODE_YEARLY = 3;
	private Context mContext;
	private RecurAbstractPickerView mDailyPickerView, mWeeklyPickerView,
			mMonthlyPickerView, mYearlyPickerView;
	private Button mCancel, mDone;
	private DialogClickListener mClickListener;
	private long startMillis;
	private LinearLayout mTabContainer;
	/**
	 * Weekly stays selected when the rule is empty or its frequency is none of the four handled
	 * ones.
	 */
	private int pickerMode = PICKER_MODE_WEEKLY;
	private String mRrule = "";
	/**
	 * parse fills this, and it is replaced by the picker's result when Done builds a rule.
	 */
	private EventRecurrence mEventRecurrence = new EventRecurrence();
	/**
	 * The picker views use this to enable or disable Done (first argument true) or Cancel (false).
	 * The null checks drop calls made while the views are being built, before the buttons are
	 * looked up.
	 */
	private RecurAbstractPickerView.DialogButtonListener diaButtonListener = new RecurAbstractPickerView.DialogButtonListener() {

		@Override
		public void setEnabled(boolean posittiveBtn, boolean flag) {
			if (posittiveBtn && mDone != null) { // 확인버튼
				mDone.setEnabled(flag);
			} else if (!posittiveBtn && mCancel != null) {
				mCancel.setEnabled(flag);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_TITLE;
		setStyle(style, R.style.AlertDialogCustom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// getArguments is dereferenced directly, so the fragment must be given arguments.
		Bundle bundle = this.getArguments(); // 부모 액티비티로 부터 전달된 번들
		mRrule = bundle.getString(PICKER_RRULE);
		// startMillis must be read before parse, because parse passes it into every bundle it
		// builds.
		startMillis = bundle.getLong(PICKER_DTSTART);
		// parse also sets pickerMode and mEventRecurrence, which the freq checks below rely on.
		bundle = parse(mRrule); // 이벤트의 반복 규칙 설정을 파싱
		mContext = this.getActivity();

		mTabContainer = (LinearLayout) inflater.inflate(
				R.layout.picker_tab_layout, container, false);

		// The defaults are zero interval, until and count, with the start time, for each tab that
		// doesn't match the existing rule.
		Bundle defaultBundle = null;
		defaultBundle = RecurDailyPickerView.newInstance(0, 0, 0, startMillis);
		// Only the view whose frequency matches the parsed rule gets the parsed settings, so
		// switching tabs shows fresh defaults.
		if (mEventRecurrence.freq == EventRecurrence.DAILY) {
			mDailyPickerView = new RecurDailyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_daily, null),
					bundle, diaButtonListener);
		} else {
			mDailyPickerView = new RecurDailyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_daily, null),
					defaultBundle, diaButtonListener);
		}
		if (mEventRecurrence.freq == EventRecurrence.WEEKLY) {
			mWeeklyPickerView = new RecurWeeklyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_weekly, null),
					bundle, diaButtonListener);
		} else {
			mWeeklyPickerView = new RecurWeeklyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_weekly, null),
					defaultBundle, diaButtonListener);
		}
		if (mEventRecurrence.freq == EventRecurrence.MONTHLY) {
			mMonthlyPickerView = new RecurMonthlyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_monthly, null),
					bundle, diaButtonListener);
		} else {
			mMonthlyPickerView = new RecurMonthlyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_monthly, null),
					defaultBundle, diaButtonListener);
		}
		if (mEventRecurrence.freq == EventRecurrence.YEARLY) {
			mYearlyPickerView = new RecurYearlyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_yearly, null),
					bundle, diaButtonListener);
		} else {
			mYearlyPickerView = new RecurYearlyPickerView(mContext, inflater
					.inflate(R.layout.edit_event_recurrency_yearly, null),
					defaultBundle, diaButtonListener);
		}

		final ColorDrawable white = new ColorDrawable(Color.WHITE);
		final TabHost tabHost = (TabHost) mTabContainer
				.findViewById(android.R.id.tabhost);

		// setup() is required before addTab when a TabHost is found in an inflated layout.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setLeftStripDrawable(white);
		tabHost.getTabWidget().setRightStripDrawable(white);

		FrameLayout frame = (FrameLayout) mTabContainer
				.findViewById(android.R.id.tabcontent);
		TabHost.TabSpec spec;
		View v;
		TextView dailyText, weeklyText, monthlyText, yearlyText;
		// Each view is attached to the tab content frame before its tab is added, so setContent
		// can find its id (R.id.daily_picker here) inside that frame.
		mDailyPickerView.attachToRoot(frame);
		spec = tabHost.newTabSpec("dailyTab");
		v = LayoutInflater.from(mContext).inflate(R.layout.custom_tab_layout,
				tabHost.getTabWidget(), false);
		dailyText = (TextView) v.findViewById(R.id.title);
		dailyText.setText(R.string.recur_daily_script);
		spec.setIndicator(v);
		spec.setContent(R.id.daily_picker);
		tabHost.addTab(spec);

		mWeeklyPickerView.attachToRoot(frame);
		spec = tabHost.newTabSpec("weeklyTab");
		v = LayoutInflater.from(mContext).inflate(R.layout.custom_tab_layout,
				tabHost.getTabWidget(), false);
		weeklyText = (TextView) v.findViewById(R.id.title);
		weeklyText.setText(R.string.recur_weekly_script);
		spec.setIndicator(v);
		spec.setContent(R.id.weekly_picker);
		tabHost.addTab(spec);

		mMonthlyPickerView.attachToRoot(frame);
		spec = tabHost.newTabSpec("monthlyTab");
		v = LayoutInflater.from(mContext).inflate(R.layout.custom_tab_layout,
				tabHost.getTabWidget(), false);
		monthlyText = (TextView) v.findViewById(R.id.title);
		monthlyText.setText(R.string.recur_monthly_script);
		spec.setIndicator(v);
		spec.setContent(R.id.monthly_picker);
		tabHost.addTab(spec);

		mYearlyPickerView.attachToRoot(frame);
		spec = tabHost.newTabSpec("yearlyTab");
		v = LayoutInflater.from(mContext).inflate(R.layout.custom_tab_layout,
				tabHost.getTabWidget(), false);
		yearlyText = (TextView) v.findViewById(R.id.title);
		yearlyText.setText(R.string.recur_yearly_script);
		spec.setIndicator(v);
		spec.setContent(R.id.yearly_picker);
		tabHost.addTab(spec);

		// This opens on the tab chosen by parse.
		tabHost.setCurrentTab(pickerMode);

		mCancel = (Button) mTabContainer.findViewById(R.id.cancel);
		mDone = (Button) mTabContainer.findViewById(R.id.done);

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tab is recorded and setRule(null, null) is sent, which the listener can read
				// as a cancel.
				pickerMode = tabHost.getCurrentTab();
				if (mClickListener != null) {
					mClickListener.setRule(null, null);
				}
				dismiss();
			}
		});

		mDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickerMode = tabHost.getCurrentTab();
				RecurAbstractPickerView pickView = null;
				switch (pickerMode) {
				case PICKER_MODE_DAILY:
					pickView = mDailyPickerView;
					break;
				case PICKER_MODE_WEEKLY:
					pickView = mWeeklyPickerView;
					// Weekly builds its rule early. If no weekday is chosen (bydayCount 0), the
					// click returns and the dialog stays open without calling the listener.
					if (pickView.isEnabledDone()) {
						pickView.makeEventRecur();
						mEventRecurrence = pickView.getEventRecur();
						if (mEventRecurrence.bydayCount == 0) {
							return;
						}
					}
					break;
				case PICKER_MODE_MONTHLY:
					pickView = mMonthlyPickerView;
					break;
				case PICKER_MODE_YEARLY:
					pickView = mYearlyPickerView;
					break;

				}
				// If the view reports Done as not allowed, the click does nothing and the dialog
				// stays open. The view's rule is built again here, even for weekly.
				if (pickView.isEnabledDone()) {
					if (mClickListener != null && pickView != null) {
						pickView.makeEventRecur();
						mEventRecurrence = pickView.getEventRecur();
						// getRecurText turns the recurrence and start time into the summary text
						// passed to the listener.
						mClickListener.setRule(RecurAbstractPickerView
								.getRecurText(mContext, mEventRecurrence,
										startMillis), mEventRecurrence);
					}
					dismiss();
				}
			}
		});

		return mTabContainer;
	}

	/**
	 * An empty rule yields daily defaults and leaves pickerMode as it is. Otherwise the rule is
	 * parsed into mEventRecurrence and UNTIL is turned into milliseconds, or 0 when absent. The
	 * bundle is built by the view class for the rule's frequency. Any other frequency returns an
	 * empty bundle and leaves the tab unchanged.
	 */
	private Bundle parse(String recurrence) {
		Bundle bundle = new Bundle();
		if (TextUtils.isEmpty(recurrence)) {
			bundle = RecurDailyPickerView.newInstance(0, 0, 0, startMillis);
		} else {
			mEventRecurrence.parse(recurrence);
			int count = mEventRecurrence.count;
			long until = 0;
			if (!TextUtils.isEmpty(mEventRecurrence.until)) {
				String date = mEventRecurrence.until;
				Time end = new Time();
				end.parse(date);
				// normalize(true) returns epoch milliseconds and ignores the DST flag while
				// normalizing.
				until = end.normalize(true);
			}
			DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(),
					"until = " + mEventRecurrence.until);
			DebugUtils.d(
					RecurAbstractPickerView.class.getSimpleName(),
					"until format = "
							+ DateFormat.format("yyyy-MM-dd", until));
			int interval = mEventRecurrence.interval;
			switch (mEventRecurrence.freq) {
			case EventRecurrence.DAILY:
				pickerMode = PICKER_MODE_DAILY;
				bundle = RecurDailyPickerView.newInstance(interval, until,
						count, startMillis);
				break;
			case EventRecurrence.WEEKLY:
				pickerMode = PICKER_MODE_WEEKLY;
				bundle = RecurWeeklyPickerView.newInstance(interval, until,
						count, startMillis, mEventRecurrence.byday);
				break;
			case EventRecurrence.MONTHLY:
				pickerMode = PICKER_MODE_MONTHLY;
				// The flag is true when the rule carries BYMONTHDAY and false otherwise.
				boolean bonthday = mEventRecurrence.bymonthday == null ? false
						: true;
				bundle = RecurMonthlyPickerView.newInstance(interval, until,
						count, startMillis, bonthday);
				break;
			case EventRecurrence.YEARLY:
				pickerMode = PICKER_MODE_YEARLY;
				bundle = RecurYearlyPickerView.newInstance(interval, until,
						count, startMillis);
				break;
			}
		}
		return bundle;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The window title is removed here, in addition to STYLE_NO_TITLE set in onCreate.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void setOnDialogClickListener(DialogClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * On Done, setRule receives the summary text and the built recurrence. On Cancel, both
	 * arguments are null.
	 */
	public static interface DialogClickListener {
		void setRule(String recurrenceText, EventRecurrence eventRecurrence);
	}
}
