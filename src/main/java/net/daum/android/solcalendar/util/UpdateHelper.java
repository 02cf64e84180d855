/*
 * Tracks, in one shared-preferences file, when the app should show its update guide, its language
 * guide, a share guide for new users and a guide counted once per day. A single lazily created
 * instance loads the stored counters, the last ggplay date and the last-seen guide versions into
 * fields and into a SparseArray keyed by UpdateViewType. Each mutator updates the in-memory value
 * and writes the same value to preferences. Guide checks compare the cached versions with the
 * running app's version name. needToShowNewestShareView and needNotCountNewest depend on
 * increaseNum having been called first.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.SparseArray;

public class UpdateHelper {
    /**
     * 업데이트 이용 가이드 로직 
     * 업데이트 됨을 알릴 때 가이드를 3번 보여줌
     */
    public static final String HISTORY_BACK = "HISTORY_BACK"; // 가이드가 보여지는 케이스 중 HISTORY BACK 방지

    
    /**
     * Holds the application context because the instance lives in a static field. The cache must
     * be allocated before initialize() runs, since initialize() fills it.
     */
    private UpdateHelper(Context context) {
        this.mApplicationContext = context.getApplicationContext();
        mShowGideCache = new SparseArray<String>();
        initialize();
    }

    private void initialize() {

        mApplicationVersionName = ApplicationUtils.getPackageVersionName();

        mNewestCount = getPreference(Key.NEWEST_COUNT, 0);
        mUpdateCount = getPreference(Key.UPDATE_COUNT, 0);
        mGgplayCount = getPreference(Key.UPDATE_GGPLAY_COUNT, 0);
        // The default is the current time, so on a first run DateUtils.isToday(mLastDate) is true
        // and the daily ggplay count does not advance that day.
        mLastDate = getPreference(Key.UPDATE_GGPLAY_LAST_DATE, System.currentTimeMillis());
        
        // A guide version that was never stored is cached as the empty string, which never equals
        // a real version name.
        mShowGideCache.put(UpdateViewType.UPDATE_VIEW_VERSION, getPreference(Key.UPDATE_VIEW_VERSION));
        mShowGideCache.put(UpdateViewType.NEWEST_VIEW_VERSION, getPreference(Key.NEWEST_VIEW_VERSION));
        
        DebugUtils.d(TAG, "mNewestCount="+mNewestCount);
        DebugUtils.d(TAG, "updatecount="+mUpdateCount);
        DebugUtils.d(TAG, "mGgplayCount="+mGgplayCount);
        DebugUtils.d(TAG, "NEWEST_VIEW_VERSION="+mShowGideCache.get(UpdateViewType.NEWEST_VIEW_VERSION));
        DebugUtils.d(TAG, "UPDATE_VIEW_VERSION="+mShowGideCache.get(UpdateViewType.UPDATE_VIEW_VERSION));

    }
    
    /** 새로운 사용자가 설치된 경우 */
    public void setNewEntance(){
        // Marks both guides as seen for the running version. isNewEntrnace then returns true, and
        // needToShowUpdateView and needToShowLangaugeView return false for this version.
        mShowGideCache.put(UpdateViewType.NEWEST_VIEW_VERSION, mApplicationVersionName);
        mShowGideCache.put(UpdateViewType.UPDATE_VIEW_VERSION, mApplicationVersionName);
        putPreference(Key.NEWEST_VIEW_VERSION, mApplicationVersionName);
        putPreference(Key.UPDATE_VIEW_VERSION, mApplicationVersionName);
    }
    
    /** 설치 횟수 증가 */
    public void increaseNum() {
        mNewestCount++;
        putPreference(Key.NEWEST_COUNT, mNewestCount);
    }
    
    /** 업데이트 횟수 증가 */
    public void increaseUpdateNum() {
        // The count stops at 3, the value at which needToShowUpdateView confirms the guide instead
        // of showing it.
        if(mUpdateCount < 3){
            mUpdateCount++;
            putPreference(Key.UPDATE_COUNT, mUpdateCount);
        }
        DebugUtils.d(TAG, "updatecount="+mUpdateCount);
    }
    
    /** GGPLAY VIEW 실행 횟수 증가 (하루에 한 번만) */
    public void increaseGgplayNum() {
        
        // Counts only when the stored date is not today. This method does not move mLastDate;
        // needToShowGgplayView does. Because the check is <= 5, a count of 5 still rises to 6,
        // after which needNotCountGgplay is true and counting stops.
        if(mGgplayCount <= 5 && !DateUtils.isToday(mLastDate)){
            mGgplayCount++;
            putPreference(Key.UPDATE_GGPLAY_COUNT, mGgplayCount);
            
        }
        DebugUtils.d(TAG, "mGgplayCount="+mGgplayCount);
    }

    /**
     * 업데이트 가이드를 보여줘야 하는 경우
     * updatecount 가 3 이상이면 보여주지 않고 확인 처리함
     * exceptionVersion true 라면 무조건 보이지 않음
     */
    public boolean needToShowUpdateView(Intent intent){
        boolean ret = false;
        String updateGuideVersion = mShowGideCache.get(UpdateViewType.UPDATE_VIEW_VERSION);
        
        // Korean locale: the guide is marked seen and false is returned. Elsewhere it shows only
        // when the intent lacks a true HISTORY_BACK extra, the cached version differs from the
        // running one, and fewer than 3 updates have been counted. At 3 or more it is confirmed
        // silently. In that branch the intent must be non-null.
        if(!exceptionVersion(updateGuideVersion)){
            if(DeviceUtils.isKoreaLocale(mApplicationContext)){
                confirmGuide(UpdateViewType.UPDATE_VIEW_VERSION);
            } else {
                if(!intent.getBooleanExtra("HISTORY_BACK", false)
                        && !mApplicationVersionName.equals(updateGuideVersion)){
                     
                    if(mUpdateCount >= 3){
                        confirmGuide(UpdateViewType.UPDATE_VIEW_VERSION);
                    } else {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 언어 가이드를 보여줘야 하는 경우
     * exceptionVersion true 라면 무조건 보이지 않음
     */
    public boolean needToShowLangaugeView(){
        boolean ret = false;
        String updateGuideVersion = mShowGideCache.get(UpdateViewType.UPDATE_VIEW_VERSION);
        // Unlike the update guide, this ignores locale, the intent and the update count. It
        // depends only on the cached update-guide version.
        if(!exceptionVersion(updateGuideVersion) && !mApplicationVersionName.equals(updateGuideVersion)){
            ret = true;
        }
        return ret;
        
    }
    
    /**
     * 지플레이 가이드를 보여줘야 하는 경우
     * 하루에 한 번 횟수를 세고, 5번째가 되는 날 보여줌
     * 5를 넘으면 더 이상 세지 않음
     */
    public boolean needToShowGgplayView() {
        boolean isToday = false;
        // Trace on a fresh install: the first day does not count because the stored date is today.
        // The next four distinct days take the count from 0 to 4. On the sixth day (0+1)... is
        // false until count is 4, so 4+1 == 5 raises the count to 5 and returns true. A later day
        // takes it to 6, and then counting stops.
        if(!DateUtils.isToday(mLastDate) && (mGgplayCount + 1) == 5){
            increaseGgplayNum();
            isToday = true;
            mLastDate = System.currentTimeMillis();
            putPreference(Key.UPDATE_GGPLAY_LAST_DATE, mLastDate);
            
        } else {
            if(!needNotCountGgplay()){
                increaseGgplayNum();
            }
            // The date is stamped on every call, so further calls on the same day never count
            // again.
            mLastDate = System.currentTimeMillis();
            putPreference(Key.UPDATE_GGPLAY_LAST_DATE, mLastDate);

        }

        return isToday;
      
    }
    
    private boolean exceptionVersion(String updateGuideVersion){
        boolean ret = false;
        // When the cached version is this one, the guide is suppressed. The running version is
        // written to preferences but not to the cache, so this returns true for every call until
        // the next load.
        if("1.0.13".equals(updateGuideVersion)){ 
            ret = true;
            putPreference(Key.UPDATE_VIEW_VERSION, mApplicationVersionName);
        }
        return ret;
    }

    /** 이전에 설치가 됬었는지 확인 */
    public void setPreviousVersionAction(){
        
        String UPDATE_VIEW = "update_view";
        String NEWEST_VIEW = "new_view";
        
        // These two boolean keys are read from the same file. If either is true, the whole file is
        // wiped, including counters and the ggplay date, and both guides are recorded as last seen
        // at "1.0.4". That version differs from the running one.
        boolean updateView = getBoolPreference(UPDATE_VIEW);
        boolean newestView = getBoolPreference(NEWEST_VIEW);

        String previousVersion = "1.0.4"; // 임시 과거 기록 리비전 버전
        if (updateView || newestView) {
            clearPreferences();
            mShowGideCache.put(UpdateViewType.NEWEST_VIEW_VERSION, previousVersion);
            mShowGideCache.put(UpdateViewType.UPDATE_VIEW_VERSION, previousVersion);
            putPreference(Key.NEWEST_VIEW_VERSION, previousVersion);
            putPreference(Key.UPDATE_VIEW_VERSION, previousVersion);
        }
        
        // Runs only when no versions were stored and no legacy flag was set. It records "1.0.0",
        // so the running version differs and the update guide can appear.
        if(DStringUtils.isEmpty(mShowGideCache.get(UpdateViewType.NEWEST_VIEW_VERSION))
                && DStringUtils.isEmpty(mShowGideCache.get(UpdateViewType.UPDATE_VIEW_VERSION))){
            mShowGideCache.put(UpdateViewType.NEWEST_VIEW_VERSION, "1.0.0");
            mShowGideCache.put(UpdateViewType.UPDATE_VIEW_VERSION, "1.0.0");
            putPreference(Key.NEWEST_VIEW_VERSION, "1.0.0");
            putPreference(Key.UPDATE_VIEW_VERSION, "1.0.0");
        }

    }

    /** 처음 설치 인지 알려줌 */
    public boolean isNewEntrnace() {
        String updateGuideVersion = mShowGideCache.get(UpdateViewType.NEWEST_VIEW_VERSION);
        // Stays true for the whole life of the version set by setNewEntance. After an upgrade the
        // stored version is older, so this returns false.
        return mApplicationVersionName.equals(updateGuideVersion);
    }
    
    /** 새로운 사용자에게 가이드를 보여줘야 할 때 (UpdateHelper increaseNum 을 먼저 실행 해야함)*/
    public boolean needToShowNewestShareView(){
        // The count must equal exactly 5, so this is true for only one increment. increaseNum
        // keeps counting past it without limit.
        return mNewestCount == 5;
        
    }
    
    /** 새로운 사용자에게 가이드를 더이상 보여줄 필요 없는 경우 (UpdateHelper increaseNum 을 먼저 실행 해야함)*/
    public boolean needNotCountNewest(){
        return mNewestCount > 5;
    }

    public boolean needNotCountGgplay(){
        return mGgplayCount > 5;
    }

    /**
     * 가이드 확인 값 업데이트
     * 새로운 사용자에게 가이드를 보여줬을경우 viewCount 를 올려줌
     * 또는 업데이트 됨을 알릴 뷰를 보여줬을 경우 빈번한 방문을 방지하기 위해 카운트 업해줌
     */
    public void confirmGuide(int guidType){
        
        // Records the running version and resets the stored update count to 0. The in-memory
        // mUpdateCount keeps its value for the rest of this process.
        if(UpdateViewType.UPDATE_VIEW_VERSION == guidType){
            mShowGideCache.put(guidType, mApplicationVersionName);
            putPreference(Key.UPDATE_VIEW_VERSION, mApplicationVersionName);
            putPreference(Key.UPDATE_COUNT, 0);

        } else if (UpdateViewType.NEWEST_VIEW_VERSION == guidType){
            // Same effect as increaseNum.
            mNewestCount++;
            putPreference(Key.NEWEST_COUNT, mNewestCount);

        } else if (UpdateViewType.UPDATE_COUNT == guidType){
            // 4 is above the cap of 3 in increaseUpdateNum, so the count is frozen there and
            // needToShowUpdateView confirms instead of showing.
            mUpdateCount = 4;
            putPreference(Key.UPDATE_COUNT, mUpdateCount);

        }
        
    }
    
    /**
     * These overloads are chosen by the static type of the value or default: int for counters,
     * long for the ggplay date, String for versions.
     */
    private int getPreference(String key, int defValue) {
        return PreferenceUtils.getIntegerSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, defValue);
    }

    private void putPreference(String key, int version) {
        PreferenceUtils.putSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, version);
    }
    
    private long getPreference(String key, long defValue) {
        return PreferenceUtils.getLongSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, defValue);
    }

    private void putPreference(String key, long version) {
        PreferenceUtils.putSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, version);
    }

    private void putPreference(String key, String version) {
        PreferenceUtils.putSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, version);
    }

    private String getPreference(String key) {
        return PreferenceUtils.getStringSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, "");
    }
    
    private boolean getBoolPreference(String key) {
        return PreferenceUtils.getBooleanSharedPreference(mApplicationContext, SHARED_PREFS_NAME, key, false);
    }

    /**
     * Removes every key in this preference file, not only this class's keys. It writes
     * synchronously through commit().
     */
    private void clearPreferences(){
        SharedPreferences sharedPref
        = mApplicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }
    
    /*
     * Variable Definitions.
     */
    private static UpdateHelper instance;

    private int mNewestCount = 0;
    private int mUpdateCount = 0;
    private int mGgplayCount = 0;
    private long mLastDate;
    private final int VIEW_SHARE_COUNT = 5;
    private final int VIEW_UPDATE_SHARE_COUNT = 3;
    private final int VIEW_GGPLAY_COUNT = 5;
    public interface UpdateViewType {
        int UPDATE_VIEW_VERSION = 1;
        int NEWEST_VIEW_VERSION = 2;
        int NEWEST_COUNT = 3;
        int UPDATE_COUNT = 4;
        int UPDATE_GGPLAY_COUNT = 5;
    }

    /**
     * The preference file shared by every key below and by clearPreferences.
     */
    public static final String SHARED_PREFS_NAME = "net.daum.android.solcalendar.preference_app_widget.newfeather";
    /*
     * Key Value Definitions.
     */
    private interface Key {
        /**
         * These strings are the stored key names. Changing one leaves existing saved values
         * unreadable under the new name.
         */
        String UPDATE_VIEW_VERSION = "update_veiw_version";
        String NEWEST_VIEW_VERSION = "new_view_version";
        String NEWEST_COUNT = "new_version_count";
        String UPDATE_COUNT = "update_version_count";
        String UPDATE_GGPLAY_COUNT = "update_ggplay_count";
        String UPDATE_GGPLAY_LAST_DATE = "update_ggplay_date";
    }

    private final String TAG = UpdateHelper.class.getSimpleName();
    private String mApplicationVersionName = "";

    Context mApplicationContext;
    
    /**
     * Holds the last-seen version strings under UpdateViewType 1 (update guide) and 2 (new-user
     * guide).
     */
    SparseArray<String> mShowGideCache; 
    /*
     * Public Methods.
     */
    public static UpdateHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateHelper(context);
        }
        return instance;
    }

}
