/*
 * Configures a timetable home-screen widget for one widget id, which it reads from the launching
 * intent. onCreate calls loadPreferences first, which fills the fields from per-widget
 * preferences. Then each init method builds one group of controls (transparency, theme, category
 * name, font size, weekdays, start and end hour) from those fields. The listener objects receive
 * the activity and work on its package-private fields and methods. Category names are loaded and
 * saved asynchronously through CategoryRepository, with input disabled while a request runs. The
 * hour picker is inflated from a ViewStub only when first needed and slides up over a curtain
 * view.
 */
package net.daum.android.solcalendar.appwidget;

import android.animation.ObjectAnimator;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.AppSettings;
import net.daum.android.solcalendar.EventTracker;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CategoryItem;
import net.daum.android.solcalendar.model.CategoryRepository;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.ThemeNames;
import net.daum.android.solcalendar.widget.DateTimePicker;
import net.daum.android.solcalendar.widget.DialogBuilder;
import net.daum.android.solcalendar.widget.WeekdayPicker;
import net.daum.android.solcalendar.widget.timepicker.TimePickerAnimator;
import net.daum.mf.tiara.TiaraBaseActivity;

/**
 * Most state is package-private so the separate listener and callback classes, which get this
 * activity in their constructors, can read and change it directly.
 */
public class TimetableAppWidgetConfigurationActivity extends TiaraBaseActivity {

    private final int hourStep = 1;
    private final int halfDayHours = 12;
    private final int minHour = 0;
    private final int dayHours = 24;
    private final int noneValue = -1;
    private SeekBar transparencySeekBar;
    private EditText categoryEdit;
    private View categoryListButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private View curtainView;

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extras; every preference read and
     * write is keyed by this id.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    ArrayList<ImageView> themeViews;
    ArrayList<CompoundButton> themeCheckBoxes;

    /**
     * True whenever the launching intent's action is not ACTION_APPWIDGET_CONFIGURE; onPause uses
     * it to decide whether the widget id is released.
     */
    boolean launchedFromWidget = false;
    private boolean isNewWidget = false;
    int themeIndex = 0;
    /**
     * Held as the seek bar value, the inverse of the stored value: a stored 80 becomes 20 here.
     */
    private int transparency = 0;
    int fontSize = 0;
    /**
     * Bit d set means weekday index d is selected in the WeekdayPicker.
     */
    int weekdayMask;
    long startHour;
    long endHour;

    /**
     * Position in categories, or -1 when nothing is selected; getSelectedCategory returns null for
     * -1 or any out-of-range index.
     */
    int selectedCategoryIndex;
    ArrayList<CategoryItem> categories;
    long lastSelectedId;

    DateTimePicker dateTimePicker; // NOTE:DateTimePicker는 지연로딩되므로, 사용시에 getDateTimePicker를 통해 가져와야 한다.
    int pickerTarget;
    WeekdayPicker weekdayPicker;


    /**
     * The lists are created here because initThemeButtons only appends to them.
     */
    public TimetableAppWidgetConfigurationActivity() {
        themeViews = new ArrayList<ImageView>();
        themeCheckBoxes = new ArrayList<CompoundButton>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is set to canceled before anything else, so any early exit or back press
        // reports a cancel. It is set a second time below once the real widget id is known.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, returnIntent);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())) {
                launchedFromWidget = true;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, returnIntent);

            // Without a widget id there is nothing to configure, so the activity closes without
            // building the UI.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            } else {
                setContentView(R.layout.appwidget_configure_timetable);

