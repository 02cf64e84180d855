/*
 * Drives the weekly recurrence picker, a grid of day buttons whose selection lives in
 * mSelectedStateDay, indexed by Time weekday numbers. populateBundle seeds that array from
 * "bundle_weekday" or from the start weekday, and sets the default end count and date. The inner
 * adapter draws the buttons in the user's week order, toggles flags on tap and tells the dialog
 * button listener whether any day remains selected. makeEventRecur turns the flags into BYDAY
 * entries of a WEEKLY rule, and getMidfix turns them into text.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.android.internal.calendarcommon2.EventRecurrence;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class RecurWeeklyPickerView extends RecurAbstractPickerView {

	/**
	 * The minimum gap, in milliseconds, between accepted day taps, as checked by canClickAction.
	 */
	public static long DEFULT_CLICK_TURM = 300;
	private GridView gridView;
	String[] dayString;

	private int mFirstDayOfMonth;
	/**
	 * Holds one flag per weekday, at indices 0 to 6 in Time.weekDay numbering, shared by
	 * populateBundle, the adapter and getMidfix.
	 */
	private boolean mSelectedStateDay[] = { false, false, false, false, false, false, false };
	private CustomGridViewAdapter adapter;

	private long mSharedButtonClickTime = System.currentTimeMillis();

	/**
	 * Debounces taps: a tap within DEFULT_CLICK_TURM of the previous call is refused. Every call,
	 * accepted or not, resets the reference time, so steady tapping faster than 300 ms keeps being
	 * refused.
	 */
	private boolean canClickAction() {
		boolean canAction = false;
		long currentTime = System.currentTimeMillis();
		if (currentTime - mSharedButtonClickTime < DEFULT_CLICK_TURM) {
			mSharedButtonClickTime = currentTime;
			canAction = false;
		} else {
			mSharedButtonClickTime = currentTime;
			canAction = true;
		}

		return canAction;

	}

	/**
	 * 주간 반복의 반복 내용을 만들기 위한 Bundle
	 * 
	 * @param intCount
	 * @param quitDate
	 * @param intQuitCount
	 * @param date
	 * @param weekday
	 * @return
	 */
	public static Bundle newInstance(int intCount, long quitDate, int intQuitCount, long date, int[] weekday) {
		Bundle options = new Bundle();
		options.putInt("bundle_count", intCount);
		options.putLong("bundle_quit_date", quitDate);
		options.putInt("bundle_quit_count", intQuitCount);
		options.putLong("bundle_startday", date);
		options.putIntArray("bundle_weekday", weekday);
		return options;
	}

	@Override
	public void makeEventRecur() {
		mEventRecur = getRecurRule();
		mEventRecur.byday = adapter.getSelectedDay();
		mEventRecur.bydayNum = adapter.getSelectedDayNum();
		mEventRecur.bydayCount = mEventRecur.byday.length;
		mEventRecur.freq = EventRecurrence.WEEKLY;
	}

	@Override
	public void populateBundle(Bundle options) {
		super.populateBundle(options);

		if (options != null) {
			int[] weekdayNum = options.getIntArray("bundle_weekday");
			if (weekdayNum != null) {
				// The saved entries are EventRecurrence day constants, converted back to Time
				// weekday indices; earlier flags are only added to here, never cleared.
				for (int i = 0; i < weekdayNum.length; i++) {
					int d = EventRecurrence.day2TimeDay(weekdayNum[i]);
					mSelectedStateDay[d] = true;
				}
			} else {
				// Without a saved weekday array, the start day's weekday is preselected.
				mSelectedStateDay[time.weekDay] = true;
			}
		} else {
			mSelectedStateDay[time.weekDay] = true;
		}
		setDefaultQuitCount(5);

		Time qTime = new Time(TimeUtils.getTimeZone(mContext));
		qTime.set(time.toMillis(false));

		qTime.second = qTime.minute = qTime.hour = 0;
		qTime.normalize(true);
		// The default end date is one month after the start day at midnight.
		qTime.month = qTime.month + 1;
		long date = qTime.toMillis(false);
		setDefaultQuitDate(date);
		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), DateFormat.format("yyyy-MM-dd", date));
	}

	public RecurWeeklyPickerView(Context context, View root, Bundle options,
			DialogButtonListener diaButtonListener) {
		super(context, root, options, diaButtonListener);
		populateBundle(options);

		dayString = context.getResources().getStringArray(R.array.short_name_of_week);

		adapter = new CustomGridViewAdapter(context, R.layout.edit_event_recurrency_weekly_day_item, mSelectedStateDay);

		gridView = (GridView) root.findViewById(R.id.day_grid);
		gridView.setAdapter(adapter);

		// getView and getItem read this offset when the grid builds its cells.
		mFirstDayOfMonth = PreferenceUtils.getFirstDayOfWeek(context);
	}

	@Override
	public String getPrefix() {
		String prefix = mContext.getResources().getString(R.string.recur_weekly_prefix);
		return null;
	}

	@Override
	public String getMidfix() {
		// Joins the short names of the selected days with commas in index order, not grid order;
		// for example, flags 1 and 3 give dayString[1] and dayString[3]. The trailing comma is
		// stripped, and no selection yields an empty string.
		String daySelectedString = "";
		for (int i = 0; i < mSelectedStateDay.length; i++) {
			if (mSelectedStateDay[i]) {
				String str = dayString[i];
				daySelectedString += str + ",";
			}
		}
		if (daySelectedString.endsWith(",")) {
			daySelectedString = daySelectedString.substring(0, daySelectedString.length() - 1);
		}

		return daySelectedString;
	}

	/**
	 * Supplies eight grid cells and handles their taps; the bounce animation scales whichever
	 * button was tapped last.
	 */
	class CustomGridViewAdapter extends BaseAdapter implements View.OnClickListener,
			ValueAnimator.AnimatorUpdateListener {
		Context context;
		int layoutResourceId;

		private int mRadius;
		private int mCheckBound;
		private final int mCircleLinePixcel = 2;
		private ValueAnimator mValueAnimator = null;
		private View mSelected = null;
		private int[] mSelectedDayNum;

		public CustomGridViewAdapter(Context context, int layoutResourceId, boolean[] selectedStatedDay) {
			super();
			this.layoutResourceId = layoutResourceId;
			this.context = context;

			// Only the animated fraction of this animator is used for scaling, and the overshoot
			// interpolator lets that fraction pass 1 briefly.
			mValueAnimator = ValueAnimator.ofInt(10, 4);
			mValueAnimator.setDuration(200);
			mValueAnimator.setInterpolator(new OvershootInterpolator());
			mValueAnimator.addUpdateListener(this);

			mRadius = context.getResources().getDimensionPixelSize(R.dimen.recurrency_weekly_day_size);
			Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.setting_ico_color_selected);
			// This is the inset that would centre the selected icon inside a circle mRadius wide;
			// the bitmap is decoded only for its height and then recycled.
			mCheckBound = (mRadius - bm.getHeight()) / 2;
			bm.recycle();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (convertView == null) {
				Button btn = (Button) LayoutInflater.from(mContext).inflate(R.layout.edit_event_recurrency_weekly_day_item,
						null);

				btn.setLayoutParams(new AbsListView.LayoutParams(mRadius, mRadius));
				btn.setOnClickListener(this);
				btn.setFocusable(false);
				btn.setSelected(false);

				row = btn;
			}

			// Position 7 is the eighth cell and is always invisible, while positions 0 to 6 map to
			// weekday indices.
			if (position == 7) {
				row.setVisibility(View.INVISIBLE);
			} else {
				Button btn = (Button) row;

				// Rotates by the first-day preference: with mFirstDayOfMonth 2, position 0 maps to
				// index 1, and position 6 maps to (2 + 6 - 1) % 7 = 0.
				int index = (mFirstDayOfMonth + position - 1) % 7;
				btn.setText(dayString[index]);
				if (mSelectedStateDay[index]) {
					btn.setSelected(mSelectedStateDay[index]);
					btn.setBackgroundResource(R.drawable.schedule_btn_repeat_picker_selected);
					btn.setTextColor(0xFFFFFFFF);
				} else {
					btn.setBackgroundResource(R.drawable.schedule_btn_repeat_picker_normal);
				}

				// The tag carries the weekday index that onClick reads back.
				btn.setTag(index);
			}

			return row;
		}

		/**
		 * Both layers of the returned drawable are the same oval, mRadius wide and tall.
		 */
		public LayerDrawable getCheckDrawable() {
			ShapeDrawable d = new ShapeDrawable(new OvalShape());
			d.setIntrinsicWidth(mRadius);
			d.setIntrinsicHeight(mRadius);
			d.getPaint().setColor(Color.BLUE);
			d.getPaint().setAntiAlias(true);
			Drawable checked = mContext.getResources().getDrawable(R.drawable.setting_ico_color_selected);
			LayerDrawable shape_selected = new LayerDrawable(new Drawable[] { d, d });
			return shape_selected;
		}

		public LayerDrawable getUnCheckDrawable() {
			ShapeDrawable d = new ShapeDrawable(new OvalShape());
			d.setIntrinsicWidth(mRadius);
			d.setIntrinsicHeight(mRadius);
			d.getPaint().setColor(Color.LTGRAY);

			LayerDrawable shape_selected = new LayerDrawable(new Drawable[] { d, d });
			return shape_selected;
		}

		/**
		 * Taps refused by the debounce change nothing. Accepted taps flip the weekday flag,
		 * restyle the button and start the scale animation on it.
		 */
		@Override
		public void onClick(View view) {
			if (!canClickAction())
				return;

			mSelected = view;
			int selectionIndex = Integer.parseInt(view.getTag().toString());

			if (mSelectedStateDay[selectionIndex] == true) {
				mSelectedStateDay[selectionIndex] = false;
				view.setSelected(false);
				view.setBackgroundResource(R.drawable.schedule_btn_repeat_picker_normal);
				((Button) view).setTextColor(0xff000000);
			} else {
				mSelectedStateDay[selectionIndex] = true;
				view.setSelected(true);
				view.setBackgroundResource(R.drawable.schedule_btn_repeat_picker_selected);
				ViewHelper.setScaleX(view, 1.0f);
				ViewHelper.setScaleY(view, 1.0f);
				((Button) view).setTextColor(0xFFFFFFFF);
			}

			// The second argument tells the dialog button listener whether at least one weekday is
			// still selected.
			boolean isSelectedButton = false;
			for (int i = 0; i < mSelectedStateDay.length; i++) {
				if (mSelectedStateDay[i]) {
					isSelectedButton = true;
					break;
				}
			}
			if (isSelectedButton) {
				mDiaButtonListener.setEnabled(true, true);
			} else {
				mDiaButtonListener.setEnabled(true, false);
			}
			mValueAnimator.start();

			hideKeyboard();
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float frac = animation.getAnimatedFraction();
			// The overshoot can push the fraction above 1, so the scale is held at 1 rather than
			// growing past full size.
			if (frac > 1) {
				ViewHelper.setScaleX(mSelected, 1.0f);
				ViewHelper.setScaleY(mSelected, 1.0f);
			} else {
				ViewHelper.setScaleX(mSelected, frac);
				ViewHelper.setScaleY(mSelected, frac);
			}
		}

		/**
		 * Works in two passes: it counts the selections to size the arrays, then fills in BYDAY
		 * constants in index order with a zero ordinal for each, kept for getSelectedDayNum.
		 */
		public int[] getSelectedDay() {
			int count = 0;
			for (int i = 0; i < mSelectedStateDay.length; i++) {
				if (mSelectedStateDay[i]) {
					count++;
				}
			}

			int[] byday = new int[count];
			mSelectedDayNum = new int[count];
			int index = 0;
			for (int i = 0; i < mSelectedStateDay.length; i++) {
				if (mSelectedStateDay[i]) {
					byday[index] = EventRecurrence.timeDay2Day(i);
					mSelectedDayNum[index] = 0;
					index++;
				}
			}
			return byday;
		}

		/**
		 * Returns the array built by the latest getSelectedDay call, so makeEventRecur must call
		 * that method first; before any call this is null.
		 */
		public int[] getSelectedDayNum() {
			return mSelectedDayNum;
		}

		@Override
		public int getCount() {
			return 8;
		}

		@Override
		public Object getItem(int position) {
			return dayString[(mFirstDayOfMonth + position - 1) % 7];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		class DayHolder {
			Button btTitle;
		}
	}
}
