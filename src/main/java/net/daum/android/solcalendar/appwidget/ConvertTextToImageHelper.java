/*
 * Maps integer widget-element type codes to theme-specific image resources for app widgets. The
 * constructor fills two static maps: one from a type code to four resource-name strings, and one
 * from a type code to four integer resource ids. Callers pass a theme index (0–3) and a type code
 * to get a name, or a name with a number appended, or a resource id. Both maps are static, so
 * every instance and the shared instance from getInstance read the same tables. A lookup only
 * works after a constructor has run at least once.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;

import java.util.HashMap;

import net.daum.android.solcalendar.R;

/**
 * A lazily created shared instance is available, but the constructor is public too. Each
 * construction re-puts identical arrays into the static maps, which replaces the earlier arrays
 * without changing lookup results.
 */
public class ConvertTextToImageHelper {
	/**
	 * Type codes 0–4 key themeTypeMap to name prefixes ending in "_", to which a month, year or
	 * temperature number is appended.
	 */
	public static final int MONTH_YEAR = 0;
	public static final int MONTH_MONTH = 1;
	public static final int MONTH_TEMP = 2;
	public static final int WEEK_YEAR = 3;
	public static final int WEEK_MONTH = 4;
	
	/**
	 * LIST_DAY, LIST_DATE and LIST_TEMP key themeTypeMap prefix arrays.
	 */
	public static final int LIST_DAY = 5;
	public static final int LIST_DATE = 6;
	public static final int LIST_TEMP = 7;
	
	/**
	 * Setting-button codes map to complete resource names with no number suffix, so they are read
	 * with getResourceName or getKeyword.
	 */
	public static final int SETTING_MINI = 8;
	public static final int SETTING_SMALL = 9;
	public static final int SETTING_BIG = 10;
	public static final int SETTING_MINI_SMALL= 11;
	
	public static final int WRITE_MINI = 12;
	public static final int WRITE_SMALL = 13;
	public static final int WRITE_BIG = 14;

	/**
	 * The arrow codes and their padded variants (53, 54) key themeTypeMap; ARROW_DONW maps to the
	 * vertical "next" arrow images.
	 */
	public static final int ARROW_LEFT = 15;
	public static final int ARROW_RIGHT = 16;
	public static final int ARROW_UP = 17;
	public static final int ARROW_DONW = 18;

	/**
	 * These four codes reuse the same prefixes as the week or month codes, so they can share
	 * images with those views.
	 */
	public static final int CAL_LEFT_MONTH_MONTH = 19;
	public static final int CAL_LEFT_MONTH_YEAR = 20;
	public static final int CAL_TOP_MONTH_MONTH = 21;
	public static final int CAL_TOP_MONTH_YEAR = 22;
	
	/**
	 * BACKGROUND_CONTENT and BACKGROUND_TILE have entries in themeTypeMap. BACKGROUND_WEEK and
	 * BACKGROUND_LIST have no entry in either map, so a lookup with them throws
	 * NullPointerException.
	 */
	public static final int BACKGROUND_CONTENT = 23;
	public static final int BACKGROUND_WEEK = 24;
	public static final int BACKGROUND_LIST = 25;
	public static final int BACKGROUND_TILE = 26;

	/**
	 * TODAY_CELSIUS has no map entry here, so a lookup with it throws NullPointerException.
	 * MONTH_CELSIUS and LIST_CELSIUS do have entries.
	 */
	public static final int MONTH_CELSIUS = 27;
	public static final int TODAY_CELSIUS = 28;
	public static final int LIST_CELSIUS = 29;
	
	/**
	 * Decoration codes have null names in slots 0 and 1, so those two themes get no decoration
	 * image. TODAY_DECO has no entry in either map.
	 */
	public static final int MONTH_TOP_DECO = 31;
	public static final int TODAY_DECO = 32;
	public static final int WEEK_BOTTOM_DECO = 33;
	public static final int WEEK_TOP_DECO = 34;
	public static final int CAL_DECO = 35;
	public static final int LIST_DECO = 36;
	public static final int LIST_S_DECO = 37;
	public static final int LIST_TODAY_DECO = 38; 
	
	public static final int PICKET_IMG = 39;
	
