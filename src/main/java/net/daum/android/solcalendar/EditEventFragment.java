/*
 * Runs the create-or-edit screen for one calendar event. onAttach reads the launch arguments,
 * onCreateView builds the form and seeds mStartTime and mEndTime, and startQuery begins a chain of
 * EventModelHelper callbacks that pick a calendar, load an existing event, and end in
 * setEventModel and updateViews. Pickers and dialogs write their results back into shared fields
 * such as mStartTime, mEndTime, mEventRecurrence, mLunarTime and mSticker, while the widgets hold
 * the rest of the form. doneEditing then reports analytics, calls fillModel to copy everything
 * into mEditedEventModel, saves it with the chosen modification mode and finishes the activity.
 */
package net.daum.android.solcalendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TimeFormatException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.calendarcommon2.EventRecurrence;
import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.daum.android.solcalendar.account.ContactInfoTaskLoader;
import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.EventEditActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.CheckModel;
import net.daum.android.solcalendar.model.DeleteEventHelper;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.model.ReminderModel;
import net.daum.android.solcalendar.sticker.RecentStickerSelectorView;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DStringUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.util.account.ContactString;
import net.daum.android.solcalendar.view.RecurAbstractPickerView;
import net.daum.android.solcalendar.view.widget.BubbleView;
import net.daum.android.solcalendar.view.widget.CustomMultiChoicePopupList;
import net.daum.android.solcalendar.view.widget.CustomPopupDialog;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.android.solcalendar.view.widget.DateTimePicker;
import net.daum.android.solcalendar.view.widget.KeyboardDetectorLinearLayout;
import net.daum.android.solcalendar.view.widget.RecurrencyPicker;
import net.daum.android.solcalendar.view.widget.ReminderHelper;
import net.daum.android.solcalendar.view.widget.SuggestBubbleView;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

import org.apache.commons.lang.StringUtils;

/**
 * 일정 생성 및 수정 화면을 담당하는 fragment.
 */
@SuppressLint("ValidFragment")
public class EditEventFragment extends BaseCalendarFragment implements EventModelHelper.EventModelListener, DateTimePicker.DateTimePickerListener, ActionBar.OnActionBarEventListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks<List<AttendeeModel>>, TextWatcher {

    /**
     * 이벤트 아이디 bundle key.
     */
    public static final String BUNDLE_EXTRA_EVENT_ID = "event_id";

    /**
     * Placeholder hours. A new event opened from an all-day slot on a day other than today gets
     * 7:00 to 8:00. setEventModel puts a loaded all-day event at the same hours, so turning
     * all-day off shows a one-hour block.
     */
    public static final int DEFAULT_END_TIME = 8;
    public static final int DEFAULT_START_TIME = 7;

    private static final String TAG = "EditEventFragment";

    /**
     * Values kept in mCurrentPickerMode so onDateTimeSet knows which end of the event the shared
     * DateTimePicker result belongs to. The lunar mode is handled like a start change and also
     * refreshes mLunarTime.
     */
    public final static int PICKER_MODE_START_DATE_TIME = 0x0010;
    public final static int PICKER_MODE_END_DATE_TIME = 0x0020;
    public final static int PICKER_MODE_LUNAR_DATE = 0x0040;

    private static final String filter = "data1 NOT LIKE ''";
    private static final String order = "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, display_name, data1 COLLATE NOCASE";
    private static final String[] PROJECTION = new String[] { "_id", "display_name", "photo_id", "data1", "contact_id", };

    /**
     * -1, the default when the argument is absent, marks a new event. onFinishQueryMode later
     * replaces it with the loaded event's id.
     */
    private long mEventId;
    /**
     * Start and end instants from the arguments, or -1 when absent. onAttach raises the end to the
     * start if it comes earlier. The start is also the occurrence instant passed to saveEvent and
     * compared against the series start in displayRecurringCheckDialog.
     */
    private long mStartMillis = -1;
    private long mEndMillis = -1;
    /**
     * 0 until a choice is made. displayRecurringCheckDialog sets 1 for only this occurrence, 2 for
     * this and following, and 3 for all. doneEditing turns a remaining 0 into 3, and fillModel
     * saves mode 1 without a rule.
     */
    private int mModificationMode = 0;
    private String mTitle;
    private String mDescription;
    private String mEventLocation;
    private RecurrencyPicker mRecurrencyPicker;

    /**
     * Working recurrence rule. It is set to null when the repeat is cleared by its delete icon or
     * when a lunar repeat takes over, so every reader must allow null.
     */
    private EventRecurrence mEventRecurrence = new EventRecurrence();
    private String mTimezone;
    private boolean mIsAllDay;
    private boolean mIsNewEvent = false;
    private TimeZoneAdapter mTimeZoneAdapter;
    private CalendarListAdapter mCalendarListAdapter;
    /**
     * Index into mCalendarListAdapter of the calendar the event will be saved in. fillModel reads
     * the calendar from this position rather than from the model, so the dialog only needs to
     * change the index.
     */
    private int mSelectedCalendarPosition = 0;
    /**
     * Index into mTimeZoneAdapter. populateTimezones treats -1 as the first row.
     */
    private int mSelectedTimezonePosition = 0;
    /**
     * Calendar id remembered in preferences. It is the preferred choice for new events and for
     * edited events whose own calendar is not listed. doneEditing stores the saved event's
     * calendar back as the new default.
     */
    private long mDefaultCalendarId = 0L;
    private Time mStartTime;
    private Time mEndTime;
    /**
     * Time of the latest click seen by shouldAllowClicking, updated whether or not that click was
     * allowed.
     */
    private long mLatestClickedControllerTime = 0L;
    private TextView mLoadingView;
    private ViewGroup mCalendarInfoView;
    private Button mCalendarInfo;
    private ScrollView mScrollContainer;

    private Button mFromDate;
    private Button mFromTime;
    private Button mToDate;
    private Button mToTime;
    private LinearLayout mFromAppTimeZone;
    private LinearLayout mToAppTimeZone;
    private CheckBox mAllDay;
    private View mAllDayLayout;
    private ViewGroup mEventTimeZoneLayout;
    private Button mEventTimeZone;
    private SuggestBubbleView mAttendees;
    private TextView mAttendeeExceed;
    private ImageButton mAttendeeAdd;
    private EditText mEventTitleLayout;
    private EditText mEventLocationLayout;
    private EditText mDescriptionLayout;
    private LinearLayout mResponseContainer;

    private EditText mRepetitionSpinner;
    private LinearLayout mRepetitionLayout;
    private RelativeLayout mRemindersLayout;
    private LinearLayout mRemindersContainer;

    private EventModelHelper mEventModelHelper;
    /**
     * Working copy that fillModel fills and doneEditing saves. mOriginalEventModel keeps the
     * loaded values untouched and is passed alongside it to saveEvent.
     */
    private EventModel mEditedEventModel;
    private EventModel mOriginalEventModel;
    private ReminderHelper mReminderHelper;
    /**
     * Stash for the rule that was active when a lunar repeat replaced it. populateLunarRepeat puts
     * it back when the lunar repeat is cleared.
     */
    private EventRecurrence mOldEventRecurrence;
    private String mOldRRule;
    private LinearLayout mReminderAdd;

    private Drawable mRepetitionDelete;
    private Drawable mLunarRepeatDelete;
    private Activity mActivity;

    // lunar repeat
    private Time mLunarTime;
    /**
     * Null when nothing is saved. Otherwise it holds the all-day state from before a lunar repeat
     * forced all-day on. That state is restored, and the field reset to null, when the lunar
     * repeat is removed.
     */
    private Boolean mWasAllDay;
    private View mLunarRepeatLayout;
    private LinearLayout mLunarRepeatEditLayout;
    private ImageButton mLunarRepeatAdd;
    private EditText mLunarRepeatEdit;
    /**
     * Which field the next DateTimePicker result applies to. It is set just before each picker is
     * shown.
     */
    private int mCurrentPickerMode;

    /**
     * Set by fillModel when an existing event is moved to another calendar. doneEditing then
     * deletes the event and saves the edited copy as a new one.
     */
    private boolean mCalendarCateogryChanged = false;

    private RecentStickerSelectorView mRecentStickerSelectorView;
    /**
     * Tapping a recent sticker applies it directly through setSticker. The more entry opens the
     * full picker activity instead.
     */
    RecentStickerSelectorView.OnStickerItemClickListener mOnStickerItemClickListener = new RecentStickerSelectorView.OnStickerItemClickListener() {

        @Override
        public void onStickerItemClick(String code) {
            setSticker(code);
        }

        @Override
        public void onMoreClick() {
            openStickerPicker();
        }

    };

    private ImageButton mStickerBtn;
    private StickerHelper mStickerHelper;
    private String mSticker;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to read the
     * picked sticker.
     */
    private static final int REQUEST_CODE_STICKER = 1;

