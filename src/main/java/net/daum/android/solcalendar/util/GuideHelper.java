/*
 * Remembers which one-time guides the user has confirmed, keeping a flag per guide type in memory
 * and in a dedicated SharedPreferences file. The singleton loads the known flags when it is built.
 * needToShowGuid reads only that cache, and confirmGuide updates the cache and stores true for
 * known types.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.util.SparseArray;

public class GuideHelper {

	public static final String SHARED_PREFS_NAME = "net.daum.android.solcalendar.preference_app_widget.guid";
	
	private static GuideHelper instance;
	
	Context mApplicationContext;
	/**
	 * Maps GuideType values to whether that guide was confirmed.
	 */
	SparseArray<Boolean> mShowGideCache;
	
	public static interface GuideType {
		int WALK_THROUGH = 1;
		int DAILY_VIEW = 2;
		int SPLIT_VIEW = 3;
	}
	
	private static interface Key {
		String WORKING_THROUGH = "workingThrough";
		String DAILY_VIEW = "dailyView";
		String SPLIT_VIEW = "splitView";
	}
	/**
	 * The instance is built once from the first context passed in and keeps that context's
	 * application context, so later arguments are ignored.
	 */
	public static GuideHelper getInstance(Context context){
		if (instance == null){
			instance = new GuideHelper(context);
		}
		return instance;
	}
	
	private GuideHelper(Context context){
		mApplicationContext = context.getApplicationContext();
		mShowGideCache = new SparseArray<Boolean>();
		initialize();
	}

	private void initialize() {
		mShowGideCache.put(GuideType.WALK_THROUGH, getBoolPreference(Key.WORKING_THROUGH));
		mShowGideCache.put(GuideType.DAILY_VIEW, getBoolPreference(Key.DAILY_VIEW));
		mShowGideCache.put(GuideType.SPLIT_VIEW, getBoolPreference(Key.SPLIT_VIEW));
		mShowGideCache.put(GuideType.SPLIT_VIEW, getBoolPreference(Key.SPLIT_VIEW));
	}

	public boolean needToShowGuid(int guidType){
		Boolean shown = mShowGideCache.get(guidType);
		// A type with no entry, such as an unknown number, counts as not yet shown.
		return shown == null || !shown.booleanValue();
	}
	public void confirmGuide(int type) {
		// Any type is marked in memory, but only the three GuideType values are written to
		// preferences, so other types are forgotten once a new instance loads.
		mShowGideCache.put(type, true);
		if (type == GuideType.WALK_THROUGH){
			putPreference(Key.WORKING_THROUGH);
		}else if (type == GuideType.DAILY_VIEW){
			putPreference(Key.DAILY_VIEW);
		}else if (type == GuideType.SPLIT_VIEW){
			putPreference(Key.SPLIT_VIEW);
		}
	}

	private boolean getBoolPreference(String key) {
		return PreferenceUtils.getBooleanSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, false);
	}

	private void putPreference(String key) {
		PreferenceUtils.putSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, true);
	}

}