	/**
	 * Weather icon codes key themeIconMap to array-resource ids, not drawable ids; the caller must
	 * read the array resource to get individual icons.
	 */
	public static final int WEATHER_ICON_PX78 = 40;
	public static final int WEATHER_ICON_PX140 = 41;
	
	/**
	 * The list previous/next button codes (42–49) key themeIconMap to drawable ids, which are read
	 * with getIconResource rather than the string getters.
	 */
	public static final int LIST_PREV_BIG = 42;
	public static final int LIST_PREV = 43;
	public static final int LIST_PREV_BIG_DISABLE = 44;
	public static final int LIST_PREV_DISABLE = 45;

	public static final int LIST_NEXT_BIG = 46;
	public static final int LIST_NEXT = 47;
	public static final int LIST_NEXT_BIG_DISABLE = 48;
	public static final int LIST_NEXT_DISABLE = 49;
	
	/**
	 * LIST_DAY_EN maps to the same prefixes as LIST_DAY.
	 */
	public static final int LIST_DAY_EN = 50;

	/**
	 * Calendar background codes map to full resource names for 2x2 and 4x2 layouts.
	 */
	public static final int BACKGROUND_CAL_22 = 51;
	public static final int BACKGROUND_CAL_42 = 52;

	/**
	 * LIST_TODAY_WEATHER_NODATA keys themeIconMap; the other three codes key themeTypeMap.
	 */
	public static final int ARROW_LEFT_CONTAIN_PADDING = 53;
	public static final int ARROW_RIGHT_CONTAIN_PADDING = 54;
	public static final int LIST_TODAY_WEATHER_NODATA = 55;
	public static final int VIEW_MONTH_NEXT = 56;
	public static final int VIEW_MONTH_PREV = 57;
	
	
	/**
	 * Set on the first getInstance call and then returned on every later call.
	 */
	private static ConvertTextToImageHelper mHelper = null;
	
	/**
	 * Four color resource ids, one per theme. The array has the same length as each map entry, so
	 * theme index 0–3 is valid for both.
	 */
	public static final int[] BACKGORUND_COLOR = {R.color.calendar_widget_background_black,R.color.calendar_widget_background_white,R.color.calendar_widget_background_yellow,R.color.calendar_widget_background_blue};
	
	private static HashMap<Integer, Integer> themeIndexMap = new HashMap<Integer, Integer>();
	/**
	 * Type code to four resource names, one per theme index. Some slots are null.
	 */
	private static HashMap<Integer, String[]> themeTypeMap = new HashMap<Integer, String[]>();
	/**
	 * Type code to four integer resource ids. No key here also appears in themeTypeMap, so each
	 * type code works with only one group of getters.
	 */
	private static HashMap<Integer, int[]> themeIconMap = new HashMap<Integer, int[]>();

	/**
	 * Creates the instance on first use, which also fills the static maps.
	 */
	public static ConvertTextToImageHelper getInstance(){
		if(mHelper==null) mHelper = new ConvertTextToImageHelper();
		return mHelper;
	}
	
