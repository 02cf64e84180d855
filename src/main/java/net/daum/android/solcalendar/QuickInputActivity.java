/*
 * A small activity for quickly creating a calendar event from a start time, an end time and an
 * all-day flag passed in the launch intent. onCreate reads those extras, builds the hidden form
 * and starts a calendar-list query through EventModelHelper. onFinishQueryCalendarList then picks
 * the target calendar and reveals the form, or shows a popup that closes the activity when no
 * calendar comes back. The user types a title, may pick a sticker and may toggle all-day. The
 * positive button or the keyboard's Done key saves through EventModelHelper and finishes with a
 * result. The detail button hands the same values to the full edit screen. The mIsClicked and
 * mClickedTime fields are shared by every click path, so at most one save or hand-off runs.
 */
package net.daum.android.solcalendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.sticker.RecentStickerSelectorView;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.android.solcalendar.view.widget.KeyboardDetectorFrameLayout;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

import org.apache.commons.lang.StringUtils;

/**
 * Receives calendar query callbacks from EventModelHelper and handles clicks for the detail,
 * negative and positive buttons.
 */
public class QuickInputActivity extends TiaraBaseActivity implements View.OnClickListener ,EventModelHelper.EventModelListener{
    private ViewGroup mContentView;
    private final String TAG = "quick" ;

    private EditText mEditText;
    private TextView mTitleTextView;
    private LinearLayout mLayoutAllday;
    private CheckBox allDayCheck;
    private TextView mAlldayTextView;
    private Button mBtDetail,mBtNegative,mBtPositive;
    private KeyboardDetectorFrameLayout mKeyboardDetectorLinearLayout;
    private RecentStickerSelectorView mRecentStickerSelectorView;
    private ImageButton stickerBtn;
    private String []quickValue;
    private CalendarModel mCalendarModel;
    private EventModelHelper mEventModelHelper;
    private boolean mIsNewEvent = true;
    /**
     * Wall-clock millis of the last handled click; the click handlers ignore taps that come within
     * 300 ms of it.
     */
    long mClickedTime;
    private StickerHelper mStickerHelper;
    private boolean allDay = false;
    /**
     * Epoch millis taken from the launch intent; onClick may rewrite startTime to UTC midnight
     * just before leaving for the edit screen.
     */
    private long startTime, endTime;
    private boolean mIsKeyboardShow = false;
    private View mContainer;
    private String mSticker;
    private static final int REQUEST_CODE_STICKER_PICKER = 1;
    private static final int REQUEST_CODE_EDIT_ACTIVITY = 2;
	private View categoryView;
	private TextView categoryTextView;

    /**
     * The extras set here are read back by setIntentValue under the same keys. The flags make the
     * launch reuse an instance already on top of the task instead of stacking a new one.
     */
    public static Intent newLaunchIntent(Context context, boolean allDay, long startTime, long endTime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.putExtra(Events.ALL_DAY, allDay);
        intent.putExtra("beginTime", startTime);
        intent.putExtra("endTime", endTime);
        
        intent.setClass(context, QuickInputActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public void onFinishQueryCalendarList(ArrayList<CalendarModel> calendarsArray) {
        // A non-empty list makes the form visible; a null or empty list takes the popup path
        // below.
        if(calendarsArray != null && calendarsArray.size() > 0) {
        	mContainer.setVisibility(View.VISIBLE);
            long mDefaultCalendarId = PreferenceUtils.getDefaultCalendarId(getApplicationContext());

            // The loop has no break, so if several calendars share the default id, the last one
            // wins.
            for(CalendarModel calendarModel : calendarsArray) {
                if(calendarModel.id == mDefaultCalendarId) {
                    mCalendarModel = calendarModel;
                }
            }
            // The fallback to the first calendar covers a default id that is unset or no longer in
            // the list.
            if(mCalendarModel == null) {
                mCalendarModel = calendarsArray.get(0);
            }

			// The circle takes the chosen calendar's converted color, and the label uses the same
			// color for its text.
			final GradientDrawable bgcircle = (GradientDrawable)getResources().getDrawable(R.drawable.circle_shape);
			bgcircle.setColor(CommonUtils.convertCalendarColor(mCalendarModel.calendarColor));
			
			categoryView.setBackgroundDrawable(bgcircle);
			categoryTextView.setText(mCalendarModel.calendarDisplayName);
			categoryTextView.setTextColor(CommonUtils.convertCalendarColor(mCalendarModel.calendarColor));
        }else{
        	// The form stays hidden, and the only way out is the popup.
        	mContainer.setVisibility(View.INVISIBLE);
			CustomPopupDialogBuilder customPopupDialogBuilder = new CustomPopupDialogBuilder(
					this);
			customPopupDialogBuilder
					.setMessage(R.string.alert_all_calendars_hidden)
					.setNegativeButtonText(R.string.close)
					.setPositiveButtonText(R.string.ok)
					.setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
						@Override
						public void onClick(Dialog dialog, int whichButtonType,
								int itemPosition) {
							// positive button opens the calendar settings screen
							if (whichButtonType == 1) {
								Intent intent = CalendarActivity
										.newLaunchIntent(
												QuickInputActivity.this,
												8);
								startActivity(intent);
							}
						}
					});
			Dialog dialog = customPopupDialogBuilder.create();
			// Any dismissal, whether from either button or back, closes the quick input. The
			// positive button therefore opens settings and also leaves this screen.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
        }
    }

