/*
 * Gathers the string tags used with the Tiara library and reads page and click data back from
 * whichever Tiara base activity hosts a screen. Three static lookups test the host activity
 * against five Tiara base activity types in a fixed order. Each lookup casts to the matching type
 * and calls that type's own getter, and an activity matching none of them yields -1. The nested
 * interfaces Section, Page and DEPTH only hold constant strings, and several DEPTH values are
 * built as a prefix plus a word.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraFragmentBaseActivity;
import net.daum.mf.tiara.TiaraListBaseActivity;
import net.daum.mf.tiara.TiaraPreferenceBaseActivity;
import net.daum.mf.tiara.TiaraTabBaseActivity;

/**
 * 티아라 관련 tag 정보 모음
 */
public final class TiaraInfo {
	/**
	 * Fixed application name kept with the Tiara tags; no method in this class reads it.
	 */
	public static final String APP_NAME = "SolCalendar";

	/**
	 *  티아라 액티비티의 page unique id, 티아라 액티비티가 아니면 -1
	 */
	public static long getPageUniqueIdFromContext(Context context) {
		// The cast needs an Activity: any other non-null Context throws ClassCastException here,
		// while null passes the cast and fails every instanceof test below, giving -1.
		Activity activity = (Activity) context;
		long pageUniqueId;
		// The five checks run in this order and the first match wins; each branch casts to its own
		// type because getPageUniqueId is called on that type, not on Activity.
		if (activity instanceof TiaraBaseActivity) {
			TiaraBaseActivity tiaraActivity = (TiaraBaseActivity) activity;
			pageUniqueId = tiaraActivity.getPageUniqueId();
		} else if (activity instanceof TiaraFragmentBaseActivity) {
			TiaraFragmentBaseActivity tiaraActivity = (TiaraFragmentBaseActivity) activity;
			pageUniqueId = tiaraActivity.getPageUniqueId();
		} else if (activity instanceof TiaraPreferenceBaseActivity) {
			TiaraPreferenceBaseActivity tiaraActivity = (TiaraPreferenceBaseActivity) activity;
			pageUniqueId = tiaraActivity.getPageUniqueId();
		} else if (activity instanceof TiaraListBaseActivity) {
			TiaraListBaseActivity tiaraActivity = (TiaraListBaseActivity) activity;
			pageUniqueId = tiaraActivity.getPageUniqueId();
		} else if (activity instanceof TiaraTabBaseActivity) {
			TiaraTabBaseActivity tiaraActivity = (TiaraTabBaseActivity) activity;
			pageUniqueId = tiaraActivity.getPageUniqueId();
		} else {
			// -1 is the value for a host outside the five Tiara activity types.
			pageUniqueId = -1L;
		}
		return pageUniqueId;
	}

	public static long getPageUniqueIdFromFragment(Fragment fragment) {
		// Delegates to the Context lookup; if getActivity() returns null, as for a fragment that
		// is not attached, the result is -1 rather than an exception.
		Activity activity = fragment.getActivity();
		return getPageUniqueIdFromContext(activity);
	}

	/**
	 * Same five-way dispatch as the page id lookup, but reads the X click position through
	 * getClickRawPosX; a host outside the Tiara types, or a null activity, gives -1. Unlike
	 * getPageUniqueIdFromContext there is no Context cast, so no ClassCastException can arise
	 * here.
	 */
	public static int getRowXFromFragment(Fragment fragment) {
		Activity activity = fragment.getActivity();
		int clickRawPosX;
		if (activity instanceof TiaraBaseActivity) {
			TiaraBaseActivity tiaraActivity = (TiaraBaseActivity) activity;
			clickRawPosX = tiaraActivity.getClickRawPosX();
		} else if (activity instanceof TiaraFragmentBaseActivity) {
			TiaraFragmentBaseActivity tiaraActivity = (TiaraFragmentBaseActivity) activity;
			clickRawPosX = tiaraActivity.getClickRawPosX();
		} else if (activity instanceof TiaraPreferenceBaseActivity) {
			TiaraPreferenceBaseActivity tiaraActivity = (TiaraPreferenceBaseActivity) activity;
			clickRawPosX = tiaraActivity.getClickRawPosX();
		} else if (activity instanceof TiaraListBaseActivity) {
			TiaraListBaseActivity tiaraActivity = (TiaraListBaseActivity) activity;
			clickRawPosX = tiaraActivity.getClickRawPosX();
		} else if (activity instanceof TiaraTabBaseActivity) {
			TiaraTabBaseActivity tiaraActivity = (TiaraTabBaseActivity) activity;
			clickRawPosX = tiaraActivity.getClickRawPosX();
		} else {
			clickRawPosX = -1;
		}
		return clickRawPosX;
	}