	public ConvertTextToImageHelper(){
		
		// A new array is made for every key because the map keeps the array reference. Filling one
		// shared array would leave all keys pointing at the last values written.
		String[] themeString = new String[4];
		
		// CAL_LEFT_MONTH_MONTH 처리
		themeString[0] = "widjet_img_week_month_";
		themeString[1] = "widjet_img_week_month_white_";
		themeString[2] = "widjet_img_week_month_font_";
		themeString[3] = "widjet_img_week_month_font_";
		themeTypeMap.put(CAL_LEFT_MONTH_MONTH, themeString);

		// CAL_LEFT_MONTH_YEAR 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_week_year_black_";
		themeString[1] = "widjet_img_week_year_white_";
		themeString[2] = "widjet_img_week_year_font_";
		themeString[3] = "widjet_img_week_year_font_";
		themeTypeMap.put(CAL_LEFT_MONTH_YEAR, themeString);
				
		// CAL_TOP_MONTH_MONTH 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_cal2_month_";
		themeString[1] = "widjet_img_cal2_month_black_";
		// Slots 2 and 3 hold the same prefix, so those two themes use one shared set of number
		// images.
		themeString[2] = "widjet_img_month_month_type2or3_";
		themeString[3] = "widjet_img_month_month_type2or3_";
		themeTypeMap.put(CAL_TOP_MONTH_MONTH, themeString);
		
		// CAL_TOP_MONTH_YEAR 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_cal2_year_";
		themeString[1] = "widjet_img_cal2_year_black_";
		themeString[2] = "widjet_img_month_year_type2or3_";
		themeString[3] = "widjet_img_month_year_type2or3_";
		themeTypeMap.put(CAL_TOP_MONTH_YEAR, themeString);
		
		
		// MONTH_YEAR 처리
		themeString = new String[4];
		// Example: getMonthOrYearNumberResourceName(1, MONTH_YEAR, 2) returns
		// "widjet_img_month_year_white_2".
		themeString[0] = "widjet_img_month_year_black_";
		themeString[1] = "widjet_img_month_year_white_";
		themeString[2] = "widjet_img_month_year_font_";
		themeString[3] = "widjet_img_month_year_font_";
		themeTypeMap.put(MONTH_YEAR, themeString);

		// MONTH_MONTH 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_month_month_black_";
		themeString[1] = "widjet_img_month_month_white_";
		themeString[2] = "widjet_img_month_month_font_";
		themeString[3] = "widjet_img_month_month_font_";
		themeTypeMap.put(MONTH_MONTH, themeString);

		// MONTH_TEMP 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_month_temp_black_";
		themeString[1] = "widjet_img_month_temp_white_";
		themeString[2] = "widjet_img_month_temp_font_";
		themeString[3] = "widjet_img_month_temp_font_";
		themeTypeMap.put(MONTH_TEMP, themeString);

		// WEEK_YEAR 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_week_year_black_";
		themeString[1] = "widjet_img_week_year_white_";
		themeString[2] = "widjet_img_week_year_font_";
		themeString[3] = "widjet_img_week_year_font_";
		themeTypeMap.put(WEEK_YEAR, themeString);

		// WEEK_MONTH 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_week_month_";
		themeString[1] = "widjet_img_week_month_white_";
		themeString[2] = "widjet_img_week_month_font_";
		themeString[3] = "widjet_img_week_month_font_";
		themeTypeMap.put(WEEK_MONTH, themeString);

		
		// LIST_DATE 처리
		themeString = new String[4];
		// Slots 2 and 3 reuse the week-month prefix instead of a list-specific one.
		themeString[0] = "widjet_img_list_date_";
		themeString[1] = "widjet_img_list_month_black_";
		themeString[2] = "widjet_img_week_month_font_";
		themeString[3] = "widjet_img_week_month_font_";
		
		themeTypeMap.put(LIST_DATE, themeString);

		// LIST_DAY 처리
		themeString = new String[4];
		themeString[0] = "widjet_img_list_day_";
		themeString[1] = "widjet_img_list_day_black_";
		themeString[2] = "widjet_img_week_day_font_";
		themeString[3] = "widjet_img_week_day_font_";
		
		themeTypeMap.put(LIST_DAY, themeString);
		
		// LIST_DAY_EN 처리
		themeString = new String[4];
		// Identical to the LIST_DAY entry, so both codes resolve to the same names for every
		// theme.
		themeString[0] = "widjet_img_list_day_";
		themeString[1] = "widjet_img_list_day_black_";
		themeString[2] = "widjet_img_week_day_font_";
		themeString[3] = "widjet_img_week_day_font_";
		
		themeTypeMap.put(LIST_DAY_EN, themeString);

		// LIST_TEMP 처리
		
		themeString = new String[4];
		// All four themes share one temperature prefix.
		themeString[0] = "widjet_img_list_temp_";
		themeString[1] = "widjet_img_list_temp_";
		themeString[2] = "widjet_img_list_temp_";
		themeString[3] = "widjet_img_list_temp_";
		
		themeTypeMap.put(LIST_TEMP, themeString);
		
		
		// SETTING_MINI 처리
		themeString = new String[4];
		// These names are complete and carry no trailing "_", unlike the numbered prefixes above.
		themeString[0] = "widjet_ico_setting_weekly";
		themeString[1] = "widjet_ico_setting_weekly_bl";
		themeString[2] = "widjet_ico_setting_weekly_yellow";
		themeString[3] = "widjet_ico_setting_weekly_blue";
		
		themeTypeMap.put(SETTING_MINI, themeString);
		
		// SETTING_SMALL 처리
		themeString = new String[4];
		themeString[0] = "widjet_btn_list_setting_disabled";
		themeString[1] = "widjet_btn_list_setting_normal_black";
		themeString[2] = "widjet_btn_list_setting_normal_yellow";
		themeString[3] = "widjet_btn_list_setting_normal_blue";
		
		themeTypeMap.put(SETTING_SMALL, themeString);
		
		// SETTING_BIG 처리
		themeString = new String[4];
		themeString[0] = "widget_month_btn_setting";
		themeString[1] = "widget_month_btn_setting_white";
		themeString[2] = "widget_month_btn_setting_yellow";
		themeString[3] = "widget_month_btn_setting_blue";
		
		themeTypeMap.put(SETTING_BIG, themeString);
		
		// SETTING_MINI_SMALL 처리
		themeString = new String[4];
		
		themeString[0] = "widjet_ico_setting_weekly";
		themeString[1] = "widjet_ico_setting_weekly";
		themeString[2] = "widjet_ico_setting_weekly_yellow";
		themeString[3] = "widjet_ico_setting_weekly_blue";
				
		themeTypeMap.put(SETTING_MINI_SMALL, themeString);
		
		// WRITE_MINI 처리
		themeString = new String[4];
		
		// Every theme uses the same write-button image.
		themeString[0] = "widjet_btn_top_write_normal";
		themeString[1] = "widjet_btn_top_write_normal";
		themeString[2] = "widjet_btn_top_write_normal";
		themeString[3] = "widjet_btn_top_write_normal";
		
		themeTypeMap.put(WRITE_MINI, themeString);
		
		// WRITE_SMALL 처리
		themeString = new String[4];
		themeString[0] = "widjet_btn_list_write_normal";
		themeString[1] = "widjet_btn_list_write_normal_black";
		themeString[2] = "widjet_btn_list_write_normal_yellow";
		themeString[3] = "widjet_btn_list_write_normal_blue";
		
		themeTypeMap.put(WRITE_SMALL, themeString);
		
		// WRITE_BIG 처리
		themeString = new String[4];
		themeString[0] = "widget_month_btn_write";
		themeString[1] = "widget_month_btn_write_white";
		themeString[2] = "widget_month_btn_write_yellow";
		themeString[3] = "widget_month_btn_write_blue";
		
		themeTypeMap.put(WRITE_BIG, themeString);
		
		// ARROW_LEFT 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_arr_hori_prev";
		themeString[1] = "widjet_ico_arr_hori_prev_bl";
		themeString[2] = "widjet_ico_arr_hori_prev_type2";
		themeString[3] = "widjet_ico_arr_hori_prev_type3";		

		themeTypeMap.put(ARROW_LEFT, themeString);
		
		// ARROW_RIGHT 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_arr_hori_next";
		themeString[1] = "widjet_ico_arr_hori_next_bl";
		themeString[2] = "widjet_ico_arr_hori_next_type2";
		themeString[3] = "widjet_ico_arr_hori_next_type3";
		
		themeTypeMap.put(ARROW_RIGHT, themeString);

		// ARROW_LEFT_CONTAIN_PADDING 처리
		themeString = new String[4];
		// These "_padd" names mirror ARROW_LEFT/ARROW_RIGHT one for one.
		themeString[0] = "widjet_ico_arr_hori_prev_padd";
		themeString[1] = "widjet_ico_arr_hori_prev_bl_padd";
		themeString[2] = "widjet_ico_arr_hori_prev_type2_padd";
		themeString[3] = "widjet_ico_arr_hori_prev_type3_padd";		

		themeTypeMap.put(ARROW_LEFT_CONTAIN_PADDING, themeString);
		
		// ARROW_RIGHT_CONTAIN_PADDING 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_arr_hori_next_padd";
		themeString[1] = "widjet_ico_arr_hori_next_bl_padd";
		themeString[2] = "widjet_ico_arr_hori_next_type2_padd";
		themeString[3] = "widjet_ico_arr_hori_next_type3_padd";
		
		themeTypeMap.put(ARROW_RIGHT_CONTAIN_PADDING, themeString);
		
		// ARROW_UP 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_arr_vert_prev";
		themeString[1] = "widjet_ico_arr_vert_prev_bl";
		themeString[2] = "widjet_ico_arr_vert_prev_type2";
		themeString[3] = "widjet_ico_arr_vert_prev_type3";
		
		themeTypeMap.put(ARROW_UP, themeString);
		
		// ARROW_DONW 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_arr_vert_next";
		themeString[1] = "widjet_ico_arr_vert_next_bl";
		themeString[2] = "widjet_ico_arr_vert_next_type2";
		themeString[3] = "widjet_ico_arr_vert_next_type3";
		
		themeTypeMap.put(ARROW_DONW, themeString);
		
		
		// BACKGROUND_TILE 처리
		themeString = new String[4];
		// Null for themes 0 and 1, so getKeyword or getResourceName return null and the caller
		// must skip the tile there.
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_patern_yellow";
		themeString[3] = "widjet_img_patern_blue";
		
		themeTypeMap.put(BACKGROUND_TILE, themeString);
		
		// MONTH_CELSIUS 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_celsius_monthly";
		themeString[1] = "widjet_ico_celsius_monthly_white";
		themeString[2] = "widjet_ico_celsius_monthly_yellow";
		themeString[3] = "widjet_ico_celsius_monthly_blue";
		
		themeTypeMap.put(MONTH_CELSIUS, themeString);

		// LIST_CELSIUS 처리
		themeString = new String[4];
		themeString[0] = "widjet_ico_celsius_list";
		themeString[1] = "widjet_ico_celsius_list_white";		
		themeString[2] = "widjet_ico_celsius_list_yellow";
		themeString[3] = "widjet_ico_celsius_list_blue";
		
		themeTypeMap.put(LIST_CELSIUS, themeString);
		
		// CAL_DECO 처리
		themeString = new String[4];
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_deco_cal_yellow";
		themeString[3] = "widjet_img_deco_cal_blue";
		
		themeTypeMap.put(CAL_DECO, themeString);

		// BACKGROUND_CAL_22 처리
		themeString = new String[4];
		// Full names per theme for the calendar background.
		themeString[0] = "widget_monthcalendar_2x2_black";
		themeString[1] = "widget_monthcalendar_2x2_white";
		themeString[2] = "widget_monthcalendar_2x2_yellow";
		themeString[3] = "widget_monthcalendar_2x2_blue";		
		
		themeTypeMap.put(BACKGROUND_CAL_22, themeString);
		
		// BACKGROUND_CAL_42 처리
		themeString = new String[4];
		themeString[0] = "widget_monthcalendar_4x2_black";
		themeString[1] = "widget_monthcalendar_4x2_white";
		themeString[2] = "widget_monthcalendar_4x2_yellow";
		themeString[3] = "widget_monthcalendar_4x2_blue";		
		
		themeTypeMap.put(BACKGROUND_CAL_42, themeString);
		
		// MONTH_TOP_DECO 처리
		themeString = new String[4];
		// Top decoration exists only for themes 2 and 3.
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_bg_monthview_month_yellow";
		themeString[3] = "widjet_bg_monthview_month_blue";
		
		themeTypeMap.put(MONTH_TOP_DECO, themeString);
		
		// WEEK_BOTTOM_DECO 처리
		themeString = new String[4];
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_deco_weekview_yellow";
		themeString[3] = "widjet_img_deco_weekview_blue";
		
		themeTypeMap.put(WEEK_BOTTOM_DECO, themeString);

		// WEEK_TOP_DECO 처리
		themeString = new String[4];
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_deco_top_weekview_yellow";
		themeString[3] = "widjet_img_deco_top_weekview_blue";
		
		themeTypeMap.put(WEEK_TOP_DECO, themeString);

		// LIST_DECO 처리
		themeString = new String[4];
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_deco_list_yellow";
		themeString[3] = "widjet_img_deco_list_blue";		
		
		themeTypeMap.put(LIST_DECO, themeString);
		
		// LIST_S_DECO 처리
		themeString = new String[4];
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_deco_list_s_yellow";
		themeString[3] = "widjet_ico_celsius_list_blue";
		
		themeTypeMap.put(LIST_S_DECO, themeString);
		
		// LIST_TODAY_DECO 처리
		themeString = new String[4];
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_deco_today_yellow";
		themeString[3] = "widjet_ico_celsius_list_blue";		
		
		themeTypeMap.put(LIST_TODAY_DECO, themeString);
		
		// PICKET_IMG 처리
		themeString = new String[4];
		// PICKET_IMG has images only for themes 2 and 3.
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_picker_yellow";
		themeString[3] = "widjet_img_picker_blue";
		
		themeTypeMap.put(PICKET_IMG, themeString);
		
		// BACKGROUND_CONTENT 처리
		themeString = new String[4];
		// Same names as BACKGROUND_TILE: null for themes 0 and 1, pattern images for 2 and 3.
		themeString[0] = null;
		themeString[1] = null;
		themeString[2] = "widjet_img_patern_yellow";		
		themeString[3] = "widjet_img_patern_blue";
		
		themeTypeMap.put(BACKGROUND_CONTENT, themeString);
		
		// VIEW_MONTH_NEXT 처리
		themeString = new String[4];
		// The month-view navigation images have a separate name for each of the four themes.
		themeString[0] = "widget_month_view_next_month";
		themeString[1] = "widget_month_view_next_month_white";
		themeString[2] = "widget_month_view_next_month_yellow";		
		themeString[3] = "widget_month_view_next_month_blue";
		
		themeTypeMap.put(VIEW_MONTH_NEXT, themeString);
		
		// VIEW_MONTH_PREV 처리
		themeString = new String[4];
		themeString[0] = "widget_month_view_prev_month";
		themeString[1] = "widget_month_view_prev_month_white";
		themeString[2] = "widget_month_view_prev_month_yellow";		
		themeString[3] = "widget_month_view_prev_month_blue";
		
		themeTypeMap.put(VIEW_MONTH_PREV, themeString);
		
		// Array-resource ids. getIconResource returns one of these ids, not a single drawable.
		int[] weatherIconSet = new int[4];
		weatherIconSet[0] = R.array.weather_icon_for_widget_px78;
		weatherIconSet[1] = R.array.weather_icon_for_widget_px78_white;
		weatherIconSet[2] = R.array.weather_icon_for_widget_px78_yellow;
		weatherIconSet[3] = R.array.weather_icon_for_widget_px78_blue;
		themeIconMap.put(WEATHER_ICON_PX78, weatherIconSet);
		
		weatherIconSet = new int[4];
		weatherIconSet[0] = R.array.weather_icon_for_widget_px140;
		weatherIconSet[1] = R.array.weather_icon_for_widget_px140_white;
		weatherIconSet[2] = R.array.weather_icon_for_widget_px140_yellow;
		weatherIconSet[3] = R.array.weather_icon_for_widget_px140_blue;
		themeIconMap.put(WEATHER_ICON_PX140, weatherIconSet);
		
		// Drawable ids for the large "previous" list button. The smaller "prev2" variant and the
		// disabled forms follow in the same four-slot layout.
		int[] iconSet = new int[4];
		iconSet[0] = R.drawable.btn_widjet_btn_list_prev_normal;
		iconSet[1] = R.drawable.btn_widjet_btn_list_prev_normal_white;
		iconSet[2] = R.drawable.btn_widjet_btn_list_prev_normal_yellow;
		iconSet[3] = R.drawable.btn_widjet_btn_list_prev_normal_blue;
		themeIconMap.put(LIST_PREV_BIG, iconSet);
		
		iconSet = new int[4];
		iconSet[0] = R.drawable.btn_widjet_btn_list_prev2_normal;
		iconSet[1] = R.drawable.btn_widjet_btn_list_prev2_normal_white;
		iconSet[2] = R.drawable.btn_widjet_btn_list_prev2_normal_yellow;
		iconSet[3] = R.drawable.btn_widjet_btn_list_prev2_normal_blue;
		themeIconMap.put(LIST_PREV, iconSet);
		
		iconSet = new int[4];
		iconSet[0] = R.drawable.widjet_btn_list_prev_disabled;
		iconSet[1] = R.drawable.widjet_btn_list_prev_disabled_white;
		iconSet[2] = R.drawable.widjet_btn_list_prev_disabled_yellow;
		iconSet[3] = R.drawable.widjet_btn_prev_disabled_blue;
		themeIconMap.put(LIST_PREV_BIG_DISABLE, iconSet);
		
		iconSet = new int[4];
		iconSet[0] = R.drawable.widjet_btn_list_prev2_disabled;
		iconSet[1] = R.drawable.widjet_btn_list_prev2_disabled_white;
		iconSet[2] = R.drawable.widjet_btn_list_prev2_disabled_yellow;
		iconSet[3] = R.drawable.widjet_btn_list_prev2_disabled_blue;
		themeIconMap.put(LIST_PREV_DISABLE, iconSet);

		iconSet = new int[4];
		iconSet[0] = R.drawable.btn_widjet_btn_list_next_normal;
		iconSet[1] = R.drawable.btn_widjet_btn_list_next_normal_white;
		iconSet[2] = R.drawable.btn_widjet_btn_list_next_normal_yellow;
		iconSet[3] = R.drawable.btn_widjet_btn_list_next_normal_blue;
		themeIconMap.put(LIST_NEXT_BIG, iconSet);
		
		iconSet = new int[4];
		iconSet[0] = R.drawable.btn_widjet_btn_list_next2_normal;
		iconSet[1] = R.drawable.btn_widjet_btn_list_next2_normal_white;
		iconSet[2] = R.drawable.btn_widjet_btn_list_next2_normal_yellow;
		iconSet[3] = R.drawable.btn_widjet_btn_list_next2_normal_blue;
		themeIconMap.put(LIST_NEXT, iconSet);
		
		iconSet = new int[4];
		iconSet[0] = R.drawable.widjet_btn_list_next_disabled;
		iconSet[1] = R.drawable.widjet_btn_list_next_disabled_white;
		iconSet[2] = R.drawable.widjet_btn_list_next_disabled_yellow;
		iconSet[3] = R.drawable.widjet_btn_next_disabled_blue;
		themeIconMap.put(LIST_NEXT_BIG_DISABLE, iconSet);
		
		iconSet = new int[4];
		iconSet[0] = R.drawable.widjet_btn_list_next2_disabled;
		iconSet[1] = R.drawable.widjet_btn_list_next2_disabled_white;
		iconSet[2] = R.drawable.widjet_btn_list_next2_disabled_yellow;
		iconSet[3] = R.drawable.widjet_btn_list_next2_disabled_blue;
		themeIconMap.put(LIST_NEXT_DISABLE, iconSet);
		
		iconSet = new int[4];
		// Slots 2 and 3 use the same error drawable.
		iconSet[0] = R.drawable.widget_error_a;
		iconSet[1] = R.drawable.widget_error_b;
		iconSet[2] = R.drawable.widget_error_c;
		iconSet[3] = R.drawable.widget_error_c;
		themeIconMap.put(LIST_TODAY_WEATHER_NODATA,iconSet);
	}

