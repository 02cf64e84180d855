/*
 * Lets the user pick a layout type, an accent color, a background transparency and the count and
 * lunar toggles for one today widget, with a live preview of every type, and saves the choices to
 * that widget's preferences. onCreate reads the widget id from the launching intent. initViews
 * restores the stored choices into the views, and refreshPreviews redraws all eight thumbnails
 * from the current view state. The selection is kept only in the views: the selected flag and
 * Integer tag of the type layouts and color buttons, the seek bar progress and the check boxes.
 * getSelectedType, getSelectedColor and saveSettings read it back from there. On OK the settings
 * are committed, an update broadcast carrying the widget id is sent, and the result is set before
 * the screen finishes.
 */
package net.daum.android.solcalendar.appwidget.today;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.weather.WeatherHelper;

public class AppWidgetTodayConfigActivity extends Activity implements View.OnClickListener {
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID. It keys
	 * the preferences read in initViews and written in saveSettings, and it is returned in both
	 * the broadcast and the result intent.
	 */
	private Integer appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * These are the eight preview containers, and each also acts as a type button. The tag set in
	 * initViews is the widget type it shows, so a layout's position in this array is not its type
	 * number.
	 */
	int[] typeLayoutIds = {
		R.id.widget_today_type_layout_01, R.id.widget_today_type_layout_02,
		R.id.widget_today_type_layout_03, R.id.widget_today_type_layout_04,
		R.id.widget_today_type_layout_05, R.id.widget_today_type_layout_06,
		R.id.widget_today_type_layout_07, R.id.widget_today_type_layout_08 
	};
	/**
	 * Parallel to colors: initViews tags button i with colors[i] and tints its drawable with that
	 * color. A button's tag is therefore the ARGB value that is saved as the widget color.
	 */
	private int[] colorButtonIds = {
		R.id.color_button_0, 
		R.id.color_button_1, 
		R.id.color_button_2, 
		R.id.color_button_3,
		R.id.color_button_4,
		R.id.color_button_5 
	};
	private int[] colors = { 
		Color.WHITE, 
		Color.BLACK, 
		0xFF4BCFC9,
		0xFFF42A2A,
		0xFFD8498C,
		0xFFE6B242,
	};
	/**
	 * Set in initViews when the widget's preferences hold no type key yet. saveSettings reads it
	 * to decide whether to count an install.
	 */
	private boolean firstConfig = false;
    private SeekBar.OnSeekBarChangeListener transparencyListener = new TransparencyChangeListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.widget_today_configuration_activity);
		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A missing key falls back to INVALID_APPWIDGET_ID, so the check below treats a
			// missing key the same way as a missing bundle.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		
		// Views must be restored before refreshPreviews, because previews read the selected color,
		// transparency and check boxes straight from the views.
		initViews(appWidgetId);
		
		refreshPreviews();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.widget_today_type_layout_01:
        case R.id.widget_today_type_layout_02:
        case R.id.widget_today_type_layout_03:
        case R.id.widget_today_type_layout_04:
        case R.id.widget_today_type_layout_05:
        case R.id.widget_today_type_layout_06:
        case R.id.widget_today_type_layout_07:
        case R.id.widget_today_type_layout_08:
        	// The clicked layout's tag is its type number. Previews are not refreshed here because
        	// each thumbnail always renders its own tag, not the selected type.
        	setSelectedType((Integer) v.getTag());
        	break;
		case R.id.bt_ok:
			// saveSettings uses commit, so the values are stored before the broadcast below.
			// AppWidgetTodayEx.onReceive handles that broadcast by redrawing just this widget id.
			saveSettings();

            Intent updateIntent = new Intent("net.daum.android.solcalendar.appwidget.today.updated");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            sendBroadcast(updateIntent);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Cancel sets no result, so only OK returns RESULT_OK with the widget id; an
			// Activity's default result is RESULT_CANCELED.
			setResult(RESULT_OK, resultValue);
			// falls through to finish
		case R.id.bt_cancel:
			finish();
			return;
		case R.id.color_button_0:
		case R.id.color_button_1:
		case R.id.color_button_2:
		case R.id.color_button_3:
		case R.id.color_button_4:
		case R.id.color_button_5:
			setSelectedColor((Integer)v.getTag());
			// Every thumbnail is drawn with the selected color, so all of them are redrawn, not
			// just one.
			refreshPreviews();
			break;
		case R.id.configShowCountCheck:
		case R.id.configShowLunarCheck:
			// A check box flips its own checked state before its click listener runs, so the
			// redraw already sees the new value.
			refreshPreviews();
			break;
		}
		
	}

	private void initViews(int widgetId) {
		// The current wallpaper goes behind the whole configuration layout, so the thumbnails are
		// seen against the home screen background.
		Drawable d = WallpaperManager.getInstance(this).getFastDrawable();
        findViewById(R.id.widgetConfigParentTopLayout).setBackgroundDrawable(d);
		
		
		SharedPreferences pref = AppWidgetPrefs.getPreferences(this, widgetId);
		// This is checked before anything is written for this id. The type key is the marker that
		// a save has happened, and AppWidgetTodayEx.onDeleted tests the same key.
		firstConfig = !pref.contains("app_widget_today_type");

		// Tags map layout positions to types out of order: layout_01 shows type 1, layout_05 type
		// 0, layout_08 type 7. These tags are what updatePreview renders and what gets saved.
		findViewById(R.id.widget_today_type_layout_01).setTag(Integer.valueOf(1));
		findViewById(R.id.widget_today_type_layout_02).setTag(Integer.valueOf(4));
		findViewById(R.id.widget_today_type_layout_03).setTag(Integer.valueOf(3));
		findViewById(R.id.widget_today_type_layout_04).setTag(Integer.valueOf(6));
		findViewById(R.id.widget_today_type_layout_05).setTag(Integer.valueOf(0));
		findViewById(R.id.widget_today_type_layout_06).setTag(Integer.valueOf(5));
		findViewById(R.id.widget_today_type_layout_07).setTag(Integer.valueOf(2));
		findViewById(R.id.widget_today_type_layout_08).setTag(Integer.valueOf(7));
		for (int typeId : typeLayoutIds) {
		    findViewById(typeId).setOnClickListener(this);
		}
		// With nothing stored, type 0 selects layout_05. A stored value matching no tag leaves
		// every layout unselected, and getSelectedType then yields 0.
		setSelectedType(pref.getInt("app_widget_today_type", 0));
		
		
		// The raw seek bar progress is the transparency value that is both previewed and saved.
		// With nothing stored it is 0.
		int transparency = pref.getInt("app_widget_today_transparency", 0);
		SeekBar seekBar = (SeekBar) findViewById(R.id.transparency_seekbar);
		seekBar.setOnSeekBarChangeListener(transparencyListener);
		seekBar.setProgress(transparency);
		
		for (int i = 0; i < colorButtonIds.length; i++) {
			ImageButton button = (ImageButton)findViewById(colorButtonIds[i]);
			button.setTag(Integer.valueOf(colors[i]));
			// mutate() gives this button its own drawable state. Without it, the MULTIPLY tint on
			// one button could carry over to other buttons that share the same drawable resource.
			Drawable d1 = button.getDrawable().mutate();
			d1.setColorFilter(colors[i], PorterDuff.Mode.MULTIPLY);
			button.setImageDrawable(d1);
		}
		// With nothing stored, the fourth color button (0xFF4BCFC9) is selected. A stored color
		// not in colors leaves no button selected, and getSelectedColor then returns this same
		// value.
		setSelectedColor(pref.getInt("app_widget_today_color", 0xFF4BCFC9));
		
        boolean showCount = pref.getBoolean("app_widget_today_show_count", WidgetDefaults.SHOW_COUNT);
        ((CheckBox)findViewById(R.id.configShowCountCheck)).setChecked(showCount);
        boolean showLunar = pref.getBoolean("app_widget_today_show_lunar", WidgetDefaults.SHOW_LUNAR);
        ((CheckBox)findViewById(R.id.configShowLunarCheck)).setChecked(showLunar);
}
	
	/**
	 * Marks the button whose tag equals colorId as selected and clears all others, so at most one
	 * stays selected. equals compares Integer values, so the comparison does not depend on boxing
	 * identity.
	 */
	private void setSelectedColor(Integer colorId) {
		Logger.debug(colorId.toString());
		for (int id : colorButtonIds) {
			ImageButton imageButton = (ImageButton) findViewById(id);
			if (((Integer)imageButton.getTag()).equals(colorId)) {
				imageButton.setSelected(true);
			} else {
				imageButton.setSelected(false);
			}
		}
	}
	
	/**
	 * Returns the tag of the first selected color button. When none is selected it falls back to
	 * the same default used when no color is stored.
	 */
	final Integer getSelectedColor() {
		for (int id : colorButtonIds) {
			View view = findViewById(id);
			if (view.isSelected()) {
				return (Integer)findViewById(id).getTag();
			}
		}
		return 0xFF4BCFC9;
	}
	
	/**
	 * Selects the layout whose tag equals type and clears the rest. For example, type 6 selects
	 * layout_04 and deselects the other seven.
	 */
	private void setSelectedType(Integer type) {
		Logger.debug(type.toString());
		for (int id : typeLayoutIds) {
			View view = findViewById(id);
			if (view.getTag().equals(type)) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
		}
	}
	
	/**
	 * Returns the tag of the first selected layout, or 0 when none is selected. That 0 matches the
	 * default used when no type is stored.
	 */
	private Integer getSelectedType() {
		for (int id : typeLayoutIds) {
			View view = findViewById(id);
			if (view.isSelected()) {
				return (Integer)findViewById(id).getTag();
			}
		}
		return 0;
	}
	
	/**
	 * All eight thumbnails are redrawn, because color, transparency and both toggles apply to
	 * every type.
	 */
	private void refreshPreviews() {
        for (int id : typeLayoutIds) {
                updatePreview((ViewGroup)findViewById(id));
        }
	}
	
	/**
	 * Renders one thumbnail from its own type tag plus the shared settings read fresh from the
	 * views. It goes through AppWidgetTodayView's static setters, then adds the count badge, the
	 * type 7 weather icon and the scaled fonts.
	 */
	private void updatePreview(ViewGroup v) {
		Integer widgetType = (Integer)v.getTag();
		Integer color = getSelectedColor();
		int transparency = ((SeekBar)findViewById(R.id.transparency_seekbar)).getProgress();
		boolean showCount = ((CheckBox)findViewById(R.id.configShowCountCheck)).isChecked();
		boolean showLunar = ((CheckBox)findViewById(R.id.configShowLunarCheck)).isChecked();

		AppWidgetTodayView.setBackgroundEx(v, widgetType, transparency, color);
		AppWidgetTodayView.setTopText(v, widgetType, color);
		AppWidgetTodayView.setTopDivider(v, widgetType, color);
		AppWidgetTodayView.setCenterText(v, widgetType, color);
		AppWidgetTodayView.setBottomText(v, widgetType, color, showLunar);
		setCountVisibility(v, widgetType, showCount);
		
		if (widgetType == 7) {
			v.findViewById(R.id.app_widget_today_top_layout).setPadding(0, 0, 0, 0);
			// 날씨 아이콘을 선택한 색으로 칠해서 보여준다
			Bitmap weatherIcon = WeatherHelper.getInstance().getBitmap(this, R.array.weather_icon_for_widget_px78, 1);
			// The icon is drawn into a new ARGB_8888 bitmap of the same size through a MULTIPLY
			// filter, leaving the source bitmap unchanged. With the filter, white (0xFFFFFFFF)
			// keeps each pixel as it is, while black turns every opaque pixel black and keeps its
			// alpha.
			Bitmap iconToShow = Bitmap.createBitmap(weatherIcon.getWidth(), weatherIcon.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(iconToShow);
			Paint p = new Paint();
			p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			c.drawBitmap(weatherIcon, 0f, 0f, p);
			ImageView iconView = (ImageView)v.findViewById(R.id.app_widget_today_top_right);
			iconView.setPadding(0, 0, 0, 0);
			iconView.setImageBitmap(iconToShow);
			iconView.setVisibility(View.VISIBLE);
		}
		
		// This runs last, so its paddings are the final ones on the thumbnail; for type 7 it sets
		// the same zero top padding again.
		updateFontSizes(v);
	}
	
	/**
	 * Scales the real widget's font sizes by thumbnail size over real widget size. For example, a
	 * 100 px thumbnail of a 200 px widget halves a 20 px large font to 10 px. Sizes are set in raw
	 * pixels because getDimension already returns pixels.
	 */
	private void updateFontSizes(ViewGroup v) {
         int widgetType = (Integer)v.getTag();  
         Resources res = getResources();
         float fontSmall = res.getDimension(R.dimen.app_widget_today_font_small);
         float fontLarge = res.getDimension(R.dimen.app_widget_today_font_large_a);
         
         float widgetSizeInConfig = res.getDimension(R.dimen.app_widget_today_thumb_size);
         float realWidgetSize = res.getDimension(R.dimen.app_widget_today_size);
         float ratio = widgetSizeInConfig / realWidgetSize; 

         fontSmall *= ratio;
         fontLarge *= ratio;
         
         Logger.debug("widgetType=" + widgetType + ", fontSmall=" + fontSmall + ", fontLarge" + fontLarge);
         
         // 타입 6은 상단 글씨를 크게, 가운데 글씨를 작게
         TextView textView = (TextView)v.findViewById(R.id.app_widget_today_top_left);
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
         // Type 6 swaps the two sizes: its top text gets the large font and its center text the
         // small one.
         if (widgetType == 6) {
             textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontLarge);
         }
         
         textView = (TextView)v.findViewById(R.id.app_widget_today_center);
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontLarge);
         if (widgetType == 6) {
             textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
         }
         
         textView = (TextView)v.findViewById(R.id.app_widget_today_bottom_left);
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
         
         // default padding
         float padding4dp = res.getDimension(R.dimen.app_widget_today_padding_4dp);
         v.findViewById(R.id.app_widget_today_top_layout).setPadding(0, (int)padding4dp, 0, 0);
         v.findViewById(R.id.app_widget_today_bottom_layout).setPadding(0, 0, 0, (int)padding4dp);
         
         switch (widgetType) {
         case 0:
         case 1:
                 float padding = res.getDimension(R.dimen.app_widget_today_padding_4dp);
                 v.findViewById(R.id.app_widget_today_top_layout).setPadding(0, (int)padding, 0, 0);
                 v.findViewById(R.id.app_widget_today_bottom_layout).setPadding(0, 0, 0, (int)padding);
                 break;
         case 2:
         case 3:
                 padding = res.getDimension(R.dimen.app_widget_today_padding_6dp);
                 v.findViewById(R.id.app_widget_today_top_layout).setPadding(0, (int)padding, 0, 0);
                 v.findViewById(R.id.app_widget_today_bottom_layout).setPadding(0, 0, 0, (int)padding);
                 break;
         case 6:
             // -4 is a raw pixel value and is not scaled by density like the dimension-based
             // paddings.
             v.findViewById(R.id.app_widget_today_top_layout).setPadding(0, -4, 0, 0);
             break;
         case 7:
             v.findViewById(R.id.app_widget_today_top_layout).setPadding(0, 0, 0, 0);
             break;
         }
    }

	/**
	 * The badge is first reset to hidden and unpadded. The same thumbnail views are redrawn on
	 * every refresh, so earlier visibility or padding must not linger.
	 */
	private static void setCountVisibility(ViewGroup v, int widgetType, boolean showCount) {
		Context context = v.getContext();
		TextView countView = (TextView) v.findViewById(R.id.app_widget_today_count);
		countView.setVisibility(View.GONE);
		countView.setPadding(0, 0, 0, 0);
		switch (widgetType) {
		case 2:
		case 3:
		case 4:
			int topPadding = context.getResources().getDimensionPixelSize(R.dimen.app_widget_today_count_top_padding);
			int rightPadding = context.getResources().getDimensionPixelSize(R.dimen.app_widget_today_count_right_padding);
			v.findViewById(R.id.app_widget_today_count_layout).setPadding(0, topPadding, rightPadding, 0);
			break;
		}
		// Types 1 and 3 get red text on a white badge; every other type gets white text on a red
		// badge.
		if (widgetType != 3 && widgetType != 1) {
			countView.setTextColor(Color.WHITE);
			countView.setBackgroundResource(R.drawable.widget_today_count_bg_red);
		} else {
			countView.setTextColor(0xFFF42A2A);
			countView.setBackgroundResource(R.drawable.widget_today_count_bg_white);
		}
		if (showCount) {
			countView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads every setting back from the views and writes all five keys in one synchronous commit.
	 * The same keys and defaults are read by AppWidgetTodayEx for backup.
	 */
	private void saveSettings() {
		SharedPreferences pref = AppWidgetPrefs.getPreferences(this, appWidgetId);
		Integer transparency = ((SeekBar)findViewById(R.id.transparency_seekbar)).getProgress();
		boolean showLunar = ((CheckBox)findViewById(R.id.configShowLunarCheck)).isChecked();
		boolean showCount = ((CheckBox)findViewById(R.id.configShowCountCheck)).isChecked();
		int type = getSelectedType();
		int color = getSelectedColor();
		
		pref.edit().putInt("app_widget_today_type", type)
		                    .putInt("app_widget_today_color", color)
		                    .putInt("app_widget_today_transparency", transparency)
		                    .putBoolean("app_widget_today_show_count", showCount)
		                    .putBoolean("app_widget_today_show_lunar", showLunar)
		                    .commit();

		// 처음 이 위젯을 설정하고 저장하는 경우에만 앱 위젯 설치 이벤트로 카운트
        if (firstConfig) {
            // The event label comes from the saved type number.
            String type2Name = WidgetTypeNames.nameOf(type);
            Analytics.sendEvent("위젯 설치", "오늘날짜 위젯", type2Name, null);
        }
	}
}