                // Must run before the init calls, which all read the fields it fills
                // (transparency, themeIndex, fontSize, weekdayMask, startHour, endHour).
                loadPreferences();
                initOkCancelButtons();
                initTransparencySeekBar();
                initThemeButtons();
                initCategoryViews();
                initFontSizePicker();
                initWeekdayPicker();
                initPeriodViews();
            }
        }
    }

    void initTransparencySeekBar() {
        transparencySeekBar = (SeekBar) findViewById(R.id.transparency_seekbar);
        transparencySeekBar.setProgress(transparency);
        transparencySeekBar.setOnSeekBarChangeListener(new TransparencyChangeListener(this));
    }

    void initOkCancelButtons() {
        ImageView okButton = (ImageView) findViewById(R.id.bt_ok);
        okButton.setOnClickListener(new OkClickListener(this));

        ImageView cancelButton = (ImageView) findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }

    void initThemeButtons() {
        int themes = ThemeOption.getCount();
        // transparency는 mapping transparency를 사용하므로, 이를 연산한 alpha 값을 배경리소스에 적용하기 위해
        final int alphaValue = (int) (Math.abs(transparency - 100) / 100f * 255f);

        for (int i = 0; i < themes; i++) {
            ThemeOption theme = ThemeOption.get(i);
            if (theme != null) {
                ImageView iv = (ImageView) findViewById(theme.getImageViewId());
                if (iv != null) {
                    //이미지 설정
                    int resId = theme.getImageResId();
                    if (resId == -1) {
                        finish();
                    }
                    iv.setImageResource(resId);
                    // 투명도 설정
                    iv.setBackgroundColor(theme.getBackgroundColor());
                    Drawable drawable = iv.getBackground();
                    if (drawable != null) {
                        drawable.setAlpha(alphaValue);
                    }
                    themeViews.add(iv);
                }
                CompoundButton cb = (CompoundButton) findViewById(theme.getCheckButtonId());
                if (cb != null) {
                    cb.setOnCheckedChangeListener(new ThemeCheckedListener(this, i));
                    themeCheckBoxes.add(cb);
                }
            }
        }
        // themeIndex is used as a position in themeCheckBoxes, so it matches theme i only when a
        // check button was found for each theme before it. loadPreferences keeps it within 0 to
        // getCount()-1.
        themeCheckBoxes.get(themeIndex).setChecked(true);
    }

    void initCategoryViews() {
        categoryEdit = (EditText) findViewById(R.id.category_edit);
        categoryEdit.setOnKeyListener(new CategoryKeyListener(this));
        categoryListButton = findViewById(R.id.category_list_btn);
        selectedCategoryIndex = -1; // selectedCategoryIndex값을 참조하여 selected category를 가져오므로 우선 세팅
        // Loads asynchronously; the edit field and list button stay disabled until the load
        // callback runs.
        loadCategories(null);

        categoryListButton.setOnClickListener(new CategoryListClickListener(this));
    }

    void initFontSizePicker() {
        FontSizePicker picker = (FontSizePicker) findViewById(R.id.font_size_picker);
        if (picker != null) {
            picker.setFontSize(fontSize); // 초기 폰트 사이즈
            picker.setListener(new FontSizeChangeListener(this));
        }
    }

    void initWeekdayPicker() {
        // weekdayPicker init
        weekdayPicker = (WeekdayPicker) findViewById(R.id.weekday_picker);
        if (weekdayPicker != null) {
            weekdayPicker.setWeekdayButtonBackground(R.drawable.app_widget_timetable_weekdays_btn);
            weekdayPicker.setWeekdayTextColor(getResources().getColorStateList(R.color.app_widget_timetable_weekdays_text_color));
            weekdayPicker.setOnWeekdayClickListener(new WeekdayClickListener(this));
            int firstDay = PreferenceUtils.getFirstDayOfWeek(this);
            // Walks the seven days starting from the preferred first day. With firstDay 2, i =
            // 0..6 gives d = 1,2,3,4,5,6,0, and each button takes bit d of weekdayMask. A mask of
            // 62 selects d = 1 to 5.
            for (int i = 0; i < 7; i++) {
                int d = (firstDay + i - 1) % 7;
                boolean value = (weekdayMask & (1 << d)) != 0;
                weekdayPicker.setWeekdaySelected(d, value);
            }
        }
    }

    void initPeriodViews() {
        View periodView = findViewById(R.id.period_time);
        if (periodView != null) {
            View startBtn = periodView.findViewById(R.id.start_btn);
            if (startBtn != null) {
                startBtn.setOnClickListener(new StartTimeClickListener(this));
                startTimeView = (TextView) periodView.findViewById(R.id.start_time);
            }
            View endBtn = periodView.findViewById(R.id.end_btn);
            if (endBtn != null) {
                endBtn.setOnClickListener(new EndTimeClickListener(this));
                endTimeView = (TextView) periodView.findViewById(R.id.end_time);
            }

            // Both labels are filled in from the hours loaded from preferences; a label whose
            // button was missing stays null and setTimeText skips it.
            updateTimeLabels();
        }
        curtainView = findViewById(R.id.curtain);
    }

    /**
     * The hours are cast to int because formatHour takes an hour of the day.
     */
    void updateTimeLabels() {
        setTimeText(startTimeView, formatHour((int) startHour));
        setTimeText(endTimeView, formatHour((int) endHour));
    }

    private void setTimeText(TextView timeView, CharSequence charSequence) {
        // Only a changed text is set and pulsed, so calling updateTimeLabels with unchanged hours
        // causes no animation. The pulse starts after 200 ms.
        if (timeView != null && !TextUtils.equals(charSequence, timeView.getText())) {
            timeView.setText(charSequence);
            ObjectAnimator animator = TimePickerAnimator.createPulseAnimator(timeView, 0.85f, 1.1f);
            animator.setStartDelay(200);
            animator.start();
        }
    }

    void updateCategoryText() {
        CategoryItem selectedCategory = getSelectedCategory();
        if (selectedCategory != null) {
            categoryEdit.setText(selectedCategory.getName());
        }
    }

    /**
     * Logs instead of throwing when there is no valid selection, so callers must handle a null
     * return.
     */
    CategoryItem getSelectedCategory() {
        CategoryItem category = null;
        if (selectedCategoryIndex != -1 && categories != null && categories.size() > selectedCategoryIndex) {
            category = categories.get(selectedCategoryIndex);
        } else {
            Logger.log("timetable.configure selectedCategoryIndex:" + selectedCategoryIndex);
        }
        return category;
    }

    /**
     * Returns true only when an asynchronous save was started; input then stays disabled here and
     * the callback chain gets categorySaveCallback. An edited name updates the selected category's
     * id. An unchanged name on a category with a negative id is inserted as new with id -1 only
     * when doInsertRemovedCategory is set. In every other case with a selection, input is
     * re-enabled and the callback fires at once. With no selection nothing runs, and the callback
     * is not called.
     */
    boolean saveCategory(boolean doInsertRemovedCategory, CategorySaveCallback categorySaveCallback) {
        boolean doUpdate = false;
        CategoryItem selectedCategory = getSelectedCategory();
        if (selectedCategory == null) {
            Logger.log("selected category is null");
        } else {
            String editText = categoryEdit.getText().toString();
            String categoryText = selectedCategory.getName();

            setInputEnabled(false);
            if (!TextUtils.equals(editText, categoryText)) {
                doUpdate = true;
                CategoryRepository.save(this, selectedCategory.getId(), editText, new CategoryUpdateCallback(this,categorySaveCallback));
            } else {
                // 해당 카테고리가 삭제된 경우
                boolean doInsert = selectedCategory.getId() < 0 && doInsertRemovedCategory;
                if (doInsert) {
                    doUpdate = true;
                    CategoryRepository.save(this, -1L, editText, new CategoryInsertCallback(this,categorySaveCallback));
                } else {
                    setInputEnabled(true);
                    if (categorySaveCallback != null) {
                        categorySaveCallback.onComplete();
                    }
                }
            }
        }

        return doUpdate;
    }

    private void setInputEnabled(boolean enable) {
        categoryEdit.setEnabled(enable);
        categoryListButton.setEnabled(enable);
    }

    /**
     * Only the hour field is set, and the flags show only the time, so the date part of the Time
     * never appears in the text. Adding FORMAT_24HOUR when the system uses 24-hour time makes hour
     * 13 read as 13:00 rather than 1:00 PM, for example.
     */
    private CharSequence formatHour(int hour) {
        String timeZone = AppSettings.getInstance(this).getTimeZone();
        Time time = new Time(timeZone);
        int flags = DateUtils.FORMAT_SHOW_TIME;

        if (DateFormat.is24HourFormat(this)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        time.hour = hour;
        long timeMills = time.toMillis(false);
        CharSequence timeText = CalendarDateUtils.formatDateTime(this, timeMills, flags, timeZone);
        // Converted to a plain String, so setTimeText compares the label text without spans.
        CharSequence text = new SpannableStringBuilder(timeText).toString();
        return text;
    }

    private void hideKeyboard(boolean saveCategoryOnRemoved) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Saving is tied to the keyboard being active, so touches while no input method is active
        // do not trigger a category save.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(categoryEdit.getWindowToken(), 0);
            saveCategory(saveCategoryOnRemoved, null);
        }
    }

    DateTimePicker getDateTimePicker() {
        // Inflates the stub only on the first call; later calls return the cached picker, which is
        // set up to choose hours only.
        if (dateTimePicker == null && (ViewStub) findViewById(R.id.datetime_picker) != null) {
            dateTimePicker = (DateTimePicker) ((ViewStub) findViewById(R.id.datetime_picker)).inflate();
            dateTimePicker.setOnDateTimeChangeListener(new DateTimeChangeListener(this));
            dateTimePicker.setup();
            dateTimePicker.setTimeHourOnly();
        }
        return dateTimePicker;
    }

    private void showTimePicker(long hour, int target) {
        Time dateTime = new Time();
        dateTime.hour = (int) hour;
        dateTime.minute = 0;
        // Remembers which time field this picker session is editing; the picker is shown with
        // minute 0 and the given hour.
        pickerTarget = target;

        DateTimePicker picker = getDateTimePicker();
        picker.setDateTime(dateTime);
        picker.refresh();

        showView(picker);
    }

    private void showView(View timePicker) {
        // Does nothing if the view is already visible, so repeated taps do not restart the
        // slide-up animation.
        if (timePicker != null && timePicker.getVisibility() != View.VISIBLE) {
            timePicker.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            timePicker.startAnimation(animation);
            if (curtainView != null) {
                curtainView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true only if it actually hid a visible view. A null picker, never inflated, returns
     * false.
     */
    private boolean hideView(View view) {
        boolean shown = false;
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (curtainView != null) {
                curtainView.setVisibility(View.GONE);
            }
            view.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            view.startAnimation(animation);
            shown = true;
        }
        return shown;
    }


    final void showTimetableSelectDialog() {
        // Input is disabled while the dialog is open; the dialog's confirm and cancel listeners
        // receive the activity and handle what comes next.
        setInputEnabled(false);
        TimetableListAdapter adapter = new TimetableListAdapter(this, this, R.layout.dialog_select_timetable, android.R.id.text1, categories);
        DialogBuilder dlgBuilder = new DialogBuilder(this, false)
                .setTitle(R.string.timetable_select_title)
                .setConfirmListener(new SelectDialogConfirmListener(this))
                .setCancelListener(new SelectDialogCancelListener(this))
                .setAdapter(adapter);

        dlgBuilder.create().show();
    }

    /**
     * Tries "<timetable> 1" through "<timetable> 19" and returns the first name that no category
     * uses. For example, with "<timetable> 1" and "<timetable> 2" taken it returns "<timetable>
     * 3". If all 19 are taken it returns the bare template.
     */
    private String makeUniqueName(ArrayList<CategoryItem> categories) {
        String nameTemplate = getString(R.string.timetable);
        for (int i = 1; i < 20; i++) {
            String name = nameTemplate + " " + String.valueOf(i);

            boolean isUnique = true; // 카테고리에 중복된 이름을가진 시간표가 없다면..
            for(CategoryItem category : categories) {
                if(TextUtils.equals(category.getName(), name)){
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                return name;
            }
        }
        return nameTemplate;
    }

    private void loadCategories(CategorySaveCallback callback) {
        setInputEnabled(false);
        CategoryRepository.load(this, new CategoryLoadCallback(this,callback));
    }

    private void loadPreferences() {
        SharedPreferences sp = getPreferences();

        // A missing value defaults to 80, which becomes a seek bar value of 20.
        int progress = sp.getInt("app_widget_progress_transparency", 80);
        int theme = sp.getInt("app_widget_theme", -1);
        // A stored theme only counts when it is in range. Anything else, including a missing value
        // of -1, marks the widget as new and falls back to theme 0.
        if (theme != -1 && theme >= 0 && theme < ThemeOption.getCount()) {
            isNewWidget = false;
        } else {
            isNewWidget = true;
            theme = 0;
        }
        this.themeIndex = theme;
        this.transparency = Math.abs(progress - 100);

        this.fontSize = WidgetPreferenceStore.get(this, appWidgetId).getFontSize(10);

        this.weekdayMask = WidgetPreferenceStore.get(this, appWidgetId).getWeekdayMask();
        this.startHour = WidgetPreferenceStore.get(this, appWidgetId).getStartHour();
        this.endHour = WidgetPreferenceStore.get(this, appWidgetId).getEndHour();
        this.lastSelectedId = WidgetPreferenceStore.get(this, appWidgetId).getLastSelectedId(-1L);
    }

    final void savePreferences() {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // Stored inverted, mirroring loadPreferences: seek bar 20 is saved as 80 and read back as
        // 20.
        editor.putInt("app_widget_progress_transparency", Math.abs(transparencySeekBar.getProgress() - 100));
        editor.putInt("app_widget_theme", themeIndex);
        // These values go through WidgetPreferenceStore, so the commit below writes only the
        // transparency and theme keys.
        WidgetPreferenceStore.get(this, appWidgetId).setFontSize(fontSize);
        WidgetPreferenceStore.get(this, appWidgetId).setWeekdayMask(weekdayMask);
        WidgetPreferenceStore.get(this, appWidgetId).setStartHour(startHour);
        WidgetPreferenceStore.get(this, appWidgetId).setEndHour(endHour);
        WidgetPreferenceStore.get(this, appWidgetId).setLastSelectedId(lastSelectedId);
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        return PreferenceUtils.getWidgetPreferences(this, appWidgetId);
    }

    final void sendConfigurationBroadcast() {
        // The intent carries the widget id so a receiver of this action can tell which widget to
        // refresh.
        Intent configIntent = new Intent("net.daum.android.solcalendar.appwidget.configuration.updated");
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(configIntent);
    }

    final void sendTiaraLog() {
        // isNewWidget, set in loadPreferences, adds a separate first call only for a widget with
        // no valid stored theme.
        if (isNewWidget) {
            net.daum.mf.tiara.h installEvent = net.daum.mf.tiara.h.a("SolCalendar", "widget", "app_widget_timetable_installed", System.currentTimeMillis(), null);
            net.daum.mf.tiara.j.a().a(installEvent);
        }
        net.daum.mf.tiara.h event = net.daum.mf.tiara.h.a("SolCalendar", "widget", "app_widget_timetable", String.valueOf(themeIndex), l(), null, m(), n());
        net.daum.mf.tiara.j.a().a(event);
    }

    final void sendThemeLog() {
        // Only a new widget is tracked, labeled with the name of the chosen theme index.
        if (isNewWidget) {
            EventTracker.trackEvent("위젯 설치", "시간표위젯", ThemeNames.getThemeName(themeIndex), null);
        }
    }

    @Override
    protected void onPause() {
        // When opened through the configure action, the id is released through an AppWidgetHost
        // with host id 1 when the screen closes; switching away keeps it.
        if (!launchedFromWidget && isFinishing()) {
            AppWidgetHost host = new AppWidgetHost(this, 1);
            host.deleteAppWidgetId(appWidgetId);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // When the picker is open, back only hides it; the activity closes only if nothing was
        // hidden.
        if (!hideView(dateTimePicker)) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();
            Rect rect = new Rect();
            categoryEdit.getGlobalVisibleRect(rect);
            // A press outside the category field's visible rectangle closes the keyboard. Passing
            // false means a removed category is not re-inserted by this save. The event is still
            // dispatched normally afterward.
            if (rect.left > x || rect.right < x || rect.top > y || rect.bottom < y) {
                hideKeyboard(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