	/**
	 * Returns the name in slot index of the type's array. It returns null for a null slot. It
	 * throws NullPointerException if type has no themeTypeMap entry, such as an icon code. It
	 * throws ArrayIndexOutOfBoundsException if index is outside 0–3.
	 */
	public String getKeyword(Context context, int index, int type){
		return themeTypeMap.get(type)[index];
	}
	
	/**
	 * Same lookup against themeIconMap. It returns a drawable id for the list-button codes and an
	 * array-resource id for the weather codes. Any type code that is not in themeIconMap throws
	 * NullPointerException.
	 */
	public int getIconResource(Context context, int index, int type){
		return themeIconMap.get(type)[index];
	}
	
	/**
	 * Gives the same result as getKeyword for the same index and type.
	 */
	public String getResourceName(int index, int type) {
		return themeTypeMap.get(type)[index];
	}
	
	/**
	 * Appends the number's decimal text to the prefix. Example: (0, MONTH_MONTH, 12) gives
	 * "widjet_img_month_month_black_12". A null slot would yield "null12" through string
	 * concatenation.
	 */
	public String getMonthOrYearNumberResourceName(int index, int type, int number) {
		return themeTypeMap.get(type)[index] + String.valueOf(number);
	}

	/**
	 * Appends the string unchanged, so leading zeros are kept. Example: (2, WEEK_MONTH, "05")
	 * gives "widjet_img_week_month_font_05".
	 */
	public String getMonthOrYearNumberResourceName(int index, int type, String number) {
		return themeTypeMap.get(type)[index] + number;
	}
}