	/**
	 * Mirror of getRowXFromFragment for the Y position via getClickRawPosY, with the same order of
	 * checks and the same -1 fallback.
	 */
	public static int getRowYFromFragment(Fragment fragment) {
		Activity activity = fragment.getActivity();
		int clickRawPosY;
		if (activity instanceof TiaraBaseActivity) {
			TiaraBaseActivity tiaraActivity = (TiaraBaseActivity) activity;
			clickRawPosY = tiaraActivity.getClickRawPosY();
		} else if (activity instanceof TiaraFragmentBaseActivity) {
			TiaraFragmentBaseActivity tiaraActivity = (TiaraFragmentBaseActivity) activity;
			clickRawPosY = tiaraActivity.getClickRawPosY();
		} else if (activity instanceof TiaraPreferenceBaseActivity) {
			TiaraPreferenceBaseActivity tiaraActivity = (TiaraPreferenceBaseActivity) activity;
			clickRawPosY = tiaraActivity.getClickRawPosY();
		} else if (activity instanceof TiaraListBaseActivity) {
			TiaraListBaseActivity tiaraActivity = (TiaraListBaseActivity) activity;
			clickRawPosY = tiaraActivity.getClickRawPosY();
		} else if (activity instanceof TiaraTabBaseActivity) {
			TiaraTabBaseActivity tiaraActivity = (TiaraTabBaseActivity) activity;
			clickRawPosY = tiaraActivity.getClickRawPosY();
		} else {
			clickRawPosY = -1;
		}
		return clickRawPosY;
	}

	/**
	 *  섹션 모음
	 */
	public interface Section {
		/**
		 * Section values are plain lower-case tags; interface fields are implicitly public static
		 * final, so they are usable without an instance.
		 */
		String MAIN = "main";
		String WIDGET = "widget";
		String SETTING = "setting";
		String ACCOUNT = "account";
    }

	/**
	 *  페이지 모음
	 */
	public interface Page {
		/**
		 * Page values are lower-case tags and do not always repeat the constant name: UPDATE_PAGE
		 * holds "update_layer" and APP_WIDGET_INSTALLED holds just "installed".
		 */
		String HOME = "home";
		String MONTH = "month";
		String DAILY = "daily";
		String AGENDA = "agenda";
		String ADD_EVENT = "add_event";
		String EDIT_EVENT = "edit_event";
		String EVENT_INFO = "event_info";
		String CATEGORY_CALENDAR = "category_calendar";
		String CATEGORY_CALENDAR_EDIT = "category_calendar_edit";
		String AUTHENTICATION = "authentication";
		String SYNC_RANGE = "sync_range";
		String SYNC_ACCOUNT = "sync_account";
		String ADD = "add";
		String ABOUT = "about";
		String UPDATE_PAGE = "update_layer";
		String STICKER_PICKER = "sticker_picker";
		String QUICK_INPUT = "quick_input";
		String ALRAM_EVENT_SHARE_PAGE = "alram_event_share"; 
		String APP_WIDGET_TODAY_4x2 = "app_widget_today_4x2";
		String APP_WIDGET_WEEKLY_4x2 = "app_widget_weekly_4x2";
		String APP_WIDGET_AGENDA_4x2 = "app_widget_agenda_4x2";
		String APP_WIDGET_SIMPLE_MONTH_4x2 = "app_widget_simple_month_4x2";
		String APP_WIDGET_MONTHLY_4x4 = "app_widget_monthly_4x4";
		String APP_WIDGET_MONTHLY_4x5 = "app_widget_monthly_4x5";
		String APP_WIDGET_MONTHLY_5x5 = "app_widget_monthly_5x5";
		String APP_WIDGET_MONTHLY_6x6 = "app_widget_monthly_6x6";
		String APP_WIDGET_AGENDA_4x5 = "app_widget_agenda_4x5";	
		String APP_WIDGET_SIMPLE_MONTH_2x2 = "app_widget_simple_month_2x2";	
		String APP_WIDGET_INSTALLED = "installed";		
		String APP_WIDGET_UNINSTALLED = "uninstalled";		
    }


