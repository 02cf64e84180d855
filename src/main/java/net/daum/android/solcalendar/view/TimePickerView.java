/*
 * Builds a time picker that inflates either a 24-hour or a 12-hour layout, depending on the
 * device's clock setting. It fills rows of tappable hour and minute buttons and keeps the public
 * hour, minute and isAm fields in step with an hour label and an editable minute field. Button
 * taps go through mPickerButtonListener and typed minutes go through a TextWatcher into setMinute.
 * The AM/PM buttons go through onClick, and most paths end in updateTime or updateIcon to redraw.
 * After construction, the caller adds the inflated view to a parent with attachToRoot.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;

/**
 * Acts as the click listener for the AM and PM buttons only; hour and minute buttons use
 * mPickerButtonListener instead.
 */
public class TimePickerView implements OnClickListener {
	public boolean isAm = true;
	/**
	 * Kept in 12-hour style paired with isAm even in 24-hour mode, so a 24-hour display has to
	 * combine the two through TimeUtils.to24HourFormat.
	 */
	public int hour;
	public int minute;
	public boolean is24HoursMode = false;
	private Context mContext;
	/**
	 * Both tags are set on every grid button so one shared listener can tell hours from minutes;
	 * they are compared ignoring case.
	 */
	private static final String MINUTE_LAYOUT_TAG = "minute_layout_tag";
	private static final String HOUR_LAYOUT_TAG = "hour_layout_tag";
	/**
	 * The label lists line up by index with mHourItems and mMinuteItems, because buttons are
	 * created and stored in label order; the lookup methods depend on that.
	 */
	private ArrayList<String> mHours;
	private ArrayList<String> mMinutes;
	private View mView;
	private Button mAm;
	private Button mPm;
	private ArrayList<PickerCompoundButton> mHourItems = new ArrayList<PickerCompoundButton>();
	private ArrayList<PickerCompoundButton> mMinuteItems = new ArrayList<PickerCompoundButton>();
	private ImageView mTimepickerIcon;
	private TextView mTimeHour;
	private EditText mTimeMinute;
	/**
	 * Holds the one highlighted button per grid; the old one is deselected before a new one is
	 * stored, so at most one stays lit.
	 */
	private PickerCompoundButton mSelectedMinuteItem;
	private PickerCompoundButton mSelectedHourItem;
	private TextWatcher mTextWatcher;
	private PickerCompoundButton.OnClickListener mPickerButtonListener = new PickerCompoundButton.OnClickListener() {

		@Override
		public void onClick(PickerCompoundButton view) {
			// Button labels must parse as integers, since the value comes straight from the
			// visible text.
			final int value = Integer.valueOf(view.getText());

			String tag = view.getTag();
			if (tag.equalsIgnoreCase(HOUR_LAYOUT_TAG)) {
				if (mSelectedHourItem != null) {
					mSelectedHourItem.setSelected(false);
				}
				mSelectedHourItem = view;
				mSelectedHourItem.setSelected(true);

				// The 24-hour value is split into hour plus isAm. For example, 15 gives hour 3 PM,
				// 12 gives hour 12 PM and 0 gives hour 0 AM.
				if (is24HoursMode) {
					if (value < 12) {
						hour = value;
						isAm = true;
					} else {
						hour = (value > 12) ? value - 12 : value;
						isAm = false;
					}
				} else {
					// In 12-hour mode the label is already the hour, and isAm stays whatever the
					// AM/PM buttons last set.
					hour = value;
				}
				
				DebugUtils.d("24HOURS", String.format("AM : %b, HOUR : %d", isAm, hour));
				
				// The listener callbacks are empty; the call still plays the pop animation and a
				// short vibration.
				view.startAnimation(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
				
			} else if (tag.equalsIgnoreCase(MINUTE_LAYOUT_TAG)) {
				if (mSelectedMinuteItem != null) {
					mSelectedMinuteItem.setSelected(false);
				}
				mSelectedMinuteItem = view;
				mSelectedMinuteItem.setSelected(true);
				minute = value;

				view.startAnimation(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
			}

			// Redraws the label and minute field for either grid, which also runs the minute
			// TextWatcher.
			updateTime();
		}
	};

	public TimePickerView(Context context, LayoutInflater inflater, int hour, int minute, boolean isAm) {
		// The 12-hour layout is the only one with the day/night icon and the AM/PM buttons, so
		// those views are looked up only in that mode.
		is24HoursMode = DateFormat.is24HourFormat(context);
		this.hour = hour;
		this.minute = minute;
		this.isAm = isAm;

		mView = inflater.inflate(is24HoursMode?R.layout.time_picker_24:R.layout.time_picker, null);
		mContext = context;
		if (!is24HoursMode) {
			mTimepickerIcon = (ImageView) mView.findViewById(R.id.timepicker_icon);
		}
		mTimeHour = (TextView) mView.findViewById(R.id.time_hour);
		mTimeMinute = (EditText) mView.findViewById(R.id.time_minute);
		mTimeMinute.setSelectAllOnFocus(true);
		// Keeps the minute field from grabbing focus and raising the keyboard until the user taps
		// it.
		mTimeMinute.setFocusable(false);
		
		mTimeMinute.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done hides the keyboard and drops focus; other IME actions are left unhandled.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mTimeMinute.getWindowToken(), 0);
					keyboardHidden();
					
					handled = true;
				}
				return handled;
			}
		});

		mTimeMinute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Focus is turned on only at tap time. Clearing and then requesting it again makes
				// the select-all-on-focus setting apply on every tap.
				mTimeMinute.setFocusableInTouchMode(true);
				mTimeMinute.setFocusable(true);
				mTimeMinute.clearFocus();
				mTimeMinute.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mTimeMinute, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		mTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The watcher unhooks itself because the setText below would otherwise call
				// onTextChanged again without end; it re-registers at the end.
				mTimeMinute.removeTextChangedListener(mTextWatcher);
				
				DebugUtils.d("TimePicker", "onTextChanged character sequence = " + s);
				String min = mTimeMinute.getText().toString();
				if (TextUtils.isEmpty(min)) {
					min = "00";
				} else {
					// Keeps the last two characters of a three-character entry. For example, "12"
					// with a 5 typed at the end becomes "125", then "25".
					if (min.length() > 2) {
						min = min.substring(1);
					}
					// Values of 60 or more fall back to "00", and a single digit is padded, so "7"
					// becomes "07".
					if (Integer.valueOf(min) < 0 || Integer.valueOf(min) >= 60) {
						min = "00";
					} else if(min.length()==1) {
						min = "0" + min;
					}
				}
				mTimeMinute.setText(min);
				// Puts the caret at the end so the next digit is appended, which the trim-to-two
				// rule above depends on.
				mTimeMinute.setSelection(mTimeMinute.length());
				// Uses setMinute rather than updateTime so the grid and icon update without
				// rewriting the field being edited.
				setMinute(Integer.valueOf(min));
				
				mTimeMinute.addTextChangedListener(mTextWatcher);
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		
		mTimeMinute.addTextChangedListener(mTextWatcher);

		// In 24-hour mode the hours come from a two-page vertical pager. In 12-hour mode they come
		// from two fixed rows plus the AM/PM buttons, with the hour preselected inside
		// populateAmPmHours.
		if (is24HoursMode) {
			populate24Hours();
		} else {
			mAm = (Button) mView.findViewById(R.id.am);
			mAm.setOnClickListener(this);
			mPm = (Button) mView.findViewById(R.id.pm);
			mPm.setOnClickListener(this);
			if (isAm) {
				mAm.setSelected(true);
				mPm.setSelected(false);
			} else {
				mAm.setSelected(false);
				mPm.setSelected(true);
			}
			populateAmPmHours();
		}
		populateMinutes();

		// Minute labels are matched as zero-padded strings; if the starting minute has no button,
		// none is highlighted.
		mSelectedMinuteItem = getSelectedMinuteItemByValue(minute);
		if (mSelectedMinuteItem != null) {
			mSelectedMinuteItem.setSelected(true);
		}
		
		updateTime();
	}
	
	/**
	 * Does nothing when the value is unchanged, so the watcher's echo from updateTime is harmless.
	 * If no button carries the new value, the old highlight is cleared and none replaces it.
	 */
	private void setMinute(int min) {
		if (minute != min) {
			minute = min;
			
			if (mSelectedMinuteItem != null) {
				mSelectedMinuteItem.setSelected(false);
			}
			
			PickerCompoundButton foundButton = getSelectedMinuteItemByValue(min);
			if (foundButton != null) {
				mSelectedMinuteItem = foundButton;
				mSelectedMinuteItem.setSelected(true);
			}
			
			updateIcon();
		}
	}

	/**
	 * Clears focus and moves the caret back to the start of the minute field.
	 */
	public void keyboardHidden() {
		DebugUtils.d("TimePicker", "keyboardHidden");
		if (mTimeMinute != null) {
			mTimeMinute.clearFocus();
			mTimeMinute.setSelection(0);
		}
	}

	@Override
	public void onClick(View view) {
		toggleAmOrPmState(view);
	}

	/**
	 * Any view other than the PM button counts as AM; in 24-hour mode the call is ignored.
	 */
	private void toggleAmOrPmState(View view) {
		if (!is24HoursMode) {
			
			if (mPm == view) {
				mPm.setSelected(true);
				mAm.setSelected(false);
				isAm = false;
			} else {
				mPm.setSelected(false);
				mAm.setSelected(true);
				isAm = true;
			}
			
			updateTime();
		}
	}

	public void attachToRoot(ViewGroup root) {
		root.addView(mView);
	}

	/**
	 * The 24 labels are "0" to "23" without padding, so the hour lookup uses plain String.valueOf.
	 */
	private void populate24Hours() {
		VerticalViewPager viewPager = (VerticalViewPager) mView.findViewById(R.id.hour_container_24);
		mHours = new ArrayList<String>(24);
		for (int i=0; i < 24; i++) {
			mHours.add(String.valueOf(i));
		}
		
		HoursPagerAdapter adapter = new HoursPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(adapter);
	}
	
	/**
	 * Two pages, hours 0–11 and 12–23. The adapter also listens for page changes to enable only
	 * the visible page's buttons.
	 */
	private class HoursPagerAdapter extends VerticalPagerAdapter implements VerticalViewPager.OnPageChangeListener {
		
		private boolean mInitialized = false;
		
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public float getPageHeight(int position) {
			return 0.8068181818181818f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = container.getContext();
			
			LinearLayout outLayout = new LinearLayout(context);
			outLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			outLayout.setOrientation(LinearLayout.VERTICAL);
			container.addView(outLayout);
			
			// Page 0 builds labels 0 to 11 and page 1 builds 12 to 23.
			int hourStart = (position == 0)?0:12;
			int hourEnd = (position == 0)?12:24;
			
			LinearLayout innerLayout = null;
			for (int i=0; i < (hourEnd - hourStart); i++) {
				// Starts a new horizontal row every six buttons, so each page gets two rows of
				// six.
				if (i%6 == 0) {
					innerLayout = new LinearLayout(context);
					innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					innerLayout.setOrientation(LinearLayout.HORIZONTAL);
					outLayout.addView(innerLayout);
				}
				
				innerLayout.addView(createEquallySpacedElement(String.valueOf(i + hourStart), HOUR_LAYOUT_TAG));
			}

			return outLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			
			// Runs once, after the pager's first layout pass has created the buttons. For example,
			// a combined hour of 15 gives page 15/12 = 1 and highlights button "15".
			if (!mInitialized) {
				int to24HourFormat = TimeUtils.to24HourFormat(hour, isAm);
				VerticalViewPager vPager = (VerticalViewPager)mView.findViewById(R.id.hour_container_24);
				vPager.setCurrentItem(to24HourFormat/12);
				
				mSelectedHourItem = getSelectedHourItemByValue(to24HourFormat);
				if (mSelectedHourItem != null) {
					mSelectedHourItem.setSelected(true);
				}
				
				mInitialized = true;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// A button is enabled only when its index divided by 12 equals the page. For example,
			// index 14 is active only on page 1.
			ArrayList<PickerCompoundButton> hourItems = mHourItems;
			final int count = hourItems.size();
			for (int i = 0; i < count; i++) {
				PickerCompoundButton hourItem = hourItems.get(i);
				hourItem.setEnabled(i/12==position?true:false);
			}
		}

	}

	private void populateAmPmHours() {
		Resources res = mContext.getResources();
		// The first six labels go in the top row and the rest in the second; the hour is then
		// matched against those labels to preselect one.
		mHours = CommonUtils.loadStringArray(res, R.array.picker_time_hours);
		LinearLayout layout = (LinearLayout) mView.findViewById(R.id.hour_container_1);
		LinearLayout layout2 = (LinearLayout) mView.findViewById(R.id.hour_container_2);
		for (int i = 0; i < mHours.size(); i++) {
			View button = createEquallySpacedElement(String.valueOf(mHours.get(i)), HOUR_LAYOUT_TAG);
			if (i < 6) {
				layout.addView(button);
			} else {
				layout2.addView(button);
			}
		}

		mSelectedHourItem = getSelectedHourItemByValue(hour);
		if (mSelectedHourItem != null) {
			mSelectedHourItem.setSelected(true);
		}
	}

	private void populateMinutes() {
		Resources res = mContext.getResources();
		// Uses the same six-per-first-row split as the 12-hour hours, but with minute labels.
		mMinutes = CommonUtils.loadStringArray(res, R.array.picker_time_minutes);
		LinearLayout layout = (LinearLayout) mView.findViewById(R.id.minute_container_1);
		LinearLayout layout2 = (LinearLayout) mView.findViewById(R.id.minute_container_2);
		for (int i = 0; i < mMinutes.size(); i++) {
			View button = createEquallySpacedElement(String.valueOf(mMinutes.get(i)), MINUTE_LAYOUT_TAG);

			if (i < 6) {
				layout.addView(button);
			} else {
				layout2.addView(button);
			}
		}
	}

	private View createEquallySpacedElement(String text, String tag) {
		RelativeLayout layoutContainer = new RelativeLayout(mContext);

		// A width of zero with weight 1 makes every button in a row share the width equally, at a
		// fixed height of 35dp.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, CommonUtils.convertDipToPixels(mContext, 35.0f));
		layoutParams.weight = 1;
		layoutContainer.setLayoutParams(layoutParams);

		PickerCompoundButton button = new PickerCompoundButton(mContext, layoutContainer);
		button.setSelected(false);
		button.setText(text);
		button.setOnClickListener(mPickerButtonListener);
		button.setTag(tag);
		// Registers the button in the list for its tag so index lookups and page enabling can find
		// it.
		if (tag.equalsIgnoreCase(HOUR_LAYOUT_TAG)) {
			mHourItems.add(button);
		} else if (tag.equalsIgnoreCase(MINUTE_LAYOUT_TAG)) {
			mMinuteItems.add(button);
		}

		return layoutContainer;
	}

	/**
	 * A plain wrapper rather than a View: it inflates the oval button layout into the given
	 * container and passes container clicks to its own listener, which must be set before the
	 * first tap.
	 */
	public static class PickerCompoundButton {
		private View mContainer;
		private TextView mPickerBg;
		private Context mContext;
		private OnClickListener mListener;
		private String mTag;
		
		public interface OnClickListener {
			public void onClick(PickerCompoundButton view);
		}

		private PickerCompoundButton(Context context, ViewGroup root) {
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot true, inflate returns the root, so mContainer is the passed
			// container and it is what receives clicks.
			mContainer = inflater.inflate(R.layout.picker_oval_button, root, true);
			if (mContainer == null) {
				throw new IllegalArgumentException();
			}

			mPickerBg = (TextView) mContainer.findViewById(R.id.button_bg);
			mContainer.setClickable(true);
			mContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mListener.onClick(PickerCompoundButton.this);
				}
			});
		}
		
		public void startAnimation(Animation.AnimationListener listener) {
			// Scales the background from 60% to full size around its centre over 200 ms with an
			// overshoot, and vibrates for 10 ms at the same time.
			ScaleAnimation animation = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.overshoot_interpolator));
			animation.setDuration(200);
			if (listener != null) {
				animation.setAnimationListener(listener);
			}
			
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(10);
			
			mPickerBg.startAnimation(animation);
		}
		
		public void setSelected(boolean selected) {
			mPickerBg.setSelected(selected);
		}

		public void setEnabled(boolean enabled) {
			// Both the container and the background are toggled, so a disabled button neither
			// takes clicks nor shows as active.
			mContainer.setEnabled(enabled);
			mPickerBg.setEnabled(enabled);
		}

		public void setOnClickListener(OnClickListener listener) {
			this.mListener = listener;
		}

		public void setText(String text) {
			mPickerBg.setText(text);
		}

		public String getText() {
			return mPickerBg.getText().toString();
		}

		public void setTextColor(int color) {
			mPickerBg.setTextColor(color);
		}

		public void setTextColor(ColorStateList colors) {
			mPickerBg.setTextColor(colors);
		}

		public void setTag(String tag) {
			mTag = tag;
		}

		public String getTag() {
			return mTag;
		}

		public TextView getPickerBg() {
			return mPickerBg;
		}
	}
	
	/**
	 * Matches the unpadded number against the hour labels, for example 15 against "15"; it returns
	 * null when no label matches.
	 */
	private PickerCompoundButton getSelectedHourItemByValue(int to24HourFormat) {
		String hourId = String.valueOf(to24HourFormat);
		int index = mHours.indexOf(hourId);
		if (index == -1) {
			return null;
		}
		return mHourItems.get(index);
	}
	
	private PickerCompoundButton getSelectedMinuteItemByValue(int value) {
		String minuteId = String.valueOf(value);
		// Pads to two digits, so 5 is looked up as "05" to match the minute labels.
		if (value < 10) {
			minuteId = "0" + minuteId;
		}
		int index = mMinutes.indexOf(minuteId);
		if (index == -1) {
			return null;
		}
		return mMinuteItems.get(index);
	}

	private void updateTime() {
		String hourInString;
		if (is24HoursMode) {
			// In 24-hour mode the label shows the combined hour, such as 15; otherwise it shows
			// the stored 12-hour value.
			hourInString = String.valueOf(TimeUtils.to24HourFormat(hour, isAm));
		} else {
			hourInString = String.valueOf(hour);
		}
		
		mTimeHour.setText(hourInString);

		String minInString = String.valueOf(minute);
		if (minute < 10) {
			minInString = "0" + minInString;
		}
		// Makes the field unfocusable again after any update, so the keyboard closes out of edit
		// mode until the next tap.
		mTimeMinute.setFocusable(false);
		mTimeMinute.setText(minInString);

		updateIcon();
	}
	
	private void updateIcon() {
		if (!is24HoursMode) {
			// The icon appears only for hour 12 in 12-hour mode, showing night with AM and day
			// with PM.
			if (hour == 12) {
				mTimepickerIcon.setVisibility(View.VISIBLE);
				if (isAm) {
					mTimepickerIcon.setImageResource(R.drawable.comm_img_timepicker_night);
				} else {
					mTimepickerIcon.setImageResource(R.drawable.comm_img_timepicker_day);
				}
			} else {
				mTimepickerIcon.setVisibility(View.GONE);
			}
		}
	}
}
