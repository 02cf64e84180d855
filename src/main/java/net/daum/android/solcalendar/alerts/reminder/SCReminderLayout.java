package net.daum.android.solcalendar.alerts.reminder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.widget.WidgetSettings;

/**
 * 일정제목, 알림시간, 남은시간을 보여주는 Layout
 *
 */
public class SCReminderLayout extends FrameLayout {

	/**
	 * 빈채로 생성되는 Layout
	 * @param context		Context
	 */
	public SCReminderLayout(Context context) {
		// Long.MIN_VALUE means "no reminder time". bindViews hides the time rows for it and shows
		// the done checkbox.
		this(context, "", Long.MIN_VALUE, 0);
	}

	/**
	 * @param context		Context
	 * @param text			일정제목
	 * @param remindAt		알림시간(절대적시간 ms)
	 * @param type			알림형식(1이면 종일)
	 */
	public SCReminderLayout(Context context, String text, Long remindAt, Integer type) {
		this(context, text, remindAt, type, false);
	}

	/**
	 * 알림이 없는 일정에 사용한다.
	 * @param context		Context
	 * @param text			일정제목
	 * @param isDone		완료표시여부
	 */
	public SCReminderLayout(Context context, String text, Boolean isDone) {
		this(context, text, Long.MIN_VALUE, 0, isDone);
	}

	/**
	 * @param context		Context
	 * @param text			일정제목
	 * @param remindAt		알림시간(절대적시간 ms)
	 * @param type			알림형식(1이면 종일)
	 * @param isDone		완료표시여부
	 */
	public SCReminderLayout(Context context, String text, Long remindAt, Integer type, Boolean isDone) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.reminder_layout, null, false);
		addView(view);

		bindViews(text, remindAt, type, isDone);
	}

	/**
	 * 알림이 없는 일정에 사용한다.
	 * @param text			일정제목
	 * @param isDone		완료표시여부
	 */
	public void setReminder(String text, Boolean isDone){
		bindViews(text, Long.MIN_VALUE, 0, isDone);
	}

	/**
	 *
	 * @param text			일정제목
	 * @param remindAt		알림시간(절대적시간 ms)
	 * @param type			알림형식(1이면 종일)
	 */
	public void setReminder(String text, Long remindAt, Integer type){
		bindViews(text, remindAt, type, false);
	}

	/**
	 * Every view state (strike-through, color, checkbox, visibility) is reset before the new
	 * values are applied, because setReminder rebinds the same views.
	 */
	private void bindViews(String text, Long remindAt, Integer type, Boolean isDone){
		Context context = getContext();
		TextView titleTv = (TextView) findViewById(R.id.reminder_text1);
		TextView timeTv = (TextView) findViewById(R.id.reminder_text2);
		TextView remainTimeTv = (TextView) findViewById(R.id.reminder_text3);
		ImageButton doneIB = (ImageButton) findViewById(R.id.reminder_check);
		View geoIcon = findViewById(R.id.reminder_map);

		// 일정제목 화면에 표시
		titleTv.setText(TextUtils.isEmpty(text) ? getResources().getString(R.string.event_title_empty) : text);
		// 일정제목글자모양 설정
		titleTv.setPaintFlags(titleTv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		titleTv.setTextColor(Color.BLACK);

		// 시간 표시 설정
		String timeText = SCReminderLayout.formatReminderTime(getContext(), remindAt, type == 1);
		timeTv.setVisibility(View.VISIBLE);
		timeTv.setText(timeText);
		// 남은시간 계산
		long remainingTime = (remindAt - System.currentTimeMillis()) / (1000*60);	// 단위 분
		String timeRemainingText = TimeZoneUtils.formatRemainingTime(context, (int)remainingTime
				, WidgetSettings.getDisplayStyle(context)
				, WidgetSettings.getDisplayMode(context));

		remainTimeTv.setVisibility(View.VISIBLE);
		remainTimeTv.setText(timeRemainingText);
		geoIcon.setVisibility(View.VISIBLE);

		// 완료표시
		doneIB.setImageResource(R.drawable.alarm_btn_popup_checkbox_normal);
		doneIB.setVisibility(View.GONE);

		// Only this no-reminder branch shows the checkbox, and isDone has an effect only here.
		if (remindAt == null || remindAt == Long.MIN_VALUE) {
			timeTv.setVisibility(View.GONE);	// 알림시간, 남은시간 표시 안함
			remainTimeTv.setVisibility(View.GONE);
			geoIcon.setVisibility(View.GONE);	// geolocation 정보 표시 안함
			doneIB.setVisibility(View.VISIBLE);	// 완료표시 가능

			if (isDone) {
				doneIB.setImageResource(R.drawable.alarm_btn_popup_checkbox_selected);
				// 체크표시된 일정에대해서는 일정제목글자에 strike through flag를 추가한다.
				titleTv.setPaintFlags(titleTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				titleTv.setTextColor(0xFF999999);
			}
		}
	}

	/**
	 * Compares Julian days in the app's time zone to choose a "today" or "tomorrow" prefix.
	 */
	static String formatReminderTime(Context context, long alertTime, boolean allDay) {
		Time t = new Time(TimeZoneUtils.getTimeZone(context));

		t.setToNow();
		int dayNum = Time.getJulianDay(t.toMillis(false), t.gmtoff);
		t.set(alertTime);
		int day = Time.getJulianDay(t.toMillis(false), t.gmtoff);

		int flags;
		if(!allDay)	{
			flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME;
			if(DateFormat.is24HourFormat(context)) {
				flags |= DateUtils.FORMAT_24HOUR;
			}
		} else {
			flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_UTC;
		}

		// The date is added for past days and for days two or more ahead. For example, an alert
		// one day before today gets the date and no prefix.
		if (day < dayNum || day > dayNum+1) {
			flags |= DateUtils.FORMAT_SHOW_DATE;
		}

		StringBuilder alertBuilder = new StringBuilder();
		if(day == dayNum) {
			alertBuilder.append(context.getString(R.string.today));
			alertBuilder.append(", ");
		} else if(day == ++dayNum) {
			alertBuilder.append(context.getString(R.string.tomorrow));
			alertBuilder.append(", ");
		}
		String remindAtText = TimeZoneUtils.formatDateRange(context, alertTime, alertTime,flags);
		alertBuilder.append(remindAtText);

		return alertBuilder.toString();
	}
}