    @Override
    public void onFinishQueryMode(EventModel eventModel) {
        
    }

    @Override
    public void onClick(View view) {
        long clickTime = System.currentTimeMillis();
        // This is a debounce: a click at 1200 after one handled at 1000 is dropped because 200 <
        // 300. Because mIsClicked is also set on the first handled click, every later click is
        // dropped too.
        if(mIsClicked || clickTime - mClickedTime < 300) {
            return;
        }
        // The flag is set before the action so that a second tap during save or finish cannot run
        // the action again.
        mIsClicked = true;
        switch (view.getId()) {
            case R.id.negative:
                finish();
                break;
            case R.id.positive:
                saveEvent();
                break;
            case R.id.detail:
                if(allDay){
                 	DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", startTime));
                	DebugUtils.d("popup", DateFormat.format("yyyy-MM-dd hh:mm", endTime));
                	
            		// The Time holds the local calendar fields of startTime. Switching its zone to
            		// UTC without recomputing keeps those same year, month and day, which are then
            		// read as UTC. For example, 14:30 local in UTC+9 becomes 00:00 UTC of that
            		// same local date.
            		Time utcStartTime = new Time(TimeUtils.getTimeZone(getApplicationContext()));
            		utcStartTime.set(startTime);
            		utcStartTime.timezone = Time.TIMEZONE_UTC;
            		
            		utcStartTime.hour = 0;
            		utcStartTime.minute = 0;
            		utcStartTime.second = 0;
            		startTime = utcStartTime.normalize(true);
            		// The edit screen receives a zero-length all-day range here, while saveEvent
            		// stores a full day.
            		endTime = startTime;
            		
                }
                // The sticker is folded into the title text passed to the edit screen, and this
                // activity closes right after.
                Intent intent = EditCalendarEventActivity.newLaunchIntent(getApplicationContext(), startTime, endTime, mStickerHelper.generateTitleWithSticker(mEditText.getText().toString(), mSticker), allDay);
                startActivity(intent);
                finish();
                break;
        }
        mClickedTime = clickTime;
    }
    /**
     * Builds a new EventModel from the form and saves it into mCalendarModel, which
     * onFinishQueryCalendarList must have set first.
     */
    private void saveEvent(){
        EventModel mEditedEventModel = new EventModel();

        mEditedEventModel.calendarModel = mCalendarModel;
        mEditedEventModel.title = mEditText.getText().toString();
        // The sticker is stored in the description as an otherwise empty sticker-tagged string,
        // while the title keeps the raw typed text.
        mEditedEventModel.description = mStickerHelper.generateTitleWithSticker("", mSticker);
        mEditedEventModel.allDay = allDay;
        mEditedEventModel.eventTimeZone = TimeUtils.getTimeZone(this);
        mEditedEventModel.dTstart = startTime;
        mEditedEventModel.dTend = endTime;
        DebugUtils.d(TAG, "mTimezone="+mEditedEventModel.eventTimeZone);

        DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", startTime));
        DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", endTime));

        // All-day events are stored as UTC midnight of the local start date through the next UTC
        // midnight, exactly DateUtils.DAY_IN_MILLIS later. The startTime field itself is left
        // unchanged.
        if(allDay) {
       		Time utcStartTime = new Time(TimeUtils.getTimeZone(getApplicationContext()));
    		utcStartTime.set(startTime);
    		utcStartTime.timezone = Time.TIMEZONE_UTC;
    		
    		utcStartTime.hour = 0;
    		utcStartTime.minute = 0;
    		utcStartTime.second = 0;
    		mEditedEventModel.dTstart = utcStartTime.normalize(true);
    		mEditedEventModel.dTend = utcStartTime.normalize(true) + DateUtils.DAY_IN_MILLIS;
        }

        mEventModelHelper.saveEvent(mEditedEventModel, null, 0, mIsNewEvent, 3);

        // The toast is shown as soon as the save call returns; no callback is awaited here.
        showToast(getResources().getString(R.string.new_event_created));

        Intent data = new Intent();
        // The result is bound to the original startTime rather than the UTC-normalized value, so
        // the caller gets the local moment the user picked.
        setResult(CalendarActivity.getMoveCurrentResultCodeAndBindData(this, data, startTime), data);
        finish();
    }
    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    @Override
    protected void onCreate(Bundle arg0) {
        // The steps must run in this order. The layout must exist before initUI looks up views,
        // the extras must be read before initUI builds the date title, and the query starts last
        // so that its callback finds the category views already set.
        super.onCreate(arg0);
        mContainer = LayoutInflater.from(this).inflate(R.layout.quick_input_layout,null);
        setContentView(mContainer);
        mStickerHelper = StickerHelper.getInstance(this);
        setIntentValue();
        initUI();
		// The form stays hidden until the calendar query answers.
		mContainer.setVisibility(View.INVISIBLE);
		startQuery();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// A page view is tracked on every resume, not only on the first creation.
		TiaraEventTrackParamsBuilder paramsBuilder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "main",
				"quick_input", getPageUniqueId(), null);
		TiaraManager.getInstance().trackEvent(paramsBuilder);
	}
    private void startQuery(){
        // The helper reports back to this activity through onFinishQueryCalendarList.
        mEventModelHelper = new EventModelHelper(getApplicationContext(), this);
        mEventModelHelper.startQuery(16, null);
    }
    private void initUI(){
        mContentView = (ViewGroup) findViewById(R.id.quick_input_content);
        // setAlpha exists only from Honeycomb on; older devices show the content at once.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	// keep the content hidden until the window has settled
        	mContentView.setAlpha(0);
        	// The content becomes visible after 1000 ms, or earlier if the keyboard appears first,
        	// through notifyKeyboardOrFocusStatusChange.
        	mContentView.postDelayed(new Runnable() {
				public void run() {
		           	mContentView.setAlpha(255);
				}
			}, 1000);
        }
        
        mKeyboardDetectorLinearLayout = (KeyboardDetectorFrameLayout) findViewById(R.id.keyboard_detector);
        mKeyboardDetectorLinearLayout.addOnKeyboardStatusChangeListener(mOnKeyboardStatusChangeListener);
        
        mRecentStickerSelectorView = (RecentStickerSelectorView) findViewById(R.id.recent_sticker_wrap);
        mRecentStickerSelectorView.setOnStickerItemClickListener(mOnStickerItemClickListener);
        
        mEditText = (EditText)findViewById(R.id.edit);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Unlike onClick, this path checks only the flag and not the 300 ms window, and it
				// leaves mClickedTime unchanged.
				if (actionId == EditorInfo.IME_ACTION_DONE && !mIsClicked) {

					// Saving from the keyboard's Done key shares the click guard used in onClick.
					mIsClicked = true;
					QuickInputActivity.this.saveEvent();
				}
				// Returning false lets the IME's default Done handling still run.
				return false;
			}
		});
        mTitleTextView = (TextView) findViewById(R.id.title);
        mLayoutAllday = (LinearLayout) findViewById(R.id.layout_allday);
        allDayCheck = (CheckBox)findViewById(R.id.check_allday);
        allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// The field is flipped on each change rather than copied from checked, so the
				// field and the box stay in step only because they start in step.
				allDay = !allDay;
				mTitleTextView.setText(getDateTitle(allDay));
				// A checked box turns the label dark, and an unchecked box turns it grey.
				if(checked){
                    mAlldayTextView.setTextColor(0xFF1E1F22);
				}else{
                    mAlldayTextView.setTextColor(0xFF8A8C8E);
				}
			}
		});
        // The listener above uses mAlldayTextView, which is assigned on the next line; it still
        // works because the listener fires only on later user changes.
        mTitleTextView.setText(getDateTitle(allDay));
        mAlldayTextView = (TextView) findViewById(R.id.text_allday);
        mBtDetail = (Button) findViewById(R.id.detail);
        mBtNegative = (Button) findViewById(R.id.negative);
        mBtPositive = (Button) findViewById(R.id.positive);
		stickerBtn = (ImageButton) findViewById(R.id.sticker_btn);
		mBtDetail.setOnClickListener(this);
		mBtNegative.setOnClickListener(this);
		mBtPositive.setOnClickListener(this);
		stickerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    switch (v.getId()) {
				case R.id.sticker_btn:
			        openStickerPicker();
					break;

				default:
					break;
				}

			}
		});
		// An event launched as all-day cannot be switched to timed here, because the toggle row is
		// removed.
		if(allDay){
			mLayoutAllday.setVisibility(View.GONE);
		}
		categoryView = (View) findViewById(R.id.cate_img);
		categoryTextView = (TextView) findViewById(R.id.cate_text);

    }
    /**
     * Missing extras default to the current time, read separately for start and end, so the two
     * defaults can differ by a few milliseconds.
     */
    private void setIntentValue(){
        allDay = getIntent().getBooleanExtra(Events.ALL_DAY,false);
        startTime =getIntent().getLongExtra("beginTime",System.currentTimeMillis());
        endTime =getIntent().getLongExtra("endTime",System.currentTimeMillis());
    }
    /**
     * Builds the header from startTime only. All-day shows the full date, and timed shows
     * startTime to startTime plus 3,600,000 ms, for example 09:00 - 10:00 in getHourTime's format,
     * whatever endTime holds.
     */
    private String getDateTitle(boolean allday){
        
        Calendar cal = TimeUtils.getTimeWithTimezone(getApplicationContext(), startTime);
        String str="";
        if(allday){
        	str = CommonUtils.getFullDateTime(getApplicationContext(), cal.getTimeInMillis(),TimeUtils.getTimeZone(getApplicationContext()));
        }else{
            str = CommonUtils.getHourTime(getApplicationContext(), startTime,TimeUtils.getTimeZone(getApplicationContext())) + " - ";
            str += CommonUtils.getHourTime(getApplicationContext(), startTime + 60*60* 1000, TimeUtils.getTimeZone(getApplicationContext()));
        }
        return str;
    }
    
    /**
     * A null or empty code clears the sticker and restores the default icon, and mSticker is then
     * sent as-is to the save and edit paths.
     */
    private void setSticker(String stickerCode) {
        mSticker = stickerCode;
        if (!StringUtils.isEmpty(stickerCode)) {
            Bitmap b = mStickerHelper.getStickerBitmapByKey(39, stickerCode);
            stickerBtn.setImageBitmap(b);
        } else {
        	stickerBtn.setImageResource(R.drawable.comm_img_sticker_35);
        }
    }
    
    private void openStickerPicker() {
		Intent sintent = StickerPickerActivity.newLaunchIntent(
				getApplicationContext()
				, null
				);
		// The chosen code comes back through onActivityResult under REQUEST_CODE_STICKER_PICKER.
		startActivityForResult(sintent, REQUEST_CODE_STICKER_PICKER);
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		
    }
    
    /**
     * Handles the recent-sticker row. A tapped item becomes the sticker at once, and "more" opens
     * the full picker.
     */
    private RecentStickerSelectorView.OnStickerItemClickListener mOnStickerItemClickListener
    = new RecentStickerSelectorView.OnStickerItemClickListener() {
        @Override
        public void onStickerItemClick(String stickerCode) {
            setSticker(stickerCode);
        }

        @Override
        public void onMoreClick() {
            long clickTime = System.currentTimeMillis();
            // Uses the same debounce as onClick but does not set mIsClicked, so "more" can open
            // again once 300 ms have passed.
            if(mIsClicked || clickTime - mClickedTime < 300) {
                return;
            }
            openStickerPicker();
            mClickedTime = clickTime;
        }
    };
    private KeyboardDetectorFrameLayout.OnKeyboardStatusChangeListener mOnKeyboardStatusChangeListener
    = new KeyboardDetectorFrameLayout.OnKeyboardStatusChangeListener() {
        @Override
        public void onKeyboardStatusChange(int oldStatus, int newStatus) {
            // status 1 means the soft keyboard is shown
            mIsKeyboardShow = newStatus == 1;
            // Keyboard changes drive both the content visibility and the sticker row.
            notifyKeyboardOrFocusStatusChange();
        }
    };
    
    private void notifyKeyboardOrFocusStatusChange() {
            // When the keyboard appears, the content becomes visible before the one-second delay
            // in initUI runs out, and the recent-sticker row is shown; when the keyboard hides,
            // the row hides with it.
            if(mIsKeyboardShow == true) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	mContentView.setAlpha(255);
                }
                mRecentStickerSelectorView.show();
            } else {
                mRecentStickerSelectorView.hide();
            }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_STICKER_PICKER) {
            // Only RESULT_OK replaces the sticker, so cancelling the picker keeps the previous
            // one.
            if(resultCode == RESULT_OK) {
                String stickerCode = StickerPickerActivity.getStickerCodeFromResult(data);
                setSticker(stickerCode);
            }
        }else if(requestCode == REQUEST_CODE_EDIT_ACTIVITY){
        	// The edit screen's result is passed through unchanged to whoever launched this
        	// activity, and then this activity closes.
        	setResult(resultCode, data);
        	finish();
        }
    }
    
    /**
     * Only ever set to true, so after the first handled button click or Done key every later click
     * and the "more stickers" action are ignored.
     */
    boolean mIsClicked = false;
    
}
