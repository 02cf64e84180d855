/*
 * Lets the user style one D-day home-screen widget and saves the choices in that widget's own
 * preference set: one of three layouts, a tint color, a background transparency and a counting
 * option. onCreate reads the saved values into the views. updateDdayViews then fills every layout
 * preview with the tracked event's title, date and D-day text, and refreshPreview paints the
 * previews with the current color and transparency. Selection state lives in the views: the
 * selected type and color buttons are read back through the tags set in onCreate. Pressing OK
 * saves, broadcasts an update for the widget id and closes the screen.
 */
package net.daum.android.solcalendar.appwidget;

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
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.daum.android.solcalendar.EventTracker;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.PreferenceUtils;

public class AppWidgetDdayConfigurationActivity extends Activity implements View.OnClickListener {
	/**
	 * Widget id from the launching intent, used as the key for this widget's preference set; it
	 * stays 0 when the intent has no extras.
	 */
	Integer appWidgetId = 0;
	int[] typeButtonIds = { R.id.widgetDdayType01, R.id.widgetDdayType02, R.id.widgetDdayType03 };
	/**
	 * Parallel to typeButtonIds: typeValues[i] becomes the tag of typeButtonIds[i] and is the
	 * value stored under app_widget_dday_type.
	 */
	int[] typeValues = { 0, 1, 2 };
	int[] colorButtonIds = {R.id.color_button_0, R.id.color_button_1, R.id.color_button_2
		, R.id.color_button_3, R.id.color_button_4, R.id.color_button_5};
	/**
	 * Parallel to colorButtonIds; each value becomes that button's tag, its tint and the value
	 * saved as app_widget_dday_color. The first entry equals Color.WHITE, the fallback used when
	 * nothing is stored or selected.
	 */
	int[] colorValues = {-1, -16777216, -12271687, -1941672, -9809762, -1658302};
	/**
	 * True when this widget has no stored type yet; it limits the install tracking event to the
	 * first OK.
	 */
	private boolean isFirstSetup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appwidget_configure_dday);
		
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			appWidgetId = intentExtras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		Drawable wallpaperDrawable = WallpaperManager.getInstance(this).getFastDrawable();

		View topLayout = findViewById(R.id.widgetConfigParentTopLayout);
		topLayout.setBackgroundDrawable(wallpaperDrawable);

	
		for(int i =0; i < typeButtonIds.length;i++){
			View b = findViewById(typeButtonIds[i]);
			b.setOnClickListener(this);
			b.setTag(typeValues[i]);
		}
		
		
		SharedPreferences pref = PreferenceUtils.getWidgetPreferences(this, appWidgetId);
		// contains is checked separately because getInt would hide a missing key behind its
		// default of 0.
		isFirstSetup = !pref.contains("app_widget_dday_type");
		int type = pref.getInt("app_widget_dday_type", 0);
		selectType(type);
		
		int alpha = pref.getInt("app_widget_dday_transparency", 0);
		SeekBar alphaSeek = (SeekBar) findViewById(R.id.transparency_seekbar);
		alphaSeek.setOnSeekBarChangeListener(new TransparencySeekBarListener(this));
		// setProgress runs after the listener is attached, so a restored value that differs from
		// the bar's current one reaches TransparencySeekBarListener.
		alphaSeek.setProgress(alpha);
		
		int selectedColor = pref.getInt("app_widget_dday_color", Color.WHITE);
		ImageButton b;		
		for(int i = 0 ; i < colorButtonIds.length;i++){
			b = (ImageButton) findViewById(colorButtonIds[i]);
			b.setTag(colorValues[i]);
			// Only the button whose value equals the stored color is selected; if the stored color
			// matches none, no color button is selected and getSelectedColor falls back to white.
			if(selectedColor == colorValues[i]){
				b.setSelected(true);
			}
			else{
				b.setSelected(false);;
			}
			b.setOnClickListener(this);
			Drawable d = b.getDrawable();
			// mutate gives this button a drawable whose state is not shared with other drawables
			// from the same resource, so the multiply tint stays on this button.
			d = d.mutate();
			d.setColorFilter(colorValues[i], PorterDuff.Mode.MULTIPLY);
			b.setImageDrawable(d);
		}
		
		boolean  setAsOne = pref.getBoolean("app_widget_dday_set_as_one", false);
		((CheckBox)findViewById(R.id.widgetDdayAsPlusOne)).setChecked(setAsOne);

		updateDdayViews();
		refreshPreview();
	}
	

	/**
	 * Fills the title, date and D-day text of all three layout previews from the event stored for
	 * this widget. The start time stored with the widget is kept only for a recurring event. A
	 * non-recurring event, or a stored start of Long.MAX_VALUE (nothing stored), uses the event's
	 * DTSTART instead. If no row matches the stored id, the previews keep their current text.
	 */
	private void updateDdayViews(){
		SharedPreferences mPref = PreferenceUtils.getWidgetPreferences(this, appWidgetId);
		long eventId = mPref.getLong("app_widget_dday_event_id", 0);
		long startTime = mPref.getLong("app_widget_dday_event_start", Long.MAX_VALUE);
		String selection = Events._ID + "=" + eventId;
		String[] projection = new String[] { Events._ID, Events.TITLE, Events.DTSTART, Events.RRULE };

		Cursor c = getContentResolver().query(Events.CONTENT_URI, projection, selection, null, null);
		if (c != null) {
			c.moveToFirst();
			if(c.getCount() > 0){
				String title = c.getString(1);
				String rrule = c.getString(3);

				if (TextUtils.isEmpty(rrule) || startTime >= Long.MAX_VALUE) {
					startTime = c.getLong(2);
				}
				
				int ddayday = CalendarDateUtils.getDayDiff(startTime);

				// Worked cases: a difference of 5 gives "D+5"; -3 gives "D-3" because
				// String.valueOf keeps the minus sign; 0 gives the localized today text.
				String positive = ddayday > 0 ? "+" + ddayday : String.valueOf(ddayday);
				String ddayText = ddayday == 0 ? getString(R.string.today) : "D"+ positive;
				boolean asOne = ((CheckBox)findViewById(R.id.widgetDdayAsPlusOne)).isChecked();
				// With the count-as-one box checked, the event day itself counts as day one, so a
				// difference of 0 shows "D+1" and 5 shows "D+6"; negative differences keep the
				// plain form.
				if(asOne && ddayday >= 0){
					ddayText = "D+" + String.valueOf(ddayday+1);
				}
				for(int i = 0 ; i < typeButtonIds.length;i++){
					View v = findViewById(typeButtonIds[i]);
					TextView ddayTitle = (TextView) v.findViewById(R.id.widgetDdayTitle);
					ddayTitle.setText(title);
					CharSequence dateFormat = DateFormat.format("yyyy.MM.dd", startTime);
					TextView ddayTime = (TextView) v.findViewById(R.id.widgetDdayDate);
					ddayTime.setText(dateFormat);
					TextView ddayCount = (TextView) v.findViewById(R.id.widgetDdayDday);
					ddayCount.setText(ddayText);
				}
			}
			c.close();
		}
	}

	/**
	 * Styles one preview according to its type tag. The background alpha is the inverse of the
	 * seek bar progress on a 0 to 255 scale: progress 30 gives (100 - 30) * 255 * 0.01 = 178.5,
	 * which is truncated to 178. Type 0 draws a tinted filled oval, type 1 a tinted oval border
	 * and type 2 no background; types 0 and 1 hide the date line.
	 */
	private void applyStyle(View v){
		int type = (Integer)v.getTag();
		int alpha = ((SeekBar)findViewById(R.id.transparency_seekbar)).getProgress();
		ImageView bg = (ImageView)v.findViewById(R.id.widgetDdayBg);
		int bgAlpha = (int) ((100 - alpha) * 255 * 0.01);
		int selectedColor = getSelectedColor();
		
		int textColor = selectedColor;	
		switch(type){
		case 0:
			// A new drawable object is made from the resource's constant state on each call to
			// carry this preview's filter and alpha.
			Drawable solid = getResources().getDrawable(R.drawable.shape_oval_solid_white).getConstantState().newDrawable();
			solid.setColorFilter(selectedColor,PorterDuff.Mode.MULTIPLY);
			solid.setAlpha(bgAlpha);
			bg.setImageDrawable(solid);
			// On a filled oval the text must contrast with the fill: a white fill gets black text
			// and any other fill gets white text. Types 1 and 2 keep the text in the selected
			// color.
			textColor = selectedColor == Color.WHITE ? Color.BLACK : Color.WHITE;
			v.findViewById(R.id.widgetDdayDate).setVisibility(View.GONE);
			break;
		case 1:
			Drawable border =  getResources().getDrawable(R.drawable.shape_oval_border).getConstantState().newDrawable();
			border.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
			border.setAlpha(bgAlpha);
			bg.setImageDrawable(border);
			v.findViewById(R.id.widgetDdayDate).setVisibility(View.GONE);
			break;
		case 2:
			bg.setImageResource(R.drawable.shape_transparent);
			break;
		}
		
		
		TextView date = (TextView) v.findViewById(R.id.widgetDdayDate); 
		date.setTextColor(textColor);
		date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		TextView dday = (TextView) v.findViewById(R.id.widgetDdayDday);
		dday.setTextColor(textColor);
		dday.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		TextView title = (TextView) v.findViewById(R.id.widgetDdayTitle); 
		title.setTextColor(textColor);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
	}
	/**
	 * Restyles all three previews; onCreate and the color button clicks call it.
	 */
	final void refreshPreview(){
		for(int i =0; i < typeButtonIds.length;i++){
			applyStyle(findViewById(typeButtonIds[i]));
		}	
	}

	/**
	 * Marks only the type button whose tag equals type as selected. A type that matches no tag
	 * leaves none selected, and getSelectedType then returns 0.
	 */
	private void selectType(int type) {
		for(int i =0; i < typeButtonIds.length;i++){
			View b = findViewById(typeButtonIds[i]);
			if(type == (Integer)b.getTag()){				
				b.setSelected(true);
			}
			else{
				b.setSelected(false);
			}
		}
	}

	/**
	 * Returns the tag of the first selected type button, or type 0 when none is selected.
	 */
	private int getSelectedType(){
		for(int i =0; i < typeButtonIds.length;i++){
			View b = findViewById(typeButtonIds[i]);
			if(b.isSelected()){
				return (Integer)b.getTag(); 
			}
		}
		return 0;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// isFirstSetup is fixed in onCreate, so later edits of an already saved widget send no
			// install event.
			if (isFirstSetup) {
				EventTracker.sendEvent("위젯 설치", "디데이위젯", WidgetTypeNames.getName(getSelectedType()), null);
			}
			// Preferences are committed before the broadcast so the update for appWidgetId reads
			// the new values.
			savePreferences();
			Intent intent = new Intent("net.daum.android.solcalendar.appwidget.dday.updated");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			sendBroadcast(intent);
			// falls through so the screen is closed after saving
		case R.id.bt_cancel:
			finish();
			break;
		case R.id.color_button_0:
		case R.id.color_button_1:
		case R.id.color_button_2:
		case R.id.color_button_3:
		case R.id.color_button_4:
		case R.id.color_button_5:
			selectColor(v);
			refreshPreview();
			break;
		case R.id.widgetDdayType01:
		case R.id.widgetDdayType02:
		case R.id.widgetDdayType03:
			selectType((Integer)v.getTag());
			break;
		// The check box changes only the D-day text, so only updateDdayViews reruns; it reads the
		// box state itself.
		case R.id.widgetDdayAsPlusOne :
			updateDdayViews();
			break;
		}
	}
	
	/**
	 * Writes the current type, transparency, color and count option under this widget's keys.
	 * commit writes synchronously, and onClick relies on that before it broadcasts.
	 */
	private void savePreferences() {
		SharedPreferences pref = PreferenceUtils.getWidgetPreferences(this, appWidgetId);
		Integer type = getSelectedType();
		SeekBar alphaSeek = (SeekBar) findViewById(R.id.transparency_seekbar);
		boolean asOne = ((CheckBox)findViewById(R.id.widgetDdayAsPlusOne)).isChecked();
		int transparency = alphaSeek.getProgress();
		int textColor = getSelectedColor();
		
		// The loop overwrites type with the tag of the last selected type button; with a single
		// selection this matches getSelectedType.
		for(int i =0; i < typeButtonIds.length;i++){
			View b = findViewById(typeButtonIds[i]);
			if(b.isSelected()){
				type = (Integer)b.getTag();  
			}
		}
		Logger.d("savePreference= type=" +  type);		
		pref.edit()
		.putInt("app_widget_dday_type"
				,type)
		.putInt("app_widget_dday_transparency", transparency)
		.putInt("app_widget_dday_color", textColor)
		.putBoolean("app_widget_dday_set_as_one", asOne)
		.commit();

	}

	/**
	 * Compares each color button's tag with the clicked button's tag, selecting the match and
	 * deselecting the rest; onClick then calls refreshPreview to repaint.
	 */
	private void selectColor(View v) {

		Logger.d("ImageButton:" + v.getTag() +" is selected");
		View ib;
		Integer color =  (Integer) v.getTag();
		for(int i = 0 ; i < colorButtonIds.length;i++){
			ib = findViewById(colorButtonIds[i]);
			if(ib.getTag() == color){
				ib.setSelected(true);
			}
			else{
				ib.setSelected(false);;
			}
		}		
	}
	
	/**
	 * Returns the tag of the first selected color button, or Color.WHITE when none is selected.
	 */
	private int getSelectedColor(){
		View b;
		for(int i = 0 ; i < colorButtonIds.length;i++){
			b = findViewById(colorButtonIds[i]);
			if(findViewById(colorButtonIds[i]).isSelected()){
				return (Integer)b.getTag();
			}
		}
		return Color.WHITE;
	}


}