	/**
	 *  뎊스 모음
	 */
	public interface DEPTH {
		/**
		 * DEPTH values are either single words or two-word values whose first word is a group
		 * prefix such as "menu", "provider" or "starting_week".
		 */
		String NEW_EVENT = "new_event";	//new event
		String REPEAT = "repeat";	//repeat
		String ALL_DAY = "allday"; //all day
		String START = "start";	//start
		String END = "end";	//end
		String TIME_PICKER = "time_picker";	//시간 선택
		String DATE_PICKER = "date_picker"; //날짜 선택
		String MY_PEOPLE = "my_people";	//my people		
		String LOCATION = "location";	//location
		String THREE_MONTHS = "three_months"; //3개월
		String SIX_MONTHS = "six_months"; //6개월
		String DESCRIPTION = "description";	//description
		String ATTENDEE = "attendee";
		String KAKAO_TALK = "kakao_talk";
		String TWO_WEEKS = "two_weeks";
		String ONE_MONTH = "one_month"; //1개월		
		String SHOW_NUMBER_OF_WEEKS = "menu show_number_of_weeks";
		String SMART_JUMP = "menu smart_jump";
		String TWITTER = "twitter";
		String FACEBOOK = "facebook";
		String GOOGLE_PLAY = "google_play";
		String SHARE_APPS = "share_apps";
		String RECOMMEND_APPS = "recommend_apps";
		String GOOGLE_PLUS = "google_plus";
		String HANGOUT = "hangout";		
		String WHATS_APP = "whats_app";
		String SKYPE = "skype";
		String SMS = "sms";
		String EMAIL = "email";
		String FACEBOOK_MESSENGER = "facebook_messenger";
		String NEW_CALENDAR = "menu new_calendar";
		String GOOGLE_COMM = "google_community"; // google community
		String CHINA_WEIBO = "china_weibo";
		String CHINA_WECHAT = "china_wechat";
		String DEFAULT_STICKER = "default_sticker";
		String ENABLE_NOTI = "menu enable_noti";
		/**
		 * Values ending in a space are group prefixes: appending a word gives a full value, as
		 * PROVIDER_DEPTH + "google" equals GOOGLE, "provider google".
		 */
		String PAST_EVENTS_DEPTH = "past_events ";
		String FUTURE_EVENTS_DEPTH = "future_events ";
		String PROVIDER_DEPTH = "provider ";
		String DEFAULT_MESSENGER = "default_messenger";
		String SHARE_DEPTH= "share_depth ";
		String ENABLE_WEATHER = "menu enable_weather";
		String TIMEZONE = "menu timezone";
		String WEATHER_UNIT = "menu weather_unit";
		String START_WEEK = "menu start_week";		
		String START_WEEK_DEPTH = "starting_week ";
		/**
		 * Built from START_WEEK_DEPTH: "starting_week " + "sunday" gives this value, and the same
		 * holds for MONDAY, SATURDAY and DEFAULT.
		 */
		String SUNDAY = "starting_week sunday";
		String MONDAY = "starting_week monday";
		String SATURDAY = "starting_week saturday";
		String DEFAULT = "starting_week default";		
		String SYNC_RANGE = "menu sync_range";
		String SYNC_INTERVAL = "menu sync_interval";
		String SYNC_INTERVAL_DEPTH = "sync_interval ";
		String DATA_SAVE = "menu data_save";
		String DATA_LOAD = "menu data_load";	
		String SYNC_ACCOUNT = "menu sync_account";
		String ADD_EVENT = "menu add_event";
		String TODAY = "menu today";
		String POPUP_NOTI = "menu popup_noti";
		String QUICK_POPUP = "menu quick_popup";
		String NOTI_SOUND = "menu noti_sound";
		String VIBRATION = "menu vibration";
		String NOTI_REMINDER = "menu noti_reminder";
		String QUICK_INPUT = "menu quick_input";			
		String HOLIDAY_BY_COUNTRY = "menu holiday_by_country";		
		/**
		 * "menu " is the prefix shared by the menu entries, so MENU_DEPTH + "today" equals TODAY;
		 * SPLIT_VIEW_DEPTH plays the same role for SPLIT_VIEW_ADD_EVENT.
		 */
		String MENU_DEPTH = "menu ";
		String SPLIT_VIEW_DEPTH = "split_view ";
		String SPLIT_VIEW_ADD_EVENT = "split_view add_event";				
		String GOOGLE = "provider google";
		String DAUM = "provider daum";
		String YAHOO = "provider yahoo";
		String ICLOUD = "provider icloud";
		String USER_CUSTOM = "provider user_custom";
		String CATEGORY_CALENDAR = "category_calendar";	
		String OTHERS = "others";
    }

}
