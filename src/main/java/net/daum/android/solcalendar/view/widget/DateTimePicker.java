/*
 * Runs as a dialog fragment that lets the user pick a date and a time on two tabs, or only a date.
 * Initial values come from the fragment arguments, or else today's date at 12 AM. pickerMode must
 * be set before the view is created, because it chooses the layout and the first tab. Cancel and
 * Done save the visible tab index into pickerMode and call the DateTimePickerListener, which reads
 * the chosen values from the public timePickerView and datePickerView fields.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.DatePickerView;
import net.daum.android.solcalendar.view.TimePickerView;

public class DateTimePicker extends DialogFragment {
	public static final String TAG = "DateTimePicker";
	public static final int PICKER_MODE_DATE = 0;
	public static final int PICKER_MODE_TIME = 1;
	public static final int PICKER_MODE_ONLY_DATE = 2;
	public static final String DEFAULT_HOUR = "default_hour";
	public static final String DEFAULT_MINUTE = "default_minute";
	public static final String DEFAULT_AM_PM = "default_am_pm";
	public static final String DEFAULT_DATE = "default_date";
	public static final String DEFAULT_MONTH = "default_month";
	public static final String DEFAULT_YEAR = "default_year";
	public static final String DEFAULT_LUNAR = "default_lunar";
	/**
	 * Also serves as a tab index: 0 is the date tab and 1 the time tab. The button handlers
	 * overwrite it, except in PICKER_MODE_ONLY_DATE, where it stays 2.
	 */
	public int pickerMode = PICKER_MODE_DATE;

	/**
	 * Rebuilt on each onCreateView, so the listener should read these only while the current view
	 * exists.
	 */
	public TimePickerView timePickerView;
	public DatePickerView datePickerView;

	private Context mContext;
	private LinearLayout mTabContainer;

	private Button mCancel;

	private Button mDone;

	public interface DateTimePickerListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	DateTimePickerListener mListener;

	/**
	 * Passing null throws IllegalArgumentException. With no listener set, the buttons only update
	 * pickerMode.
	 */
	public void setOnDataPickerListener(DateTimePickerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called in onCreate so that the style is in place before onCreateDialog builds the
		// dialog.
		super.onCreate(savedInstanceState);
		// 기본 다이얼로그 프레임 스타일을 CustomDialog 스타일로 변경함
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AlertDialogCustom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();

		// The defaults are 12:00 with isAm true and today's date; month follows Calendar.MONTH,
		// which counts from 0 for January.
		int hour = 12;
		int min = 0;
		boolean isAm = true;
		int year;
		int month;
		int date;
		boolean isLunar = false;

		Calendar defaultDate = GregorianCalendar.getInstance();
		year = defaultDate.get(Calendar.YEAR);
		month = defaultDate.get(Calendar.MONTH);
		date = defaultDate.get(Calendar.DATE);

		// A non-null bundle replaces all seven defaults; any missing key reads as 0 or false, so a
		// bundle holding only a year gives month 0 and date 0.
		if (args != null) {
			hour = args.getInt(DEFAULT_HOUR);
			min = args.getInt(DEFAULT_MINUTE);
			isAm = args.getBoolean(DEFAULT_AM_PM);
			year = args.getInt(DEFAULT_YEAR);
			month = args.getInt(DEFAULT_MONTH);
			date = args.getInt(DEFAULT_DATE);
			isLunar = args.getBoolean(DEFAULT_LUNAR);
		}
		mContext = getActivity();

		mTabContainer = (LinearLayout) inflater.inflate(
				R.layout.picker_tab_layout, container, false);

		timePickerView = new TimePickerView(mContext, inflater, hour, min,
				isAm);
		// The date layout is inflated without a parent and placed later through attachToRoot.
		datePickerView = new DatePickerView(mContext, inflater.inflate(
				R.layout.date_picker_layout, null), year, month, date, isLunar);

		final ColorDrawable whiteDrawable = new ColorDrawable(Color.WHITE);

		final TabHost tabHost = (TabHost) mTabContainer
				.findViewById(android.R.id.tabhost);
		if (pickerMode != PICKER_MODE_ONLY_DATE) {
			tabHost.setup();
			tabHost.getTabWidget().setStripEnabled(false);
			tabHost.getTabWidget().setLeftStripDrawable(whiteDrawable);
			tabHost.getTabWidget().setRightStripDrawable(whiteDrawable);
			FrameLayout tabContent = (FrameLayout) mTabContainer
					.findViewById(android.R.id.tabcontent);

			// Each picker must be attached before its tab is added, because setContent with an id
			// looks that view up inside the tab content frame.
			datePickerView.attachToRoot(tabContent);

			TabHost.TabSpec dateTab = tabHost.newTabSpec("DateTab");
			View dateTabIndicator = (View) LayoutInflater.from(mContext)
					.inflate(R.layout.custom_tab_layout,
							tabHost.getTabWidget(), false);
			TextView title = (TextView) dateTabIndicator
					.findViewById(R.id.title);
			title.setText(R.string.picker_tab_date);
			dateTab.setIndicator(dateTabIndicator);
			dateTab.setContent(R.id.date_picker);
			// The date tab is added first and the time tab second, so tab indexes 0 and 1 match
			// PICKER_MODE_DATE and PICKER_MODE_TIME.
			tabHost.addTab(dateTab);

			timePickerView.attachToRoot(tabContent);

			TabHost.TabSpec timeTab = tabHost.newTabSpec("DateTab");
			View timeTabIndicator = (View) LayoutInflater.from(mContext)
					.inflate(R.layout.custom_tab_layout,
							tabHost.getTabWidget(), false);
			TextView title2 = (TextView) timeTabIndicator
					.findViewById(R.id.title);
			title2.setText(R.string.picker_tab_time);
			timeTab.setIndicator(timeTabIndicator);
			timeTab.setContent(R.id.time_picker);
			tabHost.addTab(timeTab);

			// The time tab is selected first; a task posted with a 1 ms delay then switches to the
			// tab whose index equals pickerMode.
			tabHost.setCurrentTab(PICKER_MODE_TIME);
			tabHost.postDelayed(new Runnable() {
				public void run() {
					tabHost.setCurrentTab(pickerMode);
				}
			}, 1);
		} else {
			// The date-only layout puts the date picker in the separate content frame and hides
			// the whole TabHost.
			FrameLayout layout = (FrameLayout) mTabContainer
					.findViewById(R.id.content);
			datePickerView.attachToRoot(layout);
			layout.setVisibility(View.VISIBLE);
			tabHost.setVisibility(View.GONE);
		}

		mCancel = (Button) mTabContainer.findViewById(R.id.cancel);
		mDone = (Button) mTabContainer.findViewById(R.id.done);

		/* 취소버튼 클릭 이벤트 */
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Neither button dismisses the fragment; closing it is left to the listener.
				if (pickerMode != PICKER_MODE_ONLY_DATE) {
					pickerMode = tabHost.getCurrentTab();
				}
				if (mListener != null) {
					mListener.onDialogNegativeClick(DateTimePicker.this);
				}
			}
		});

		/* 확인버튼 클릭 이벤트 */
		mDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pickerMode != PICKER_MODE_ONLY_DATE) {
					pickerMode = tabHost.getCurrentTab();
				}
				if (mListener != null) {
					mListener.onDialogPositiveClick(DateTimePicker.this);
				}
			}
		});
		return mTabContainer;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is created by the superclass, using the style set in onCreate. A touch
		// outside cancels it without reaching DateTimePickerListener, which only the two buttons
		// call.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
