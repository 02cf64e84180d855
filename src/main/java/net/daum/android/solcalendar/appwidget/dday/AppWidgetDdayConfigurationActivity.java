/*
 * Lets the user choose how one D-day widget looks: one of three preview styles, a transparency
 * level, one of six colors, and whether the start day counts as day one. It also previews the
 * widget's linked calendar event in all three styles. onCreate takes the widget id from the
 * launching intent, loads the saved choices from that widget's preferences into the views, then
 * fills the previews with loadEventInfo and colors them with styleAllViews. The current choices
 * live only in the views' selected flags and tags, so getSelectedType and getSelectedColor read
 * them back from the views. OK saves the choices, broadcasts the update action with the widget id
 * and closes; cancel only closes.
 */
package net.daum.android.solcalendar.appwidget.dday;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;

/**
 * The configuration screen for the D-day AppWidget.
 */
public class AppWidgetDdayConfigurationActivity extends Activity implements View.OnClickListener {

    /**
     * True when the preferences hold no saved type yet, meaning this widget is being configured
     * for the first time; on OK it decides whether the analytics event is sent.
     */
    private boolean firstConfig;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id; it keys the per-widget
     * preferences and travels with the update broadcast.
     */
    Integer appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appwidget_configure_dday);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // 배경화면 바꾸기
        Drawable background = WallpaperManager.getInstance(this).getFastDrawable();
        // The current wallpaper goes behind the previews so they look as they would on the home
        // screen.
        View parentLayout = findViewById(R.id.widgetConfigParentTopLayout);
        parentLayout.setBackgroundDrawable(background);

        // 디데이 타입 선택하기
        for(int i = 0; i < ddayTypeViewIds.length; ++i) {
            // Each preview is tagged with its type value (0, 1 or 2), so onClick, selectDdayType
            // and styleDdayView read the type from the view instead of mapping view ids.
            View dday = findViewById(ddayTypeViewIds[i]);
            dday.setOnClickListener(this);
            dday.setTag(ddayTypeValues[i]);
        }

        // 설정 값 읽어오기
        SharedPreferences sp = AppWidgetPrefs.getPreferences(this, appWidgetId);
        // A missing type key marks a first-time configuration; the type then defaults to 0.
        firstConfig = !sp.contains("app_widget_dday_type");
        int ddayType = sp.getInt("app_widget_dday_type", 0);
        selectDdayType(ddayType);

        // 투명하게 조정하기
        int transparency = sp.getInt("app_widget_dday_transparency", 0);
        SeekBar sb = (SeekBar) findViewById(R.id.transparency_seekbar);
        // styleDdayView reads this bar's progress as a percentage, so changing it alters the
        // previews' background alpha.
        sb.setOnSeekBarChangeListener(new TransparencyChangeListener(this));
        sb.setProgress(transparency);

        // 색상 고르기
        int color = sp.getInt("app_widget_dday_color", Color.WHITE);
        // Only the button whose color equals the saved value is selected; if none matches, none is
        // selected and getSelectedColor falls back to white.
        for (int i = 0; i < colorButtonIds.length; i++) {
            ImageButton imagebutton = (ImageButton)findViewById(colorButtonIds[i]);
            imagebutton.setTag(colorValues[i]);

            if(color == colorValues[i])
                imagebutton.setSelected(true);
            else
                imagebutton.setSelected(false);
            imagebutton.setOnClickListener(this);

            // paint 색상 변경
            Drawable imagebutton_paint = imagebutton.getDrawable();
            // mutate() gives this button its own drawable state, so the color filter does not tint
            // other views that use the same drawable resource.
            Drawable newDrawable = imagebutton_paint.mutate();
            // MULTIPLY over the button's icon shows it in that button's color.
            newDrawable.setColorFilter(colorValues[i], PorterDuff.Mode.MULTIPLY);
            imagebutton.setImageDrawable(newDrawable);
        }

        // +1로 표시할지 여부
        boolean addOne = sp.getBoolean("app_widget_dday_set_as_one", false);
        ((CheckBox) findViewById(R.id.widgetDdayAsPlusOne)).setChecked(addOne);

        // update event info
        loadEventInfo();
        // style views
        styleAllViews();
    }

    /**
     * Looks up the widget's stored event id, queries the calendar provider for that event, and
     * writes its title, date and D-day label into all three previews. It is called again when the
     * +1 checkbox is clicked, so the label follows the box's state at call time. If no id is
     * stored (0) or the event is gone, the previews keep their current text.
     */
    private void loadEventInfo() {
        // get event id
        SharedPreferences pref = AppWidgetPrefs.getPreferences(this, appWidgetId);
        long eventId = pref.getLong("app_widget_dday_event_id", 0);

        // eventId is a long, so the selection is always the plain form _id=<number>.
        final String where = "" + "_id" + "=" + eventId;
        String[] projection = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.RRULE};

        Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection,
                where, null, null);
        if(cursor != null) {
            // On an empty cursor moveToFirst returns false; the getCount check below keeps the
            // reads from running in that case.
            cursor.moveToFirst();

            if(cursor.getCount() > 0) {
                String title = cursor.getString(1);
                long dtstart = cursor.getLong(2);
                int diffDays = TimeZoneUtils.getDaysFromToday(dtstart);
                // Sign handling: 0 shows the "today" string, 3 gives "D+3", and -5 gives "D-5"
                // because the minus sign comes from the number itself.
                String ddayString = diffDays == 0 ? getString(R.string.today) : diffDays > 0 ? "D+" + diffDays : "D" + diffDays;

                boolean setDdayAsPlusOne = ((CheckBox) findViewById(R.id.widgetDdayAsPlusOne)).isChecked();
                // With +1 on, 0 becomes "D+1" and 3 becomes "D+4"; negative values are left as
                // they are.
                if(setDdayAsPlusOne && diffDays >= 0) {
                    // count the start day itself as day one
                    ddayString = "D+" + (diffDays + 1);
                }
                
                for(int i = 0; i < ddayTypeViewIds.length; ++i) {
                    View dday = findViewById(ddayTypeViewIds[i]);
                    ((TextView) dday.findViewById(R.id.widgetDdayTitle)).setText(title);
                    // dtstart is in milliseconds and is shown as year, month and day separated by
                    // dots.
                    CharSequence dateStr = DateFormat.format("yyyy.MM.dd", dtstart);
                    ((TextView) dday.findViewById(R.id.widgetDdayDate)).setText(dateStr);
                    ((TextView) dday.findViewById(R.id.widgetDdayDday)).setText(ddayString);
                }

            }
            cursor.close();
        }
    }

    /**
     * Parallel arrays: ddayTypeViewIds[i] pairs with ddayTypeValues[i], and colorButtonIds[i] with
     * colorValues[i]. The loops index both arrays of a pair, so each pair must stay the same
     * length.
     */
    int[] ddayTypeViewIds = new int[]{
            R.id.widgetDdayType01, R.id.widgetDdayType02, R.id.widgetDdayType03};
    int[] ddayTypeValues = new int[]{0, 1, 2};

    int[] colorButtonIds = new int[] {
            R.id.color_button_0, R.id.color_button_1, R.id.color_button_2,
            R.id.color_button_3, R.id.color_button_4, R.id.color_button_5 };
    int[] colorValues = new int[] {
            Color.WHITE, Color.BLACK, 0xff44bfb9,
            0xffe25f58, 0xff6a509e, 0xffe6b242 };



    /**
     * Applies the chosen color and transparency to one preview, based on its type tag. Alpha is
     * (int)(255 * (100 - transparency) * 0.01). For example, transparency 30 gives 178.5, cut to
     * 178; 0 gives 255 and 100 gives 0.
     */
    private void styleDdayView(View dday) {
        // 스타일 설정
        int ddayType = (Integer) dday.getTag();
        int transparency = ((SeekBar) findViewById(R.id.transparency_seekbar)).getProgress();
        ImageView bg = (ImageView) dday.findViewById(R.id.widgetDdayBg);
        int alpha = (int) (255 * (100-transparency) * 0.01);
        int selectedColor = getSelectedColor();
        int textColor = selectedColor;
        Drawable newDrawable;

        // Type 0 is a filled oval tinted with the color, with contrasting text. Type 1 is an
        // outlined oval with text in the color. Both hide the date. Type 2 has no shape and leaves
        // the date's visibility as it is.
        switch (ddayType) {
            case 0:
                newDrawable = getResources().getDrawable(R.drawable.shape_oval_solid_white).getConstantState().newDrawable();
                newDrawable.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
                newDrawable.setAlpha(alpha);
                bg.setImageDrawable(newDrawable);
                // Contrast rule: a white fill gets black text, and every other color gets white
                // text.
                textColor = selectedColor == Color.WHITE ? Color.BLACK : Color.WHITE;
                dday.findViewById(R.id.widgetDdayDate).setVisibility(View.GONE);
                break;
            case 1:
                newDrawable = getResources().getDrawable(R.drawable.shape_oval_border).getConstantState().newDrawable();
                newDrawable.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
                newDrawable.setAlpha(alpha);
                bg.setImageDrawable(newDrawable);
                textColor = selectedColor;
                dday.findViewById(R.id.widgetDdayDate).setVisibility(View.GONE);
                break;
            case 2:
                bg.setImageResource(R.drawable.shape_transparent);
                textColor = selectedColor;
                break;
        }

        // 글씨 스타일 설정
        TextView tvDate = (TextView) dday.findViewById(R.id.widgetDdayDate);
        // Text sizes are fixed in dip: 13 for the date, 24 for the D-day label and 11 for the
        // title.
        tvDate.setTextColor(textColor);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        TextView tvDday = (TextView) dday.findViewById(R.id.widgetDdayDday);
        tvDday.setTextColor(textColor);
        tvDday.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        TextView tvTitle = (TextView) dday.findViewById(R.id.widgetDdayTitle);
        tvTitle.setTextColor(textColor);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
    }

    /**
     * Restyles every preview; it must run after any color change, because each preview reads the
     * color from the selected button.
     */
    final void styleAllViews() {
        for (int ddayId : ddayTypeViewIds) {
            View dday = findViewById(ddayId);
            styleDdayView(dday);
        }
    }

    /**
     * Selects the preview whose tag equals ddayType and clears the others; an unknown value leaves
     * none selected, and getSelectedType then returns 0.
     */
    private void selectDdayType (final int ddayType) {
        for (int ddayId : ddayTypeViewIds) {
            View dday = findViewById(ddayId);
            if(ddayType == (Integer) dday.getTag()) {
                dday.setSelected(true);
            } else {
                dday.setSelected(false);
            }
        }
    }

    /**
     * Returns the tag of the first selected preview, or 0 if none is selected.
     */
    private int getSelectedType() {
        int selectedType = 0;
        for (int ddayId : ddayTypeViewIds) {
            View dday = findViewById(ddayId);
            if(dday.isSelected()) {
                selectedType = (Integer) dday.getTag();
                break;
            }
        }
        return selectedType;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok :
                // The install analytics event is sent only on the first configuration, with the
                // selected type's name.
                if(firstConfig) {
                    Analytics.trackEvent("\uc704\uc82f \uc124\uce58",
                        "\ub514\ub370\uc774\uc704\uc82f",
                        AppWidgetDdayTypeValue.getName(getSelectedType()), null);
                }

                // save preferences
                savePreferences();

                // send refresh broadcast
                Intent broadcastIntent = new Intent("net.daum.android.solcalendar.appwidget.dday.updated");
                // The widget id goes with the update action so the refresh can target this widget.
                broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                sendBroadcast(broadcastIntent);
                // fall through
            case R.id.bt_cancel :
                // OK reaches this point by falling through after saving and broadcasting, so both
                // buttons close the screen.
                finish();
                break;
            case R.id.color_button_0 :
            case R.id.color_button_1 :
            case R.id.color_button_2 :
            case R.id.color_button_3 :
            case R.id.color_button_4 :
            case R.id.color_button_5 :
                // Selection must change before restyling, because styleDdayView takes its color
                // from the selected button.
                selectColorButton(v);
                // update background
                styleAllViews();
                break;
            case R.id.widgetDdayType01 :
            case R.id.widgetDdayType02 :
            case R.id.widgetDdayType03 :
                // Choosing a type only moves the selection; styling does not depend on which
                // preview is selected.
                int ddayType = (Integer) v.getTag();
                selectDdayType(ddayType);
                break;
            case R.id.widgetDdayAsPlusOne:
                // Recomputes the D-day label with the checkbox's new state.
                loadEventInfo();
                break;
            default :
                break;
        }
    }

    /**
     * Reads every current choice back from the views and stores it under this widget's keys.
     * commit() writes synchronously, so the values are stored before onClick sends the update
     * broadcast.
     */
    private void savePreferences() {
        SharedPreferences sp = AppWidgetPrefs.getPreferences(this, appWidgetId);
        int ddayType = getSelectedType();
        int transparency = ((SeekBar) findViewById(R.id.transparency_seekbar)).getProgress();
        boolean setDdayAsPlusOne = ((CheckBox) findViewById(R.id.widgetDdayAsPlusOne)).isChecked();
        int color = getSelectedColor();

        // This loop repeats the type lookup; if several previews were selected it would keep the
        // last match, whereas getSelectedType keeps the first.
        for (int ddayId : ddayTypeViewIds) {
            View dday = findViewById(ddayId);
            if (dday.isSelected()) {
                ddayType = (Integer) dday.getTag();
            }
        }
        Logger.debug("savePreference= type=" + ddayType);
        sp.edit()
                .putInt("app_widget_dday_type", ddayType)
                .putInt("app_widget_dday_transparency", transparency)
                .putInt("app_widget_dday_color", color)
                .putBoolean("app_widget_dday_set_as_one", setDdayAsPlusOne)
                .commit();
    }


    /**
     * Selects the color button whose tag matches the clicked button's tag and clears the others.
     */
    private void selectColorButton(View v) {
        Logger.debug("ImageButton:" + v.getTag() + " is selected");
        Integer color = (Integer) v.getTag();

        for (int ids : colorButtonIds) {
            View imageButton = (View) findViewById(ids);
            if(imageButton.getTag() == color) {
                imageButton.setSelected(true);
            } else {
                imageButton.setSelected(false);
            }
        }
    }

    /**
     * Returns the tag of the first selected color button, or white if none is selected.
     */
    private int getSelectedColor() {
        int selectedColor = Color.WHITE;

        for (int ids : colorButtonIds) {
            View imageButton = (View) findViewById(ids);
            if(findViewById(ids).isSelected()) {
                selectedColor = (Integer) imageButton.getTag();
                break;
            }
        }

        return selectedColor;
    }
}