    /**
     * Back is consumed while the attendee view is deleting a bubble. For a new event with a title,
     * a dialog asks whether to add the event: the positive button saves through doneEditing and
     * any other dismissal finishes the activity. A new event with an empty title shows a toast and
     * then goes back normally. Every edit of an existing event also goes back normally.
     */
    @Override
    public boolean onBackPressed() {
        if (mAttendees.isDeleteBubble()) {
            return true;
        }

        if (mIsNewEvent && mEventTitleLayout != null) {
            if (!TextUtils.isEmpty(mEventTitleLayout.getText().toString())) {
                CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(getActivity());
                builder.setTitle(R.string.new_event).setMessage(R.string.do_you_want_to_add_a_new_event)
                        .setPositiveButtonText(R.string.yes).setNegativeButtonText(R.string.no)
                        .setCustomPopupDialogOnDismissListener(new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {
                            public void onDismiss(int whichButtonType, int itemPosition) {
                                // 1: positive button
                                if (whichButtonType == 1) {
                                    doneEditing();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
                return true;
            } else {
                Toast.makeText(getActivity(), getString(R.string.empty_event_not_created), Toast.LENGTH_SHORT).show();
            }

        }

        return super.onBackPressed();
    }

    /**
     * Debounce shared by the clickable controls: it returns true only when more than 500 ms passed
     * since the previous call. The timestamp is updated even on a rejected call, so a burst keeps
     * being rejected. Calls at 0, 300 and 700 ms give true, false, false, because 700 is only 400
     * ms after 300. Math.abs keeps a clock set backwards from blocking clicks.
     */
    private boolean shouldAllowClicking() {
        long currentTime = System.currentTimeMillis();
        boolean canIssue = Math.abs(currentTime - mLatestClickedControllerTime) > 500;
        mLatestClickedControllerTime = currentTime;
        return canIssue;
    }

    /**
     * Opens the date picker for one end of the event. It keeps the Time it was given, so it opens
     * on current values only because the rest of the fragment changes mStartTime and mEndTime in
     * place instead of replacing them.
     */
    private class DateClickListener implements View.OnClickListener {
        private Time mTime;
        private int mPickerMode;

        public DateClickListener(Time time, int startMode) {
            mTime = time;
            mPickerMode = startMode;
        }

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // An all-day event gets picker type 2, the type the lunar picker also uses. A timed
            // event gets type 0.
            if (shouldAllowClicking()) {
                // The tapped view decides which analytics flag is set; any view other than
                // mFromDate counts as the end date.
                if (v == mFromDate) {
                    mTiaraDatePickerStartClicked = true;
                } else {
                    mTiaraDatePickerEndClicked = true;
                }
                mCurrentPickerMode = mPickerMode;
                if (mAllDay.isChecked()) {
                    showDateTimePickerDialog(mTime, 2, false);
                } else {
                    showDateTimePickerDialog(mTime, 0, false);
                }

            }

        }
    }

    /**
     * Same as DateClickListener but for the time buttons; it always opens picker type 1 on the
     * Time it was given.
     */
    private class TimeClickListener implements View.OnClickListener {
        private Time mTime;
        private int mPickerMode;

        public TimeClickListener(Time time, int startMode) {
            mTime = time;
            mPickerMode = startMode;
        }

        @Override
        public void onClick(View v) {
            if (shouldAllowClicking()) {
                if (v == mFromTime) {
                    mTiaraTimePickerStartClicked = true;
                } else {
                    mTiaraTimePickerEndClicked = true;
                }
                mCurrentPickerMode = mPickerMode;
                showDateTimePickerDialog(mTime, 1, false);
            }
        }
    }

    /**
     * Packs the Time into the picker's arguments in 12-hour form with a separate AM flag: 0
     * becomes 12 AM, 9 stays 9 AM, 12 stays 12 PM and 15 becomes 3 PM. onDialogPositiveClick turns
     * the picked values back into 24-hour form. The month is Time's zero-based month. Each call
     * creates a new picker with this fragment as its listener.
     */
    private void showDateTimePickerDialog(Time time, int pickerType, boolean isLunar) {
        Bundle bundle = new Bundle();
        // 12시간에 0시가 시간값으로 들어오면 캘린더 다이얼로그에 12시로 표시되므로 오전 12시로 맟추어 줌.
        int hour, min;
        hour = time.hour;
        min = time.minute;

        boolean isAm = false;
        // An unnormalized hour of 24 is shown as 12 AM, like 0. mStartTime can hold that hour
        // after it is bumped in onCreateView.
        if ((hour == 0) || (hour == 24)) {
            hour = 12;
            isAm = true;
        } else if ((hour > 0) && (hour < 12)) {
            isAm = true;
        } else if (hour >= 12) {
            isAm = false;
            if (hour > 12) {
                hour -= 12;
            }
        }

        bundle.putInt("default_hour", hour);
        bundle.putInt("default_minute", min);
        bundle.putBoolean("default_am_pm", isAm);
        bundle.putInt("default_year", time.year);
        bundle.putInt("default_month", time.month);
        bundle.putInt("default_date", time.monthDay);
        bundle.putBoolean("default_lunar", isLunar);

        DateTimePicker pickerDialog = new DateTimePicker();
        pickerDialog.setOnDataPickerListener(this);
        pickerDialog.setArguments(bundle);
        pickerDialog.pickerMode = pickerType;
        pickerDialog.show(getActivity().getSupportFragmentManager(), "DateTimePicker");
    }

    /**
     * Reads the launch arguments before any view exists. Missing begin or end times stay -1 and
     * are replaced in onCreateView. An end before the start is raised to the start, so begin 5000
     * and end 3000 both become 5000. The helpers created here report back to this fragment as
     * their listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mEventId = arguments.getLong(BUNDLE_EXTRA_EVENT_ID, -1);
            mIsAllDay = arguments.getBoolean("allDay", false);
            mStartMillis = arguments.getLong("beginTime", -1);
            mEndMillis = arguments.getLong("endTime", -1);

            if (mEndMillis < mStartMillis) {
                mEndMillis = mStartMillis;
            }

            mTitle = arguments.getString("title");
            mDescription = arguments.getString("description");
            mEventLocation = arguments.getString("eventLocation");
            if (mEventId == -1) {
                mIsNewEvent = true;
            }
        }
        mActivity = activity;
        mEventModelHelper = new EventModelHelper(getActivity(), this);
        mDeleteEventHelper = new DeleteEventHelper(getActivity());
        mDefaultCalendarId = PreferenceUtils.getDefaultCalendarId(getActivity());

    }

    private DeleteEventHelper mDeleteEventHelper;

    /**
     * The timezone adapter is created only once per fragment instance. Its first row is removed
     * right after creation, so every later position counts from the second original row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStickerHelper = StickerHelper.getInstance(getActivity());
        if (mTimeZoneAdapter == null) {
            mTimeZoneAdapter = new TimeZoneAdapter(getActivity());
            mTimeZoneAdapter.removeItemAt(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (mIsNewEvent) {
            getActionBar().setTitle(getString(R.string.gnb_btn_write_des));
        } else {
            getActionBar().setTitle(getString(R.string.gnb_btn_edit_des));
        }
        // Inflated without a parent. The root is a KeyboardDetectorLinearLayout, so keyboard show
        // and hide events can drive the recent-sticker strip.
        KeyboardDetectorLinearLayout view = (KeyboardDetectorLinearLayout) inflater.inflate(R.layout.edit_event_layout, null);

        mLoadingView = (TextView) view.findViewById(R.id.loading_view);

        mCalendarInfoView = (ViewGroup) view.findViewById(R.id.calendar_info_layout);
        mCalendarInfo = (Button) view.findViewById(R.id.calendar_info_button);
        mCalendarInfo.setOnClickListener(this);

        mFromDate = (Button) view.findViewById(R.id.from_date);
        mFromTime = (Button) view.findViewById(R.id.from_time);
        mToDate = (Button) view.findViewById(R.id.to_date);
        mToTime = (Button) view.findViewById(R.id.to_time);
        mFromAppTimeZone = (LinearLayout) view.findViewById(R.id.from_datetime_app_timezone);
        mToAppTimeZone = (LinearLayout) view.findViewById(R.id.to_datetime_app_timezone);
        mAllDay = (CheckBox) view.findViewById(R.id.all_day);
        // A direct tap on the checkbox clears every reminder row and then refreshes the add
        // button. This listener runs only for taps. setChecked, used by the label below and by
        // other code, triggers only the change listener registered later, so those paths keep
        // existing reminders.
        mAllDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mRemindersContainer.removeAllViews();
                updateReminderContainer();
            }
        });

        mAllDayLayout = view.findViewById(R.id.all_day_layout);

        // 하루종일 이벤트 레이블을 클릭할 때 체크박스가 toggle되도록 함
        View allDayLabel = view.findViewById(R.id.all_day_label);
        allDayLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAllDay.setChecked(!mAllDay.isChecked());
            }
        });

        mEventTimeZoneLayout = (ViewGroup) view.findViewById(R.id.event_timezone_layout);
        mEventTimeZone = (Button) view.findViewById(R.id.event_timezone);
        mEventTimeZone.setOnClickListener(this);

        mAttendeeLayout = (ViewGroup) view.findViewById(R.id.event_attendees_layout);
        mAttendeeLayout.setOnClickListener(this);
        mAttendeeTitle = (TextView) view.findViewById(R.id.attendees_text);
        mEventTitleLayout = (EditText) view.findViewById(R.id.event_title);
        mResponseContainer = (LinearLayout) view.findViewById(R.id.response_container);
        mScrollContainer = (ScrollView) view.findViewById(R.id.event_scroll_container);

        mEventLocationLayout = (EditText) view.findViewById(R.id.event_location);
        mEventLocationLayout.setOnClickListener(this);
        // Enter moves focus to the attendee field when it is shown, or to the description
        // otherwise. Only the key-down is consumed, which keeps that Enter from reaching the
        // location field itself.
        mEventLocationLayout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    mEventLocationLayout.clearFocus();
                    if (mAttendeeLayout.getVisibility() == View.VISIBLE) {
                        mAttendees.requestFocus();
                    } else {
                        mDescriptionLayout.requestFocus();
                    }
                    consumed = true;
                }
                return consumed;
            }
        });

        // Prefills the location passed in the arguments. An existing event's location is set later
        // by setEventModel.
        if (!TextUtils.isEmpty(mEventLocation)) {
            mEventLocationLayout.setText(mEventLocation);
        }
        mDescriptionLayout = (EditText) view.findViewById(R.id.event_description);
        mDescriptionLayout.setOnClickListener(this);
        mRepetitionLayout = (LinearLayout) view.findViewById(R.id.repetition_layout);
        mRepetitionSpinner = (EditText) view.findViewById(R.id.repetition_spinner);

        // Index 2 of getCompoundDrawables is the right-hand drawable, used here as the clear icon
        // of the repeat field.
        mRepetitionDelete = mRepetitionSpinner.getCompoundDrawables()[2];
        // Hit-tests the clear icon on release. The touch x is measured from the right edge after
        // adding 13 pixels, y has 13 pixels subtracted, and either is pushed back up by 13 if it
        // falls to zero or below. The result is tested against the icon's bounds; width 400 and a
        // touch at (380, 30) gives (7, 17). A hit on a visible icon clears the rule, and any other
        // release opens the repeat dialog unless debounced.
        mRepetitionSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    final int deleteRegion = 13;
                    x = x + deleteRegion;
                    y = y - deleteRegion;
                    x = mRepetitionSpinner.getWidth() - x;
                    if (x <= 0) {
                        x = x + deleteRegion;
                    }
                    if (y <= 0) {
                        y = y + deleteRegion;
                    }
                    if (mRepetitionDelete != null && mRepetitionDelete.getBounds().contains(x, y)) {
                        if (mRepetitionDelete.isVisible()) {
                            // Clearing both the parsed rule and the model's rule string hides the
                            // icon in populateRepetition and makes fillModel save no rule.
                            mEventRecurrence = null;
                            mEditedEventModel.rRule = null;
                            populateRepetition();
                            return true;
                        }
                    }
                    if (!shouldAllowClicking()) {
                        return true;
                    }
                    showDialogRepetition();
                }
                return false;
            }
        });
        mRemindersLayout = (RelativeLayout) view.findViewById(R.id.reminders_layout);
        mRemindersContainer = (LinearLayout) view.findViewById(R.id.reminder_container);
        mReminderAdd = (LinearLayout) view.findViewById(R.id.reminder_add);
        mReminderAdd.setOnClickListener(this);

        mStickerBtn = (ImageButton) view.findViewById(R.id.event_sticker);
        mStickerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openStickerPicker();
            }
        });

        // Stickers applied from the recent strip go through the same setSticker as stickers from
        // the full picker.
        mRecentStickerSelectorView = (RecentStickerSelectorView) view.findViewById(R.id.recent_sticker_wrap);
        mRecentStickerSelectorView.setOnStickerItemClickListener(mOnStickerItemClickListener);
        // The recent-sticker strip shows while the keyboard is up and the title has focus.
        view.addOnKeyboardStatusChangeListener(new KeyboardDetectorLinearLayout.OnKeyboardStatusChangeListener() {
            @Override
            public void onKeyboardStatusChange(int keyboardType, int status) {
                mIsKeyboardShow = status == KeyboardDetectorLinearLayout.STATUS_SHOWN;
                notifyKeyboardOrFocusStatusChange();
            }
        });
        mEventTitleLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mIsFocusTitle = hasFocus;
                notifyKeyboardOrFocusStatusChange();
            }
        });

        mAttendeeAdd = (ImageButton) view.findViewById(R.id.attendees_add);
        mAttendeeAdd.setOnClickListener(this);

        // Both taps and setChecked calls land here. onAllDayStateChanged updates the visible
        // fields and keeps mIsAllDay and the reminder helper in step.
        mAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAllDayStateChanged(isChecked);

            }

        });

        // Times start in the app's timezone setting from TimeUtils. setEventModel and the timezone
        // dialog may switch them later.
        mTimezone = TimeUtils.getTimeZone(getActivity());
        mStartTime = new Time(mTimezone);
        mEndTime = new Time(mTimezone);
        Time time = new Time(mTimezone);
        time.setToNow();
        time.normalize(true);

        // Both instants supplied. An all-day slot is read as UTC, matching the UTC midnight that
        // fillModel stores for all-day events. Its timezone label is then switched to the app zone
        // without converting, so the date fields keep the UTC day. Timed slots are simply shown in
        // the app zone.
        if (mStartMillis != -1 && mEndMillis != -1) {
            if (mIsAllDay) {
                mStartTime = new Time(Time.TIMEZONE_UTC);
                mStartTime.set(mStartMillis);
                mStartTime.timezone = mTimezone;

                mEndTime = new Time(Time.TIMEZONE_UTC);
                mEndTime.set(mEndMillis);
                mEndTime.timezone = mTimezone;

                mStartTime.normalize(true);
                mEndTime.normalize(true);
                DebugUtils.d(TAG, "mStartTime.yearDay = " + mStartTime.yearDay + ", currentTime.yearDay = " + time.yearDay);

                // Entering today's all-day slot gives the next whole hour, so at 14:35 the event
                // becomes 15:00 to 16:00. An hour past 23 is carried into the next day when the
                // Time is converted or normalized. Any other day uses DEFAULT_START_TIME and
                // DEFAULT_END_TIME.
                if (mIsNewEvent && mStartTime.yearDay == time.yearDay && mStartTime.year == time.year) {
                    // 새 일정 생성을 모두날(allday) 항목으로 진입하는 경우 7시가 아니라 현재시간으로
                    mStartTime.hour = time.hour + 1;
                    mEndTime.hour = time.hour + 2;
                    mStartTime.minute = 0;
                    mEndTime.minute = 0;
                } else {
                    mStartTime.hour = DEFAULT_START_TIME;
                    mEndTime.hour = DEFAULT_END_TIME;
                    mStartTime.minute = 0;
                    mEndTime.minute = 0;
                }
            } else {
                mStartTime.set(mStartMillis);
                mEndTime.set(mEndMillis);
            }
        } else {
            // No instants given: the start is rounded up to the next whole hour after now and the
            // end is one hour later, so 09:20 becomes 10:00 to 11:00. The Calendar and format
            // calls below only feed debug logs.
            mStartTime.setToNow();
            mStartTime.normalize(true);
            mStartTime.hour++;
            mStartTime.minute = 0;
            mStartTime.second = 0;
            mEndTime.set(mStartTime);
            mEndTime.hour++;

            Calendar cal = TimeUtils.getTimeWithTimezone(getActivity(), mStartTime.toMillis(false));
            DebugUtils.d(TAG, "time = " + cal.get(Calendar.HOUR_OF_DAY));
            DebugUtils.d(TAG, "time = " + DateFormat.format("yyyy-MM-dd hh24:mm", mStartTime.toMillis(true)));
            DebugUtils.d(TAG, "time = " + DateFormat.format("yyyy-MM-dd hh24:mm", mStartTime.toMillis(true)));
        }

        // The bubble view reports when its count passes its limit, and the exceed label then
        // replaces the add button. It also toggles the response row, whose visibility fillModel
        // checks before reading the chosen response.
        mAttendees = (SuggestBubbleView) mAttendeeLayout.findViewById(R.id.event_attendees);
        mAttendees.setBubbleListener(new BubbleView.BubbleListener() {

            @Override
            public void setVisibleAttendeeExceed(int visibility) {
                mAttendeeExceed.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    mAttendeeAdd.setVisibility(View.GONE);
                } else {
                    mAttendeeAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setVisibleMyAttention(int visibility) {

                if (mResponseContainer != null) {
                    mResponseContainer.setVisibility(visibility);
                }
            }
        });

        mAttendeeExceed = (TextView) view.findViewById(R.id.attendees_exceed);

        // Each listener holds the Time object itself (see DateClickListener), so both listeners of
        // one end share it.
        mFromDate.setOnClickListener(new DateClickListener(mStartTime, PICKER_MODE_START_DATE_TIME));
        mFromTime.setOnClickListener(new TimeClickListener(mStartTime, PICKER_MODE_START_DATE_TIME));
        mToDate.setOnClickListener(new DateClickListener(mEndTime, PICKER_MODE_END_DATE_TIME));
        mToTime.setOnClickListener(new TimeClickListener(mEndTime, PICKER_MODE_END_DATE_TIME));

        // A title from the arguments may carry a sticker. The sticker is split off, a missing part
        // becomes an empty string, and the sticker is shown on the button while only the plain
        // title goes into the field.
        if (!TextUtils.isEmpty(mTitle)) {
            Pair<String, String> titleAndSticker = StickerHelper.getInstance(getActivity()).parseTitleWithSticker(mTitle);

            String sticker = titleAndSticker.second;
            String title = (titleAndSticker.first == null || titleAndSticker.first.isEmpty()) ? "" : titleAndSticker.first;
            sticker = sticker == null ? "" : sticker;
            setSticker(sticker);
            mEventTitleLayout.setText(title);
        }

        // This setChecked fires the change listener before mReminderHelper exists, which is why
        // onAllDayStateChanged checks it for null. The all-day views are updated at once.
        mAllDay.setChecked(mIsAllDay);

        mLunarRepeatLayout = view.findViewById(R.id.lunar_repeat_layout);
        mLunarRepeatAdd = (ImageButton) view.findViewById(R.id.lunar_repeat_add);
        mLunarRepeatAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLunarDatePicker();
            }
        });
        mLunarRepeatEditLayout = (LinearLayout) view.findViewById(R.id.lunar_repeat_edit_layout);
        mLunarRepeatEdit = (EditText) view.findViewById(R.id.lunar_repeat_edit);
        mLunarRepeatDelete = mLunarRepeatEdit.getCompoundDrawables()[2];
        // Same hit test as the repeat field's clear icon, but every release is consumed here. A
        // hit on the visible icon drops mLunarTime and refreshes the section. Any other release
        // reopens the lunar date picker.
        mLunarRepeatEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    final int deleteRegion = 13;
                    x = x + deleteRegion;
                    y = y - deleteRegion;
                    x = mLunarRepeatEdit.getWidth() - x;
                    if (x <= 0) {
                        x = x + deleteRegion;
                    }
                    if (y <= 0) {
                        y = y + deleteRegion;
                    }
                    if (mLunarRepeatDelete != null && mLunarRepeatDelete.getBounds().contains(x, y)) {
                        if (mLunarRepeatDelete.isVisible()) {
                            mLunarTime = null;
                            populateLunarRepeat();
                            return true;
                        }
                    }

                    showLunarDatePicker();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Runs after the title is set, so a sticker found in the title wins over one in the
        // description (see setDescriptionText).
        setDescriptionText(mDescription);
        // Hands the start instant to the timezone adapter. onDateTimeSet repeats this whenever the
        // start changes.
        mTimeZoneAdapter.setTimeToApply(mStartTime.toMillis(true));
        // Reminder rows live in mRemindersContainer and are managed by ReminderHelper, which gets
        // the start, the all-day state and the zone here. Later changes are pushed to it by
        // onAllDayStateChanged, onDateTimeSet and populateTimezones.
        mReminderHelper = new ReminderHelper(getActivity(), mRemindersContainer);
        mReminderHelper.setStartTime(mStartTime.toMillis(false));
        mReminderHelper.setAllday(mAllDay.isChecked());
        mReminderHelper.setTimeZone(mTimezone);
        mReminderHelper.setUpdateReminderListener(new ReminderHelper.UpdateReminderListener() {

            @Override
            public void updateReminder() {
                updateReminderContainer();

            }
        });
        // Started last, after every view and helper above exists, because the query callbacks end
        // in updateViews, which touches all of them.
        startQuery();

        return view;
    }

    private void onAllDayStateChanged(boolean isChecked) {
        setAllDayViewsVisibility(isChecked);
        if (mReminderHelper != null) {
            mReminderHelper.setAllday(isChecked);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the contact picker with current attendees pre-checked. Each attendee whose email
     * matches a contact marks that contact selected; the rest, such as typed addresses, are kept
     * aside in adpaterList. On OK the bubbles are rebuilt as the kept-aside attendees followed by
     * every checked contact. With attendees [a, typed] and contacts [a, b], checking b yields
     * [typed, a, b].
     */
    private void addAttendeeList() {
        final int scrollX = mScrollContainer.getScrollX();
        final int scrollY = mScrollContainer.getScrollY();
        final ArrayList<AttendeeModel> adpaterList = new ArrayList<AttendeeModel>();
        final int count = mAttendees.getAttendeeList().size();

        // Selection flags live on the shared contact models, so they are cleared before each run
        // to drop picks left from an earlier dialog.
        for (AttendeeModel model : mContactList) {
            model.isSelected = false;
        }

        for (int i = 0; i < count; i++) {
            AttendeeModel model = (AttendeeModel) mAttendees.getAttendeeList().get(i);
            boolean isSearch = false;

            for (int k = 0; k < mContactList.size(); k++) {
                if (model.email.equals(mContactList.get(k).email)) {
                    mContactList.get(k).isSelected = true;
                    isSearch = true;
                    break;
                }
            }

            if (!isSearch) {

                // The calendar owner is marked isMine, comparing emails without regard to case.
                if (mEditedEventModel.calendarModel.ownerAccount.equalsIgnoreCase(model.email)) {
                    model.isMine = true;
                }

                adpaterList.add(model);
            }

        }

        CustomMultiChoicePopupList.PopupDialogOnDismissListener dissmissListener = new CustomMultiChoicePopupList.PopupDialogOnDismissListener() {

            @Override
            public void onDismiss(int whichButton, ArrayList<CheckModel> checkedModel) {

                // 1: positive button
                if (whichButton == 1) {

                    mAttendees.removeAllAttendeeModel();
                    mAttendees.addAttendeeModel(adpaterList);
                    for (int i = 0; i < checkedModel.size(); i++) {

                        if (mEditedEventModel.calendarModel.ownerAccount.equalsIgnoreCase(((AttendeeModel) checkedModel.get(i)).email)) {
                            ((AttendeeModel) checkedModel.get(i)).isMine = true;
                        }

                        mAttendees.addAttendeeModel((AttendeeModel) checkedModel.get(i), false);
                    }

                    int count = mAttendees.getAttendeeList().size();

                    // The checked contact models are now bubbles as well, so their selected flags
                    // are cleared after use.
                    for (int i = 0; i < count; i++) {
                        AttendeeModel model = (AttendeeModel) mAttendees.getAttendeeList().get(i);
                        model.isSelected = false;
                    }

                }
                // Every dismissal, not only OK, releases the guard in onClick and restores the
                // scroll position saved at the start.
                mAttendeeIconClicked = false;

                mScrollContainer.smoothScrollTo(scrollX, scrollY);

                mAttendees.requestFocus();
            }
        };

        CustomMultiChoicePopupList builder = CustomPopupDialog.makeMutiChoiceDlg(getActivity(), R.string.attendee_title, R.layout.edit_event_attendee_list_item,
                dissmissListener);

        builder.setData((ArrayList) mContactList);
        Dialog dialog = builder.create();
        builder.setCheck();
        dialog.show();

    }

    /**
     * Copies the form into mEditedEventModel just before saving; doneEditing is its only caller.
     * It also rewrites shared state: mStartTime and mEndTime may be shifted or relabelled, and for
     * an all-day event mTimezone becomes UTC.
     */
    private void fillModel() {
        if (mEditedEventModel == null) {
            mEditedEventModel = new EventModel();
        }

        // A new event takes its calendar from the selected adapter row. When the list is empty
        // getItem gives null, and the method returns with nothing else filled.
        if (mIsNewEvent) {
            final CalendarModel calendarItem = (CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition);
            if (calendarItem == null) {
                DebugUtils.d(TAG, "No calendar information provided");
                return;
            } else {
                mEditedEventModel.calendarModel = calendarItem;
            }
        } else {
            // An existing event moved to another calendar is flagged for delete-and-recreate in
            // doneEditing. The new calendar's owner account becomes the organizer.
            final CalendarModel calendarItem = (CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition);
            if (mEditedEventModel.calendarModel.id != calendarItem.id) {
                mCalendarCateogryChanged = true;
                mEditedEventModel.calendarModel = calendarItem;
                mEditedEventModel.organizer = calendarItem.ownerAccount;
            }
        }

        mEditedEventModel.id = mEventId;
        mEditedEventModel.title = mEventTitleLayout.getText().toString();
        String orgDesc = mDescriptionLayout.getText().toString();
        // The sticker is saved inside the description text, combined by StickerHelper.
        // setDescriptionText splits it out again when the event is loaded.
        mEditedEventModel.description = mStickerHelper.generateTitleWithSticker(orgDesc, mSticker);

        mEditedEventModel.eventLocation = mEventLocationLayout.getText().toString();
        mEditedEventModel.allDay = mAllDay.isChecked();

        // 반복 종료일이 UTC가 아니면 시작 시각에 맞춰 UTC로 바꾼다
        if (mEventRecurrence != null) {
            // Time.parse returns true when the UNTIL value is in UTC. A local value gets the
            // start's hour, or midnight for all-day events, and is then relabelled UTC without
            // converting, so its wall-clock fields are kept before format2445 writes it back. An
            // UNTIL at 00:00 on a timed event starting at 09:00 becomes 09:00 UTC that day. A
            // value that fails to parse is left as it was.
            if (!TextUtils.isEmpty(mEventRecurrence.until)) {
                try {
                    DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "mEventRecurrence.until= " + mEventRecurrence.until);
                    Time recurUntil = new Time();
                    boolean isUTC = recurUntil.parse(mEventRecurrence.until);
                    DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "isUTC= " + isUTC);
                    recurUntil.normalize(true);
                    if (!isUTC) {
                        long gmtoff = recurUntil.gmtoff;
                        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "GMT offset is  hours=" + TimeUnit.HOURS.convert(gmtoff, TimeUnit.SECONDS));
                        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "GMT offset is  hours=" + mStartTime.hour);

                        Time tempStartTime = new Time();
                        tempStartTime.set(mStartTime);
                        tempStartTime.normalize(true);
                        if (!mTimezone.equals(mStartTime.timezone)) {
                            tempStartTime.timezone = mTimezone;
                        }

                        if (!mIsAllDay) {
                            recurUntil.hour = tempStartTime.hour;
                        } else {
                            recurUntil.minute = 0;
                            recurUntil.second = 0;
                            recurUntil.hour = 0;
                        }

                        recurUntil.normalize(true);

                        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "offset= " + gmtoff);
                        recurUntil.timezone = Time.TIMEZONE_UTC;
                        mEventRecurrence.until = recurUntil.format2445();
                        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "mEventRecurrence.until= " + mEventRecurrence.until);
                    }

                } catch (TimeFormatException e) {
                    e.printStackTrace();
                }

            }
        }

        // Editing only this occurrence saves it with no rule. Otherwise a rule with frequency 0
        // also counts as no repeat.
        if (mModificationMode == 1) {
            mEditedEventModel.rRule = null;
        } else {
            if (mEventRecurrence != null && mEventRecurrence.freq != 0) {
                mEditedEventModel.rRule = mEventRecurrence.toString();
            } else {
                mEditedEventModel.rRule = null;
            }
        }

        // 새 주간 반복 일정의 시작일이 반복 요일이 아니면 다음 반복 요일로 옮긴다
        if (mEditedEventModel.rRule != null) {
            if ((mEventRecurrence.freq == EventRecurrence.WEEKLY) && mIsNewEvent) {
                boolean needToChangeStartTime = true;
                // Example: a start on Wednesday with BYDAY=MO,FR matches none of the days. The
                // Calendar is stepped one day at a time, Thursday then Friday, stopping at Friday.
                // Start and end both move by the same two-day shift, so the duration is kept.
                for (int i = 0; i < mEventRecurrence.byday.length; i++) {
                    if (EventRecurrence.day2TimeDay(mEventRecurrence.byday[i]) == mStartTime.weekDay) {
                        needToChangeStartTime = false;

                    }
                }

                if (needToChangeStartTime) {
                    // normalize(false) returns the start in millis, which is used to build a
                    // Calendar in the app's zone.
                    Calendar cal = TimeUtils.getTimeWithTimezone(mActivity, mStartTime.normalize(false));
                    boolean isComplete = false;
                    for (int i = 0; i < 7; i++) {
                        if (!isComplete) {
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                            for (int k = 0; k < mEventRecurrence.bydayCount; k++) {
                                if (cal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(mEventRecurrence.byday[k])) {
                                    isComplete = true;
                                    break;
                                }
                            }
                        }

                    }

                    long shift = cal.getTimeInMillis() - mStartTime.toMillis(false);
                    mStartTime.set(cal.getTimeInMillis());
                    mStartTime.normalize(true);
                    mEndTime.set(mEndTime.toMillis(false) + shift);
                    mEndTime.normalize(true);
                }

            }
        }

        // lunar repeat
        if (mLunarTime != null) {
            // A lunar repeat is saved as an explicit date list. The chosen solar date is turned
            // into its lunar day, month, year and leap flag, then converted back to a solar date
            // for each lunar year from that one up to 2060. Each result is written with format2445
            // and joined by commas into rDate; a conversion that returns year 0 at index 2 is
            // skipped. Time.set(day, month, year) marks the Time all-day, so the entries are
            // date-only values.
            StringBuilder sb = new StringBuilder();
            float offset = TimeUtils.getOffsetForLunar(getActivity());
            Time tempTime = new Time(mLunarTime);
            int[] lunarDate = LunarUtils.convertSolar2Lunar(mLunarTime.monthDay, mLunarTime.month + 1, mLunarTime.year, offset);
            int year = lunarDate[2], lunarMonth = lunarDate[1], lunarDay = lunarDate[0], leapMonth = lunarDate[3];
            final int MAX_YEAR_ALLOWD_LUNAR = 2060;
            while (year <= MAX_YEAR_ALLOWD_LUNAR) {
                int[] solarDate = LunarUtils.convertLunar2Solar(lunarDay, lunarMonth, year, leapMonth, offset);
                if (solarDate[2] != 0) {
                    tempTime.set(solarDate[0], solarDate[1] - 1, solarDate[2]);
                    tempTime.normalize(true);
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(tempTime.format2445());
                }
                year += 1;
            }
            mEditedEventModel.rDate = sb.toString();
        } else {
            mEditedEventModel.rDate = null;
        }

        // All-day events are stored at UTC midnight. The start keeps its date fields with the time
        // zeroed in UTC, and the end is moved one day on and zeroed, with at least one day
        // enforced. A start and end on the same day D give D 00:00 to D+1 00:00 UTC. Timed events
        // are recomputed in mTimezone with seconds dropped.
        long currentStartMillis;
        long currentEndMillis;

        if (mEditedEventModel.allDay) { // 하루종일(or 종일) 일정은 UTC time으로 세팅한다.
            mTimezone = Time.TIMEZONE_UTC;
            mStartTime.timezone = Time.TIMEZONE_UTC;
            mStartTime.hour = 0;
            mStartTime.minute = 0;
            mStartTime.second = 0;
            currentStartMillis = mStartTime.normalize(true);

            // end time moves to 0 hour of the next day
            mEndTime.set(mEndTime.toMillis(true) + DateUtils.DAY_IN_MILLIS);
            mEndTime.timezone = Time.TIMEZONE_UTC;
            mEndTime.hour = 0;
            mEndTime.minute = 0;
            mEndTime.second = 0;
            currentEndMillis = mEndTime.normalize(true);
            // Guards the minimum length: an end that is not at least one day after the start is
            // set to exactly one day after it.
            if (currentEndMillis < (currentStartMillis + DateUtils.DAY_IN_MILLIS)) {
                currentEndMillis = currentStartMillis + DateUtils.DAY_IN_MILLIS;
            }
        } else {
            mStartTime.timezone = mTimezone;
            // force update on set
            mStartTime.set(mStartTime.toMillis(true));
            // drop seconds
            mStartTime.second = 0;
            mStartTime.normalize(true);

            mEndTime.timezone = mTimezone;
            // force update on set
            mEndTime.set(mEndTime.toMillis(true));
            // drop seconds
            mEndTime.second = 0;
            mEndTime.normalize(true);
            currentStartMillis = mStartTime.toMillis(true);
            currentEndMillis = mEndTime.toMillis(true);
        }

        // For all-day events this is UTC, set just above.
        mEditedEventModel.eventTimeZone = mTimezone;
        DebugUtils.d(TAG, "mTimezone=" + mTimezone);
        mEditedEventModel.dTstart = currentStartMillis;
        mEditedEventModel.dTend = currentEndMillis;

        // attendees
        mAttendees.addAttendeeAfterInput();
        // Any attendee makes the response row visible. A visible row means the checked radio
        // button is stored as selfAttendeeStatus through getResponseFromButtonId.
        if (mAttendees.getAttendeeList().size() > 0) {
            mResponseContainer.setVisibility(View.VISIBLE);
        }

        if (mResponseContainer.getVisibility() == View.VISIBLE) {
            RadioGroup responseValueGroup = (RadioGroup) getView().findViewById(R.id.response_value);
            final int response = getResponseFromButtonId(responseValueGroup.getCheckedRadioButtonId());
            mEditedEventModel.selfAttendeeStatus = response;
        }

        // reminders
        final int numReminders = mRemindersContainer.getChildCount();

        // Rows without a reminder_minutes button are skipped. Rows repeating an earlier row's
        // minutes are dropped, so rows for 10, 10 and 30 minutes save as 10 and 30. hasAlarm is
        // set whenever the container has any row.
        mEditedEventModel.reminders.clear();
        ArrayList<Integer> existReminder = new ArrayList<Integer>();
        if (numReminders > 0) {
            for (int i = 0; i < numReminders; i++) {
                LinearLayout reminderItem = (LinearLayout) mRemindersContainer.getChildAt(i);
                Button reminderMinutes = (Button) reminderItem.findViewById(R.id.reminder_minutes);
                if (reminderMinutes != null) {
                    final ReminderModel reminder = (ReminderModel) reminderMinutes.getTag();
                    if (existReminder.contains(reminder.minutes)) {
                        continue;
                    } else {
                        mEditedEventModel.reminders.add(reminder);
                        existReminder.add(reminder.minutes);
                    }
                }
            }
            mEditedEventModel.hasAlarm = true;
        }

        mEditedEventModel.attendees.clear();

        // Attendees are copied only for calendars that CommonUtils.isGoogleCalendarAccount
        // accepts, and not when the owner is the sole attendee: [owner] saves no attendees, while
        // [owner, b] saves both. With no attendees left, or only the owner, the self status below
        // is reset to 0.
        boolean isGoogleService = CommonUtils.isGoogleCalendarAccount((CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition));

        // 참석자가 mine 만 남았을 때
        if ((mAttendees.getAttendeeList().size() != 1 || !((AttendeeModel) mAttendees.getAttendeeList().get(0)).email.equals(mEditedEventModel.calendarModel.ownerAccount)) && isGoogleService) {

            for (int i = 0; i < mAttendees.getAttendeeList().size(); i++) {
                AttendeeModel attendeeModel = (AttendeeModel) mAttendees.getAttendeeList().get(i);
                mEditedEventModel.attendees.add(attendeeModel);
            }
        }

        if (mEditedEventModel.attendees.size() == 0
                || (mEditedEventModel.attendees.size() == 1 && mEditedEventModel.attendees.get(0).email.equals(mEditedEventModel.calendarModel.ownerAccount))) {
            mEditedEventModel.selfAttendeeStatus = 0;
        }
        mEditedEventModel.hasAttendeeData = true;

    }

    /**
     * Reads the selected timezone row into mTimezone. The row whose id is "default_tmz" means the
     * device's current zone, and any other row means its own Olson id. The button label and the
     * reminder helper follow. Callers relabel mStartTime and mEndTime themselves.
     */
    private void populateTimezones() {
        if (mSelectedTimezonePosition == -1) {
            mSelectedTimezonePosition = 0;
        }
        TimeZoneAdapter.TimeZoneRow model = (TimeZoneAdapter.TimeZoneRow) mTimeZoneAdapter.getItem(mSelectedTimezonePosition);
        if (model.olsonId == "default_tmz") { // default tz
            mTimezone = Time.getCurrentTimezone();
        } else {
            mTimezone = model.olsonId;
        }
        mEventTimeZone.setText(model.toString());
        mReminderHelper.setTimeZone(mTimezone);
    }

    /**
     * Shows both ends of the event in mTimezone. setDate and setTime also show or hide the
     * app-zone rows.
     */
    private void populateDate() {
        setDate(mFromDate, mStartTime.toMillis(false));
        setTime(mFromTime, mStartTime.toMillis(false));
        setDate(mToDate, mEndTime.toMillis(false));
        setTime(mToTime, mEndTime.toMillis(false));

    }

    /**
     * Shows the rule text for the current start. The clear icon is shown at alpha 100 only while
     * the model has a rule string, and hidden at alpha 0 otherwise; the touch handler checks
     * exactly this with isVisible. An occurrence with an originalSyncId gets the field disabled.
     */
    private void populateRepetition() {
        RecurAbstractPickerView.applyDate(getActivity(), mEventRecurrence, mStartTime);

        String repeatitionText = RecurAbstractPickerView.getRecurText(getActivity(), mEventRecurrence, mStartTime);

        if (mEditedEventModel.rRule == null) {
            mRepetitionDelete.setVisible(false, false);
            mRepetitionDelete.setAlpha(0);
        } else {
            mRepetitionDelete.setVisible(true, false);
            mRepetitionDelete.setAlpha(100);
        }
        mRepetitionSpinner.setText(repeatitionText);

        if (mEditedEventModel.originalSyncId != null) {
            mRepetitionSpinner.setEnabled(false);
        }

    }

    private boolean isWeekdayEvent() {
        return (mStartTime.weekDay != Time.SATURDAY && mStartTime.weekDay != Time.SUNDAY);
    }

    private boolean isCustomRecurrence() {
        if (mEventRecurrence.until != null || (mEventRecurrence.interval != 0 && mEventRecurrence.interval != 1) || mEventRecurrence.count != 0) {
            return true;
        }
        boolean isCustom = true;
        if (mEventRecurrence.freq != 0) {
            switch (mEventRecurrence.freq) {
            case EventRecurrence.DAILY:
            case EventRecurrence.YEARLY:
                isCustom = false;
                break;
            case EventRecurrence.WEEKLY:
                if (!mEventRecurrence.repeatsOnEveryWeekDay() || !isWeekdayEvent()) {
                    if (mEventRecurrence.bydayCount != 1) {
                        isCustom = true;
                    } else {
                        isCustom = false;
                    }
                } else {
                    isCustom = false;
                }
                break;
            case EventRecurrence.MONTHLY:
                if (!mEventRecurrence.repeatsMonthlyOnDayCount() && (mEventRecurrence.bydayCount != 0 || mEventRecurrence.bymonthdayCount != 1 || !(mEventRecurrence.bymonthday[0] > 0))) {
                    isCustom = true;
                } else {
                    isCustom = false;
                }
                break;
            }
        } else {
            isCustom = false;
        }

        return isCustom;
    }

    /**
     * Picking a calendar updates the header. Attendee fields are shown only for accounts that
     * CommonUtils.isGoogleCalendarAccount accepts, and the response row reappears only if
     * attendees already exist. The model's calendar is updated from the position later, in
     * fillModel.
     */
    private void showDialogCalendars() {
        CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(getActivity());
        builder.setTitle(R.string.event_calendar);

        builder.setAdapter(mCalendarListAdapter);
        builder.setSelection(mSelectedCalendarPosition);
        builder.setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

            @Override
            public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                // 3: single choice item
                if (whichButtonType == 3) {
                    mSelectedCalendarPosition = itemPosition;
                    populateCalendarInfoView();
                    CalendarModel calendarItem = (CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition);
                    boolean isGoogleService = CommonUtils.isGoogleCalendarAccount(calendarItem);
                    if (isGoogleService) {
                        mAttendeeLayout.setVisibility(View.VISIBLE);
                        mAttendeeTitle.setVisibility(View.VISIBLE);

                        // 참석자 선택에 따라 노출하자.
                        if (mAttendees != null && mAttendees.getAttendeeList().size() > 0) {
                            mResponseContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mResponseContainer.setVisibility(View.GONE);
                        mAttendeeLayout.setVisibility(View.GONE);
                        mAttendeeTitle.setVisibility(View.GONE);
                    }

                }
            }

        });

        Dialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Builds a new picker each time, seeded with the model's rule string and the start. A callback
     * with a null recurrence keeps the current rule. Either way the clear icon is updated from the
     * model's rule.
     */
    private void showDialogRepetition() {

        mRecurrencyPicker = new RecurrencyPicker();
        Bundle args = new Bundle();
        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "rule=" + mEditedEventModel.rRule);
        args.putString("picker_rule", mEditedEventModel.rRule);
        args.putLong("picker_start", mStartTime.toMillis(false));
        mRecurrencyPicker.setArguments(args);

        mRecurrencyPicker.setOnDialogClickListener(new RecurrencyPicker.DialogClickListener() {

            @Override
            public void setRule(String repeatitionText, EventRecurrence repeatEvent) {

                DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "rule=" + repeatitionText);
                if (repeatEvent != null) {
                    mEventRecurrence = repeatEvent;
                    mEditedEventModel.rRule = mEventRecurrence.toString();
                    mRepetitionSpinner.setText(repeatitionText);
                }
                if (mEditedEventModel.rRule == null) {
                    mRepetitionDelete.setVisible(false, false);
                    mRepetitionDelete.setAlpha(0);
                } else {
                    mRepetitionDelete.setVisible(true, false);
                    mRepetitionDelete.setAlpha(100);
                }
            }
        });

        mRecurrencyPicker.show(getActivity().getSupportFragmentManager(), "RecurrencyPicker");

    }

    /**
     * Picking a zone relabels both times without converting. normalize(true) keeps the wall-clock
     * fields, so 10:00 in the old zone becomes 10:00 in the new one, a different instant.
     * populateDate then redraws the buttons.
     */
    private void showDialogTimezones() {
        CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(getActivity());
        builder.setTitle(R.string.event_timezone);
        builder.setAdapter(mTimeZoneAdapter);
        builder.setSelection(mSelectedTimezonePosition);
        builder.setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

            @Override
            public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                // 3: single choice item
                if (whichButtonType == 3) {
                    mSelectedTimezonePosition = itemPosition;
                    populateTimezones();
                    mStartTime.timezone = mTimezone;
                    mStartTime.normalize(true);
                    mEndTime.timezone = mTimezone;
                    mEndTime.normalize(true);
                    populateDate();
                }
            }

        });

        Dialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Writes the full date in the event zone. With a Korean locale the short lunar date is
     * appended in parentheses, smaller and in a second colour; the spans start at date.length() +
     * 1 to skip the space. When the app's zone differs from mTimezone, the same instant is also
     * shown in the app zone under the matching end. When the zones match, both app-zone rows are
     * hidden.
     */
    private void setDate(TextView target, long millis) {
        Context context = getActivity();
        String date = CommonUtils.getFullDateTime(context, millis, mTimezone);

        if (DeviceUtils.isKoreaLocale(context)) {
            Time koreaDate = new Time(mTimezone);
            koreaDate.set(millis);
            String lunaText = LunarUtils.toShortString(koreaDate, TimeUtils.getOffsetForLunar(context, false), context.getResources());
            if (!TextUtils.isEmpty(lunaText)) {
                SpannableStringBuilder builder = new SpannableStringBuilder(date + " (" + lunaText + ")");
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#8090b0")), date.length() + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new AbsoluteSizeSpan(CommonUtils.convertDipToPixels(context, 12)), date.length() + 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                target.setText(builder);
            } else {
                target.setText(date);
            }
        } else {
            target.setText(date);
        }

        String appTimeZone = TimeUtils.getTimeZone(context);

        if (!appTimeZone.equals(mTimezone)) {// local time and app's time is different.
            TextView atTimeZone = null;
            if (target == mFromDate) {
                mFromAppTimeZone.setVisibility(View.VISIBLE);
                atTimeZone = (TextView) mFromAppTimeZone.findViewById(R.id.from_date_app_timezone);
            } else if (target == mToDate) {
                mToAppTimeZone.setVisibility(View.VISIBLE);
                atTimeZone = (TextView) mToAppTimeZone.findViewById(R.id.to_date_app_timezone);
            }
            if (atTimeZone != null) {
                String dateatTimeZone = CommonUtils.getFullDateTime(context, millis, appTimeZone);
                atTimeZone.setText(dateatTimeZone);
            }

        } else {

            mFromAppTimeZone.setVisibility(View.GONE);
            mToAppTimeZone.setVisibility(View.GONE);
        }
    }

    /**
     * Formats only the time. 0x1 and 0x80 are the values of DateUtils.FORMAT_SHOW_TIME and
     * FORMAT_24HOUR, and the second is added when the device uses 24-hour time. The app-zone copy
     * gets a GMT suffix from the zone's raw offset in whole hours: -18000000 ms gives "GMT -5:00"
     * and 32400000 gives "GMT +9:00". The plus sign is added only for offsets of zero or more.
     */
    private void setTime(TextView target, long millis) {
        Context context = mActivity;
        int timeFlag = 0x1;
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            timeFlag = timeFlag | 0x80;
        }
        String time = TimeUtils.formatDateRange(getActivity(), millis, timeFlag, mTimezone);

        target.setText(time);

        String appTimeZone = TimeUtils.getTimeZone(getActivity());

        if (!appTimeZone.equals(mTimezone)) {// local time and app's time is different.
            TextView atTimeZone = null;
            if (target == mFromTime) {
                mFromAppTimeZone.setVisibility(View.VISIBLE);
                atTimeZone = (TextView) mFromAppTimeZone.findViewById(R.id.from_time_app_timezone);
            } else if (target == mToTime) {
                mToAppTimeZone.setVisibility(View.VISIBLE);
                atTimeZone = (TextView) mToAppTimeZone.findViewById(R.id.to_time_app_timezone);
            }
            if (atTimeZone != null) {
                String timeatTimeZone = TimeUtils.formatDateRange(getActivity(), millis, timeFlag, appTimeZone);
                TimeZone timezoneAtAppTimeZone = TimeZone.getTimeZone(appTimeZone);
                String timeGMT = String.valueOf((timezoneAtAppTimeZone.getRawOffset() / 1000 / 60 / 60));
                String timeGMTString = timezoneAtAppTimeZone.getRawOffset() < 0 ? "" : "+";
                timeatTimeZone = timeatTimeZone + " GMT " + timeGMTString + timeGMT + ":00";
                atTimeZone.setText(timeatTimeZone);
            }

        } else {

            mFromAppTimeZone.setVisibility(View.GONE);
            mToAppTimeZone.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the recurring-edit dialog. It also reapplies the view states, since modes 1 and
     * 2 lock the calendar choice.
     */
    public void setModificationMode(int modificationMode) {
        mModificationMode = modificationMode;
        setViewStates();
    }

    /**
     * Locks the calendar chooser when an existing event is edited in mode 1 (this occurrence) or
     * mode 2 (this and following). The repeat field is enabled only when the model has no
     * originalSyncId. It also reapplies the all-day layout and shows the done button.
     */
    private void setViewStates() {
        if (!mIsNewEvent && (mModificationMode == 2 || mModificationMode == 1)) {
            mCalendarInfo.setEnabled(false);
            mCalendarInfoView.setEnabled(false);
        }

        if (mEditedEventModel != null) {
            if (mEditedEventModel.originalSyncId == null) {
                mRepetitionSpinner.setEnabled(true);
            } else {
                mRepetitionSpinner.setEnabled(false);

            }
        }

        setAllDayViewsVisibility(mAllDay.isChecked());

        ImageButton button = ((EventEditActionBar) getActionBar()).getDoneButton();
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Token 16 with no URI starts the chain. Results arrive through the EventModelListener
     * callbacks below, and onFinishQueryCalendarList asks for the event itself when editing.
     */
    private void startQuery() {
        mEventModelHelper.startQuery(16, null);

    }

    /**
     * Keeps an untouched copy as the original and edits a second copy. The edited start is the
     * occurrence from the arguments, and its end comes from mEndTime. When the event's calendar is
     * not listed, the position falls back to the default calendar, then to 0. The recurring-edit
     * choice follows, or setEventModel directly for a single event.
     */
    @Override
    public void onFinishQueryMode(EventModel eventModel) {
        mEventId = eventModel.id;

        mOriginalEventModel = new EventModel(eventModel);
        mEditedEventModel = new EventModel(eventModel); // 복제된 이벤트모델
        mEditedEventModel.originalStart = mStartMillis;
        mEditedEventModel.dTstart = mStartMillis;
        mEditedEventModel.originalEnd = mOriginalEventModel.dTend;
        mEditedEventModel.dTend = mEndTime.toMillis(true);

        int calendarPosition = mCalendarListAdapter.getCalendarPositionWithCalendarId(eventModel.calendarModel.id);
        if (calendarPosition >= 0) {
            mSelectedCalendarPosition = calendarPosition;
        } else {
            mSelectedCalendarPosition = mCalendarListAdapter.getCalendarPositionWithCalendarId(mDefaultCalendarId);
            mSelectedCalendarPosition = (mSelectedCalendarPosition == -1) ? 0 : mSelectedCalendarPosition;
        }

        DebugUtils.d(TAG, "rule=" + mEditedEventModel.rRule);
        displayRecurringCheckDialog(mEditedEventModel);

    }

    /**
     * With calendars available, an edit queries the event by its content URI (token 2). A new
     * event selects the default calendar, or the first when the default is missing, and fills the
     * form through setEventModel(null). With no calendars, a dialog appears: OK sets a result
     * built by CalendarActivity.getMoveResultCodeAndBindData and finishes, and any dismissal
     * finishes the activity too.
     */
    @Override
    public void onFinishQueryCalendarList(ArrayList<CalendarModel> list) {
        if (mCalendarListAdapter == null) {
            mCalendarListAdapter = new CalendarListAdapter(getActivity());
        }

        if (list.size() > 0) {
            mCalendarListAdapter.setCalendarModel(list);
            mCalendarInfoView.setEnabled(true);
            mCalendarInfo.setEnabled(true);
            if (!mIsNewEvent) {
                Uri uri = ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, mEventId);
                mEventModelHelper.startQuery(2, uri);
            } else {
                if (mEditedEventModel == null) {
                    mEditedEventModel = new EventModel();
                }
                mSelectedCalendarPosition = mCalendarListAdapter.getCalendarPositionWithCalendarId(mDefaultCalendarId);
                mSelectedCalendarPosition = (mSelectedCalendarPosition == -1) ? 0 : mSelectedCalendarPosition;

                final CalendarModel calendarItem = (CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition);
                mEditedEventModel.calendarModel = calendarItem;
                setEventModel(null);
            }
        } else {
            CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(getActivity());
            builder.setMessage(R.string.alert_all_calendars_hidden).setNegativeButtonText(R.string.close)
                    .setPositiveButtonText(R.string.ok).setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

                        @Override
                        public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                            dialog.dismiss();
                            BasePopupCalendarActivity thisActivity = (BasePopupCalendarActivity) getActivity();
                            // 1: positive button
                            if (whichButtonType == 1) {
                                Intent data = new Intent();
                                int resultCode = CalendarActivity.getMoveResultCodeAndBindData(thisActivity, data, 8, -1L);
                                thisActivity.setActivityResult(resultCode, data);
                            }
                            if (thisActivity != null) {
                                thisActivity.finish();
                            }
                        }
                    }).setCustomPopupDialogOnDismissListener(new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {

                        @Override
                        public void onDismiss(int whichButtonType, int itemPosition) {
                            Activity thisActivity = getActivity();
                            if (thisActivity != null) {
                                thisActivity.finish();
                            }
                        }
                    });
            Dialog popupDialog = builder.create();
            popupDialog.show();
        }
    }

    /**
     * Shows the selected calendar's name and colour, but only while the header is visible.
     */
    private void populateCalendarInfoView() {

        if (mCalendarInfoView != null && mCalendarInfoView.getVisibility() == View.VISIBLE) {
            final CalendarModel calendarItem = (CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition);
            mCalendarInfo.setText(calendarItem.calendarDisplayName);
            mCalendarInfoView.setBackgroundColor(CommonUtils.getHexColor(calendarItem.calendarColor));
        }
    }

    /**
     * A null model (a new event) only selects the timezone row and refreshes the views. Otherwise
     * the stored instants are shown in the event's zone and the rule is parsed, with an invalid
     * rule replaced by an empty one. A stored all-day event in UTC, kept as D 00:00 to D+1 00:00
     * by fillModel, is relabelled to the app zone with its end moved back a day, so it shows on
     * day D from 7:00 to 8:00.
     */
    private void setEventModel(EventModel eventModel) {

        if (eventModel != null) {
            long begin = eventModel.dTstart;
            long end = eventModel.dTend;
            mTimezone = eventModel.eventTimeZone;
            if (begin > 0) {
                mStartTime.timezone = mTimezone;
                mStartTime.set(begin);
                mStartTime.normalize(true);
            }
            if (end > 0) {
                mEndTime.timezone = mTimezone;
                mEndTime.set(end);
                mEndTime.normalize(true);
            }

            if (!TextUtils.isEmpty(eventModel.rRule)) {
                try {
                    mEventRecurrence.parse(eventModel.rRule);
                } catch (EventRecurrence.InvalidFormatException e) {
                    mEventRecurrence = new EventRecurrence();
                }
            }

            if (eventModel.originalSyncId != null) {
                mRepetitionSpinner.setEnabled(false);
            } else {
                mRepetitionSpinner.setEnabled(true);
            }

            mIsAllDay = false;
            if (eventModel.allDay) {
                mAllDay.setChecked(true);
                mTimezone = TimeUtils.getTimeZone(getActivity());
                mStartTime.timezone = mTimezone;
                mStartTime.hour = DEFAULT_START_TIME;
                mStartTime.normalize(true);

                mEndTime.timezone = mTimezone;
                mEndTime.monthDay--;
                mEndTime.hour = DEFAULT_END_TIME;
                mEndTime.normalize(true);

            } else {
                mAllDay.setChecked(false);
            }

            mEventTitleLayout.setText(eventModel.title);
            setDescriptionText(eventModel.description);
            mEventLocationLayout.setText(eventModel.eventLocation);
            // lunar repeat edit layout
            if (LunarUtils.isLunarRepeat(eventModel.rDate, TimeUtils.getOffsetForLunar(getActivity()))) {
                // A rDate that LunarUtils recognises as a lunar repeat makes mLunarTime a copy of
                // the start. populateLunarRepeat then shows it and forces all-day on.
                mLunarTime = new Time(mStartTime);
            }
        }

        // Finds the row of mTimezone in the adapter; populateTimezones maps -1 to the first row.
        mSelectedTimezonePosition = mTimeZoneAdapter.getRowById(mTimezone);

        updateViews();
    }

    /**
     * Splits a sticker off the description, and uses it only when no sticker is set yet. Text that
     * is blank after the sticker is removed becomes an empty field. A null or empty argument
     * leaves the field as it is.
     */
    private void setDescriptionText(String text) {
        if (!TextUtils.isEmpty(text)) {
            Pair<String, String> descWithSticker = mStickerHelper.parseTitleWithSticker(text);
            setSticker((DStringUtils.isEmpty(mSticker)) ? descWithSticker.second : mSticker);

            String s = (descWithSticker.first != null && !TextUtils.isEmpty(descWithSticker.first.trim())) ? descWithSticker.first : "";
            mDescriptionLayout.setText(s);
        }

    }

    /**
     * Swaps the loading text for the form, then fills each section. populateLunarRepeat runs last
     * because an active lunar repeat overrides what the earlier steps set: it forces all-day on
     * and hides and clears the repeat rule.
     */
    private void updateViews() {
        mLoadingView.setVisibility(View.GONE);
        mScrollContainer.setVisibility(View.VISIBLE);

        populateCalendarInfoView();
        populateAttendees();
        populateResponse();
        populateDate();
        populateReminders();
        populateRepetition();
        populateTimezones();
        setViewStates();

        // lunar repeat edit layout
        populateLunarRepeat();
    }

    private ViewGroup mAttendeeLayout;
    private TextView mAttendeeTitle;

    /**
     * Attendee fields are shown only for accounts that CommonUtils.isGoogleCalendarAccount
     * accepts. For an existing event with attendee data, the bubbles are replaced by the model's
     * attendees. The calendar owner is marked isMine by a case-insensitive email match.
     */
    private void populateAttendees() {
        CalendarModel calendarItem = (CalendarModel) mCalendarListAdapter.getItem(mSelectedCalendarPosition);
        boolean isGoogleService = CommonUtils.isGoogleCalendarAccount(calendarItem);

        int visible = (isGoogleService) ? View.VISIBLE : View.GONE;
        mAttendeeLayout.setVisibility(visible);
        mAttendeeTitle.setVisibility(visible);

        if (!mIsNewEvent && mEditedEventModel != null && mEditedEventModel.hasAttendeeData) {

            for (AttendeeModel attendee : mEditedEventModel.attendees) {
                if (mEditedEventModel.calendarModel.ownerAccount.equalsIgnoreCase(attendee.email)) {
                    attendee.isMine = true;
                }
            }

            mAttendees.removeAllAttendeeModel();
            mAttendees.setText("");

            mAttendees.addAttendeeModel(mEditedEventModel.attendees);
        }

    }

    /**
     * Track keyboard visibility and title focus; the recent-sticker strip is shown only while both
     * are true.
     */
    private boolean mIsKeyboardShow = false;
    private boolean mIsFocusTitle = false;

    /**
     * The response row is hidden in four cases: a calendar that cannot be modified, an organizer
     * with attendee data and at most one attendee, an organizer whose calendar does not let
     * organizers respond, and a new event. Otherwise the stored self status checks its radio
     * button.
     */
    private void populateResponse() {
        EventModel event = mEditedEventModel;

        final boolean isOrganizer = event.isOrganizer;
        final boolean ownerCanRespond = event.calendarModel.canOrganizerRespond;
        final int numOfAttendees = event.attendees.size();
        final boolean hasAttendeeData = event.hasAttendeeData;
        final boolean canModifyCalendar = event.canModifyCalendar();

        if (!canModifyCalendar || (hasAttendeeData && isOrganizer && numOfAttendees <= 1)
                || (isOrganizer && !ownerCanRespond) || mIsNewEvent) {
            CommonUtils.setVisibilityCommon(mResponseContainer, R.id.response_container, View.GONE);
        } else {
            CommonUtils.setVisibilityCommon(mResponseContainer, R.id.response_container, View.VISIBLE);

            // Get the current response
            final int response = event.selfAttendeeStatus;

            // Update the UI
            final int buttonToCheck = findButtonIdForResponse(response);

            RadioGroup radioGroup = (RadioGroup) mResponseContainer.findViewById(R.id.response_value);
            radioGroup.check(buttonToCheck);
        }
    }

    /**
     * Maps a stored status to a radio button: 1 is yes, 2 is no and 4 is maybe, the accepted,
     * declined and tentative values of CalendarContract.Attendees. Any other value, including 0,
     * checks yes.
     */
    public static int findButtonIdForResponse(int response) {
        int buttonToCheck = 0;
        switch (response) {
        case 1:
            buttonToCheck = R.id.response_yes;
            break;
        case 2:
            buttonToCheck = R.id.response_no;
            break;
        case 4:
            buttonToCheck = R.id.response_maybe;
            break;
        default:
            buttonToCheck = R.id.response_yes;
            break;
        }
        return buttonToCheck;
    }

    /**
     * Reverse of findButtonIdForResponse, where an unknown id gives 0. The two do not round-trip
     * for 0: status 0 checks yes, which is saved back as 1.
     */
    public static int getResponseFromButtonId(int buttonId) {
        int response;
        if (buttonId == R.id.response_yes) {
            response = 1;
        } else if (buttonId == R.id.response_maybe) {
            response = 4;
        } else if (buttonId == R.id.response_no) {
            response = 2;
        } else {
            response = 0;
        }
        return response;
    }

    /**
     * ReminderHelper fills the rows from the model. The section is hidden when the calendar cannot
     * take reminders, and the add button then follows the row count.
     */
    private void populateReminders() {
        final EventModel event = mEditedEventModel;
        mReminderHelper.populateReminders(mIsNewEvent, event);

        if (!event.calendarModel.canAddReminders()) {
            mRemindersLayout.setVisibility(View.GONE);
        } else {
            mRemindersLayout.setVisibility(View.VISIBLE);
        }
        updateReminderContainer();
    }

    /**
     * Switches between date-only and date-and-time display and records the state in mIsAllDay. An
     * end exactly at midnight is redrawn; in all-day mode it is first pulled up to the start if it
     * lies before it. Turning all-day on hides the time buttons, the app-zone time rows and the
     * timezone row.
     */
    private void setAllDayViewsVisibility(boolean isChecked) {
        TextView timeZoneFrom = (TextView) mFromAppTimeZone.findViewById(R.id.from_time_app_timezone);
        TextView timeZoneTo = (TextView) mToAppTimeZone.findViewById(R.id.to_time_app_timezone);

        long millis;
        if (isChecked) {    // 하루종일(종일) 일 때
            if (mEndTime.hour == 0 && mEndTime.minute == 0) {
                millis = mEndTime.normalize(true);

                // Do not allow an event to have an end time before the start
                // time
                if (mEndTime.before(mStartTime)) {
                    mEndTime.set(mStartTime);
                    millis = mEndTime.normalize(true);
                }
                setDate(mToDate, millis);
                setTime(mToTime, millis);
            }

            // Hide everything in the first box except the date
            timeZoneFrom.setVisibility(View.GONE);
            timeZoneTo.setVisibility(View.GONE);
            mFromTime.setVisibility(View.GONE);
            mToTime.setVisibility(View.GONE);
            mEventTimeZoneLayout.setVisibility(View.GONE);

        } else {
            if (mEndTime.hour == 0 && mEndTime.minute == 0) {
                millis = mEndTime.normalize(true);
                setDate(mToDate, millis);
                setTime(mToTime, millis);
            }

            // Show everything on the first row
            timeZoneFrom.setVisibility(View.VISIBLE);
            timeZoneTo.setVisibility(View.VISIBLE);


            mFromTime.setVisibility(View.VISIBLE);
            mToTime.setVisibility(View.VISIBLE);
            mEventTimeZoneLayout.setVisibility(View.VISIBLE);
        }

        mIsAllDay = isChecked;
    }

    @Override
    public ActionBar onCreateActionBar() {
        ActionBar actionBar = new EventEditActionBar(getActivity());
        actionBar.setOnActionBarEventListener(this);
        return actionBar;
    }

    /**
     * initLoader reuses the loader with id 0 if it already exists on the activity's LoaderManager.
     * Contacts are therefore loaded once and redelivered to onLoadFinished on later resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

    }

    /**
     * Reads the picked fields and returns the hour to 24-hour form with TimeUtils.to24HourFormat.
     * The values are applied through onDateTimeSet. Dialogs other than DateTimePicker are only
     * logged.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        if (dialogFragment instanceof DateTimePicker) {
            DateTimePicker dateTimeDialog = (DateTimePicker) dialogFragment;
            int year = dateTimeDialog.datePickerView.year;
            int month = dateTimeDialog.datePickerView.month;
            int date = dateTimeDialog.datePickerView.date;

            int hour = dateTimeDialog.timePickerView.hour;
            int minute = dateTimeDialog.timePickerView.minute;
            boolean isAm = dateTimeDialog.timePickerView.isAm;
            hour = TimeUtils.to24HourFormat(hour, isAm);
            onDateTimeSet(year, month, date, hour, minute);
            dateTimeDialog.dismiss();
        } else {
            final IllegalArgumentException e = new IllegalArgumentException("illegal dialog instance : " + (dialogFragment != null ? dialogFragment.getClass().getCanonicalName() : "null"));
            DebugUtils.e(TAG, e, new Object[0]);
        }

    }

    /**
     * Shows the lunar repeat state. With no lunar date and a negative lunar offset from TimeUtils,
     * the whole section is hidden. Setting a lunar date saves the all-day state and the current
     * rule, forces all-day on, and hides the all-day and repeat rows; clearing it restores both. A
     * weekly timed event given a lunar date becomes all-day with no rule, and clearing the date
     * brings back the weekly rule and timed mode.
     */
    private void populateLunarRepeat() {
        Time lunarTime = this.mLunarTime;
        float lunarOffset = TimeUtils.getOffsetForLunar(getActivity());
        boolean hasLunarTime = lunarTime != null;
        if (!hasLunarTime && lunarOffset < 0) {
            // hide lunar option
            mLunarRepeatLayout.setVisibility(View.GONE);
        } else {
            // show text value or hide
            mLunarRepeatAdd.setVisibility(hasLunarTime ? View.GONE : View.VISIBLE);
            if (hasLunarTime) {
                // Saved only on the first call while the lunar repeat is active. Repeated
                // refreshes from onDateTimeSet therefore do not overwrite it with the forced
                // all-day value.
                if (mWasAllDay == null) {
                    mWasAllDay = mAllDay.isChecked();
                }
                mAllDay.setChecked(true);
            } else if (mWasAllDay != null) {
                mAllDay.setChecked(mWasAllDay);
                mWasAllDay = null;
            }
            mAllDayLayout.setVisibility(hasLunarTime ? View.GONE : View.VISIBLE);
            if (hasLunarTime) { // hide repetition
                // Once the lunar date is active both values are already null, so a later call
                // leaves the stash alone.
                if (mEventRecurrence != null || mEditedEventModel.rRule != null) {
                    mOldEventRecurrence = mEventRecurrence;
                    mOldRRule = mEditedEventModel.rRule;
                }
                mEventRecurrence = null;
                mEditedEventModel.rRule = null;
            } else if (mOldEventRecurrence != null && mOldRRule != null) {
                mEventRecurrence = mOldEventRecurrence;
                mEditedEventModel.rRule = mOldRRule;
                mOldEventRecurrence = null;
                mOldRRule = null;
                populateRepetition();
            }
            mRepetitionLayout.setVisibility(hasLunarTime ? View.GONE : View.VISIBLE);

            mLunarRepeatEditLayout.setVisibility(hasLunarTime ? View.VISIBLE : View.GONE);
            if (hasLunarTime) {
                CharSequence toRepeatString = LunarUtils.toRepeatString(lunarTime, lunarOffset, getResources());
                mLunarRepeatEdit.setText(toRepeatString);
            }
        }
    }

    /**
     * Opens the date-only picker on the start date with the lunar flag set. Its result is applied
     * as a start change and also becomes mLunarTime.
     */
    private void showLunarDatePicker() {
        if (shouldAllowClicking()) {
            mCurrentPickerMode = EditEventFragment.PICKER_MODE_LUNAR_DATE;
            showDateTimePickerDialog(mStartTime, 2, true);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();

    }

    /**
     * Applies a picked date and time. A new start keeps the event's length by carrying over
     * field-by-field differences: 10:00 to 11:30 moved to 14:15 gives an hour difference of 1 and
     * a minute difference of 30, so the event ends at 15:45. normalize absorbs out-of-range
     * fields. A new end moves only the end. The result is written back into mStartTime and
     * mEndTime in mTimezone, and every dependent view is refreshed.
     */
    public void onDateTimeSet(int year, int month, int date, int hour, int minute) {

        long startMillis;
        long endMillis;
        Time start = mStartTime;
        Time end = mEndTime;

        if (mCurrentPickerMode == PICKER_MODE_START_DATE_TIME || mCurrentPickerMode == PICKER_MODE_LUNAR_DATE) {

            int yearDuration = end.year - start.year;
            int monthDuration = end.month - start.month;
            int monthDayDuration = end.monthDay - start.monthDay;
            int hourDuration = end.hour - start.hour;
            int minDuration = end.minute - start.minute;

            start.year = year;
            start.month = month;
            start.monthDay = date;
            start.hour = hour;
            start.minute = minute;

            startMillis = start.normalize(true);

            end.year = year + yearDuration;
            end.month = month + monthDuration;
            end.monthDay = date + monthDayDuration;
            end.hour = hour + hourDuration;
            end.minute = minute + minDuration;

            endMillis = end.normalize(true);

            if (end.before(start)) { // 시작시간 뒤에 종료시간이 넘어왔을 경우 처리
                Time oriEventStart = new Time(TimeUtils.getTimeZone(mActivity));
                // If the carried-over length still puts the end before the start, the length
                // stored in mEditedEventModel is used instead, measured in the app zone. New
                // events get one more hour.
                oriEventStart.set(mEditedEventModel.dTstart);
                Time oriEventEnd = new Time(TimeUtils.getTimeZone(mActivity));
                oriEventEnd.set(mEditedEventModel.dTend);

                yearDuration = oriEventEnd.year - oriEventStart.year;
                monthDuration = oriEventEnd.month - oriEventStart.month;
                monthDayDuration = oriEventEnd.monthDay - oriEventStart.monthDay;
                hourDuration = oriEventEnd.hour - oriEventStart.hour;
                minDuration = oriEventEnd.minute - oriEventStart.minute;

                end.year = year + yearDuration;
                end.month = month + monthDuration;
                end.monthDay = date + monthDayDuration;
                end.hour = hour + hourDuration;
                end.minute = minute + minDuration;

                if (mIsNewEvent) {
                    end.hour = end.hour + 1;
                }

                endMillis = end.normalize(true);
            }

            // 반복 종료일이 새 시작일보다 앞서면 뒤로 미룬다
            if (mEditedEventModel.rRule != null) {
                // An UNTIL earlier than the new start becomes the start plus one month, or plus
                // one year for yearly rules. A later UNTIL is written back unchanged.
                if (!TextUtils.isEmpty(mEventRecurrence.until)) {
                    Time recurUntil = new Time();
                    recurUntil.parse(mEventRecurrence.until);
                    if (recurUntil.toMillis(false) < startMillis) {
                        recurUntil.set(startMillis);
                        recurUntil.normalize(true);
                        if (mEventRecurrence.freq != EventRecurrence.YEARLY) {
                            recurUntil.month = recurUntil.month + 1;
                            recurUntil.normalize(true);
                        } else {
                            recurUntil.year = recurUntil.year + 1;
                            recurUntil.normalize(true);
                        }
                    }
                    mEventRecurrence.until = recurUntil.format2445();
                }
            }

        } else {

            // Only the end moves. When it lands before the start, the start is moved back by the
            // length stored in mEditedEventModel instead, with one more hour for new events.
            startMillis = start.toMillis(true);

            end.year = year;
            end.month = month;
            end.monthDay = date;
            end.hour = hour;
            end.minute = minute;

            endMillis = end.normalize(true);

            if (end.before(start)) { // 시작시간 뒤에 종료시간이 넘어왔을 경우 처리
                Time oriEventStart = new Time(TimeUtils.getTimeZone(mActivity));
                oriEventStart.set(mEditedEventModel.dTstart);
                Time oriEventEnd = new Time(TimeUtils.getTimeZone(mActivity));
                oriEventEnd.set(mEditedEventModel.dTend);

                int yearDuration = oriEventEnd.year - oriEventStart.year;
                int monthDuration = oriEventEnd.month - oriEventStart.month;
                int monthDayDuration = oriEventEnd.monthDay - oriEventStart.monthDay;
                int hourDuration = oriEventEnd.hour - oriEventStart.hour;
                int minDuration = oriEventEnd.minute - oriEventStart.minute;

                start.year = year - yearDuration;
                start.month = month - monthDuration;
                start.monthDay = date - monthDayDuration;
                start.hour = hour - hourDuration;
                start.minute = minute - minDuration;

                if (mIsNewEvent) {
                    start.hour = start.hour - 1;
                }

                startMillis = start.toMillis(true);
            }
        }

        // lunar repeat edit layout
        if (mCurrentPickerMode == PICKER_MODE_LUNAR_DATE || mLunarTime != null) {
            // Any lunar pick, or any start change while a lunar repeat is set, moves the lunar
            // date to the new start.
            mLunarTime = new Time(start);
            populateLunarRepeat();
        }

        setDate(mFromDate, startMillis);
        setDate(mToDate, endMillis);
        setTime(mFromTime, startMillis);
        setTime(mToTime, endMillis);

        // The buttons above were drawn from the computed millis. The shared Time objects are set
        // from the same millis, so the pickers reopen on these values.
        mStartTime.timezone = mTimezone;
        mStartTime.set(startMillis);

        mEndTime.timezone = mTimezone;
        mEndTime.set(endMillis);

        mTimeZoneAdapter.setTimeToApply(mStartTime.toMillis(true));
        mReminderHelper.setStartTime(mStartTime.toMillis(false));

        populateTimezones();
        populateRepetition();
    }

    /**
     * Done saves through doneEditing. Cancel always finishes, with a toast only for a new event
     * that already had a title.
     */
    @Override
    public void onAction(int actionType, Object... extras) {
        switch (actionType) {

        case 5: // done
            doneEditing();
            break;

        case 3: // cancel
            if (mIsNewEvent && mEventTitleLayout != null) {
                if (!TextUtils.isEmpty(mEventTitleLayout.getText().toString())) {
                    Toast.makeText(getActivity(), getString(R.string.event_addition_canceled), Toast.LENGTH_SHORT).show();
                }
            }

            getActivity().finish();
            break;
        }

    }

    /**
     * Analytics are sent first, then fillModel builds the model that the later steps read. A mode
     * still at 0 becomes 3, the all-events mode, and the chosen calendar is stored as the default.
     * When fillModel found a calendar change, the event is deleted and the edited copy saved as
     * new; otherwise mIsNewEvent decides. The activity result carries the new start, then the
     * activity finishes.
     */
    private void doneEditing() {
        checkTiara();
        fillModel();
        DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "editing rrule=" + mEditedEventModel.rRule);
        if (mModificationMode == 0) {
            mModificationMode = 3;
        }

        PreferenceUtils.setDefaultCalendarId(getActivity(), mEditedEventModel.calendarModel.id);
        if (mCalendarCateogryChanged) {
            mDeleteEventHelper.delete(mEditedEventModel);
            mEventModelHelper.saveEvent(mEditedEventModel, mOriginalEventModel, mStartMillis, true, mModificationMode);
        } else {
            mEventModelHelper.saveEvent(mEditedEventModel, mOriginalEventModel, mStartMillis, mIsNewEvent, mModificationMode);
        }

        CharSequence text = getString(mIsNewEvent ? R.string.new_event_created : R.string.the_event_modified);
        Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();

        Intent activityIntent = new Intent();
        ((BasePopupCalendarActivity) getActivity()).setActivityResult(
                CalendarActivity.getMoveCurrentResultCodeAndBindData(getActivity(), activityIntent, mStartTime.toMillis(false)), activityIntent);

        getActivity().finish();

    }

    /**
     * Asks how much of a recurring series to edit; a single event goes straight to setEventModel.
     * The options depend on the sync id and on whether the tapped occurrence is the first. A
     * synced first occurrence offers only-this and all, a later one adds this-and-following, and
     * an unsynced event never offers only-this. Closing without OK finishes the activity.
     */
    private void displayRecurringCheckDialog(final EventModel eventModel) {

        if (TextUtils.isEmpty(eventModel.rRule)) {
            setEventModel(eventModel);
            return;
        }

        final boolean isFirstEventInSeries = (mStartMillis == mOriginalEventModel.dTstart);
        final boolean notSynced = TextUtils.isEmpty(eventModel.syncId);
        final ArrayList<String> popupData = new ArrayList<String>();

        if (notSynced) {
            if (!isFirstEventInSeries) {
                popupData.add(getString(R.string.modify_this_and_future_events));
            }
        } else {
            popupData.add(getString(R.string.modify_only_this_event));

            if (!isFirstEventInSeries) {
                // We don't allow 'following' if we're editing the first event
                popupData.add(getString(R.string.modify_this_and_future_events));
            }
        }

        popupData.add(getString(R.string.modify_all_events));

        CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(getActivity(), false);
        builder.setTitle(getString(R.string.edit_recurring_event_title));
        builder.setPositiveButtonText(getString(R.string.ok));
        builder.setNegativeButtonText(getResources().getString(R.string.cancel));
        builder.setDataWithDefaultListAdapter(popupData, true);

        builder.setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

            @Override
            public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                // 1: positive button, 2: negative button
                if (whichButtonType == 1 && itemPosition != -1) {
                    int response = 0;

                    // Options are matched by their display text, so the three labels must stay
                    // distinct. The model then gets the tapped occurrence's times and the form is
                    // filled.
                    if (popupData.get(itemPosition).equals(getString(R.string.modify_only_this_event))) {
                        response = 1;
                        // The originalSyncId set here is what disables the repeat field in
                        // populateRepetition, setEventModel and setViewStates.
                        if (notSynced) {
                            eventModel.originalSyncId = null;
                        } else {
                            eventModel.originalSyncId = eventModel.syncId;
                        }
                    } else if (popupData.get(itemPosition).equals(getString(R.string.modify_this_and_future_events))) {
                        response = 2;
                    } else if (popupData.get(itemPosition).equals(getString(R.string.modify_all_events))) {
                        response = 3;
                    }
                    eventModel.dTstart = mStartMillis;
                    eventModel.dTend = mEndMillis;
                    setModificationMode(response);
                    setEventModel(eventModel);

                    dialog.dismiss();
                } else if (whichButtonType == 2) {
                    dialog.dismiss();
                }
            }

        });
        builder.setCustomPopupDialogOnDismissListener(new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {

            @Override
            public void onDismiss(int whichButtonType, int itemPosition) {
                // Any dismissal other than the positive button, such as cancel or back, closes the
                // editor because no edit mode was chosen.
                if (whichButtonType != 1) {
                    Activity thisActivity = getActivity();
                    if (thisActivity != null && !thisActivity.isFinishing()) {
                        thisActivity.finish();
                    }
                }

            }
        });

        // Preselects the first option, so OK is accepted without the user touching the list.
        builder.setSelection(0);

        Dialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Stores the code and shows its image on the button; when no bitmap is found for the code, the
     * previous image stays. An empty or null code restores the default image. The stored code is
     * what fillModel embeds in the description.
     */
    private void setSticker(String stickerCode) {

        mSticker = stickerCode;

        if (!StringUtils.isEmpty(stickerCode)) {
            Bitmap b = mStickerHelper.getStickerBitmapByKey(39, stickerCode);
            if (b != null) {
                mStickerBtn.setImageBitmap(b);
            }
        } else {
            mStickerBtn.setImageResource(R.drawable.comm_img_sticker_35);
        }
    }

    /**
     * Started from the activity with REQUEST_CODE_STICKER and the current sticker preselected. The
     * result comes back through onActivityResult.
     */
    private void openStickerPicker() {
        Intent i = StickerPickerActivity.newLaunchIntent(getActivity(), mSticker);
        getActivity().startActivityForResult(i, REQUEST_CODE_STICKER);

        getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    private void notifyKeyboardOrFocusStatusChange() {
        if (mIsKeyboardShow && mIsFocusTitle) {
            mRecentStickerSelectorView.show();
        } else {
            mRecentStickerSelectorView.hide();
        }
    }

    /**
     * Only an OK result is applied. A null code becomes an empty string, which clears the sticker.
     * The recent strip is then told that its list changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_STICKER) {
            if (resultCode == Activity.RESULT_OK) {
                String stickerCode = StickerPickerActivity.getStickerCodeFromResult(data);
                if (stickerCode == null) {
                    stickerCode = "";
                }
                setSticker(stickerCode);

                mRecentStickerSelectorView.notifyChangeStickrs();
            }
        }

    }

    /**
     * Shared click handler, debounced by shouldAllowClicking. Clicks on views without a branch
     * here, such as the location and description fields, still refresh the debounce time. The
     * attendee picker is guarded by mAttendeeIconClicked until its dialog is dismissed. The
     * attendee layout only records an analytics flag.
     */
    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if (shouldAllowClicking()) {
            if (viewId == R.id.event_timezone) {
                mTiaraTimezoneClicked = true;
                showDialogTimezones();
            } else if (viewId == R.id.calendar_info_button) {
                mTiaraCategorySelectionClicked = true;
                showDialogCalendars();
            } else if (viewId == R.id.repetition_spinner) {
                mTiaraRepeatClicked = true;
                showDialogRepetition();
            } else if (viewId == R.id.attendees_add) {
                if (!mAttendeeIconClicked) {
                    mAttendeeIconClicked = true;
                    addAttendeeList();
                }
            } else if (viewId == R.id.event_sticker) {
                openStickerPicker();
            } else if (viewId == R.id.reminder_add) {
                mReminderHelper.addSingleReminder(true, null);
            } else if (viewId == R.id.event_attendees_layout) {
                mTiaraAttendeeClicked = true;
            }

        }

    }

    /**
     * Lists the calendars an event can be saved in, in the order given to setCalendarModel.
     * getItem returns the first calendar for a negative position and null when the list is empty.
     * getCalendarPositionWithCalendarId returns -1 when no calendar has the id.
     */
    public static class CalendarListAdapter extends BaseAdapter {
        private ArrayList<CalendarModel> mCalendarList;
        private Activity mActivity;

        public void setCalendarModel(ArrayList<CalendarModel> list) {
            mCalendarList = list;
        }

        public CalendarListAdapter(Activity activity) {
            mActivity = activity;
        }

        @Override
        public int getCount() {
            return (mCalendarList != null) ? mCalendarList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ((mCalendarList != null) && (mCalendarList.size() > 0)) ? ((position >= 0) ? mCalendarList.get(position) : mCalendarList.get(0)) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getCalendarPositionWithCalendarId(long id) {
            if ((mCalendarList != null) && (mCalendarList.size() > 0)) {
                for (int i = 0; i < mCalendarList.size(); i++) {
                    CalendarModel calendarItem = mCalendarList.get(i);
                    if (id == calendarItem.id) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Rows are recycled, and each gets a minimum height of 47.5 dip. The colour dot uses a
         * mutated copy of the shared oval drawable, so colouring one row does not recolour the
         * others.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CalendarModel calendarItem = mCalendarList.get(position);
            if (convertView == null) {
                final View v = mActivity.getLayoutInflater().inflate(R.layout.calendar_list_row, parent, false);
                convertView = v;
            }
            convertView.setMinimumHeight(CommonUtils.convertDipToPixels(mActivity, 47.5f));

            View dot = convertView.findViewById(R.id.dot);
            GradientDrawable drawable = (GradientDrawable) mActivity.getResources().getDrawable(R.drawable.oval_drawable).mutate();
            drawable.setColor(CommonUtils.getHexColor(calendarItem.calendarColor));
            dot.setBackgroundDrawable(drawable);

            TextView calendarName = (TextView) convertView.findViewById(R.id.calendar_title);
            calendarName.setText(calendarItem.calendarDisplayName);

            return convertView;

        }

    }

    /**
     * Blocks a second attendee dialog until the first is dismissed.
     */
    private boolean mAttendeeIconClicked;
    /**
     * Contacts from ContactInfoTaskLoader, empty until the loader delivers. The same models back
     * both the suggestions and the attendee picker, which is why addAttendeeList resets their
     * flags.
     */
    private List<AttendeeModel> mContactList = new ArrayList<AttendeeModel>();

    @Override
    public Loader<List<AttendeeModel>> onCreateLoader(int id, Bundle args) {
        return new ContactInfoTaskLoader(mActivity);
    }

    /**
     * The add button is shown only when there are contacts. The list goes to the bubble view for
     * suggestions, together with the owner account once the event model exists, or null before it
     * is loaded.
     */
    @Override
    public void onLoadFinished(Loader<List<AttendeeModel>> arg0, List<AttendeeModel> data) {
        if (data.size() == 0) {
            mAttendeeAdd.setVisibility(View.GONE);
        } else {
            mAttendeeAdd.setVisibility(View.VISIBLE);
        }
        mContactList = data;

        if (mEditedEventModel != null) {
            mAttendees.notifyDataChanged(mContactList, mEditedEventModel.calendarModel.ownerAccount);
        } else {
            mAttendees.notifyDataChanged(mContactList, null);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AttendeeModel>> arg0) {

    }

    /**
     * Sends one analytics event per feature used, all under add_event or edit_event, and a new
     * event always sends new_event. Picker, timezone, repeat, calendar and attendee events depend
     * on click flags set earlier. Location, description and all-day depend on the current content
     * instead.
     */
    private void checkTiara() {
    	String actionName = "add_event";
    	if(!mIsNewEvent){
    		actionName = "edit_event";
    	}

        TiaraEventTrackParamsBuilder builder;
        /*신규 생성*/
        if(mIsNewEvent){
        	actionName = "add_event";
        	String actionType = "new_event";

        	builder = TiaraEventTrackParamsBuilder.createBuilder(
            "SolCalendar", "main", actionName, 
            actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
            null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
    		
        	TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraDatePickerStartClicked){
        	String actionType = "date_picker start";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraDatePickerEndClicked){
        	String actionType = "date_picker end";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraTimePickerStartClicked){
        	String actionType = "time_picker start";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraTimePickerEndClicked){
        	String actionType = "time_picker end";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraTimezoneClicked){
        	String actionType = "menu timezone";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraRepeatClicked){
        	String actionType = "repeat";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraCategorySelectionClicked){
        	String actionType = "category_calendar";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        if(!TextUtils.isEmpty(mEventLocationLayout.getText().toString())){
        	String actionType = "location";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(!TextUtils.isEmpty(mDescriptionLayout.getText().toString())){
        	String actionType = "description";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mTiaraAttendeeClicked){
        	String actionType = "attendee";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
        
        if(mAllDay.isChecked()){
        	String actionType = "allday";
        	builder = TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "main", actionName, 
                    actionType, TiaraInfo.getPageUniqueIdFromFragment(this),
                    null, TiaraInfo.getRowXFromFragment(this), TiaraInfo.getRowYFromFragment(this));
                    
                TiaraManager.getInstance().trackEvent(builder);
        }
    }

    /**
     * Set by the click handlers and read only by checkTiara.
     */
    private boolean mTiaraDatePickerStartClicked;
    private boolean mTiaraDatePickerEndClicked;
    private boolean mTiaraTimePickerStartClicked;
    private boolean mTiaraTimePickerEndClicked;
    private boolean mTiaraTimezoneClicked;
    private boolean mTiaraRepeatClicked;
    private boolean mTiaraAttendeeClicked;
    private boolean mTiaraCategorySelectionClicked;
    
    /**
     * Hides the add button once the container holds five or more rows: at four rows it stays, and
     * at five it goes.
     */
    private void updateReminderContainer() {
        final int MAX_REMINDERS = 5;
        if (mRemindersContainer.getChildCount() >= MAX_REMINDERS) {
            mReminderAdd.setVisibility(View.GONE);
        } else {
            mReminderAdd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
    
    private List<AttendeeModel> searchFromList(List<AttendeeModel> list, String keyword, int currentCount, int maxCount) {
        String jaso = ContactString.jaso(keyword);
        List<AttendeeModel> resultList = new ArrayList<AttendeeModel>();

        if (list != null) {
            for (AttendeeModel suggestItem : list) {
                if (currentCount >= maxCount && maxCount != 0) {
                    break;
                }

                if (ContactString.jaso(suggestItem.name).indexOf(jaso) > -1 || suggestItem.email.indexOf(keyword) > -1 || 
                        ContactString.initialString(suggestItem.name).indexOf(jaso) > -1) {
                    resultList.add(suggestItem);
                    currentCount++;
                }
            }
        }
        
        return resultList;
    }
}
