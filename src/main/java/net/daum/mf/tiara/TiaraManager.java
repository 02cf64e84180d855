/*
 * Singleton that sends app lifecycle and tracking beacons. initializeEventTrack must run first: it
 * starts the handler that runs queued beacons and stores the application context, package name and
 * version that later calls read. initializeTiara then compares the stored version with the current
 * one to pick a DOWNLOAD, UPDATE or LIVE beacon. The lifecycle hooks move currentTaskState between
 * foreground and background, sending LIVE on return and EXIT on leaving. Every lifecycle beacon
 * goes through execute, which builds a GET URL from device, OS, app and campaign values plus
 * caller parameters and queues it.
 */
package net.daum.mf.tiara;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.daum.mf.MobileLibrary;
import net.daum.mf.common.PermissionUtils;
import net.daum.mf.common.net.impl.Cookie;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TiaraManager {

    private static final Log log = LogFactory.getLog(TiaraManager.class);

    /**
     * Values held in currentTaskState; setCurrentTaskState accepts any int but logs only these
     * two.
     */
    public static final int TASK_STATE_FOREGROUND = 0;
    public static final int TASK_STATE_BACKGROUND = 1;
    
    /**
     * Key of the manifest meta-data entry that getTiaraAppName reads.
     */
    public static final String NAME_TIARA_APP = "net.daum.mf.tiara.name"; 
    
    /**
     * Boolean intent extra; when true, onTiaraResume first forces the foreground state, so that
     * resume sends no LIVE beacon.
     */
    public static final String IGNORE_TIARA_KEY = "ignoreTiara";
    
    /**
     * Gates only the debug toasts shown next to each beacon; logging is unaffected.
     */
    private boolean DEBUG_ENABLE = false;
    
    /**
     * Set by initializeTiara and cleared by uninitializeTiara; the lifecycle hooks do nothing
     * while it is false.
     */
    private boolean initialized = false;
    /**
     * Set by initializeEventTrack, cleared by uninitializeTiara; guards against running that setup
     * twice.
     */
    private boolean initEventTrack = false;
    /**
     * Starts as foreground, so the first onTiaraResume after start-up sends no LIVE beacon;
     * initializeTiara already sent one.
     */
    private int currentTaskState = TASK_STATE_FOREGROUND;
    /**
     * Assigned by initializeEventTrack only while still null, or at any time by setAppName. Used
     * as the fallback service name in param4, the preference key for version history and the
     * prefix of the cookie key.
     */
    private String appName = null;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile TiaraManager instance = null;
    /**
     * Application context kept by initializeEventTrack; the preferences, receiver registration and
     * campaign lookups all go through it.
     */
    private Context context;

    /**
     * In-memory copy of the id loaded from preferences by getDeviceId.
     */
    private String savedDeviceId;
    private String versionName;
    private String packageName;
    private TiaraEventTrackHandler analysticsEventHandler;
    private BroadcastReceiver systemDialogReceiver;
    
    /**
     * Extra query parameters added by callers; values are stored already URL-encoded and appended
     * to every lifecycle beacon.
     */
    private Map<String, String> parameterMap;
    /**
     * Built lazily from preferences on first campaign lookup and not reloaded afterwards, so
     * campaign values stored later in the same process do not reach beacons.
     */
    private Map<String, String> campaignMap;
    
    /**
     * Cached manifest name; an empty string means the lookup ran and found nothing, which stops
     * repeated PackageManager calls.
     */
    private static String tiaraNameMetaData = null;
    
    private TiaraManager() {

    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the null check
     * is repeated inside it.
     */
    public static TiaraManager getInstance() {
        if (instance == null) {
            synchronized (TiaraManager.class) {
                if (instance == null) {
                    instance = new TiaraManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the meta-data once per process. A missing package, missing meta-data bundle or empty
     * entry all cache and return an empty string instead of null.
     */
    public static String getTiaraAppName(Context context) {
        if (tiaraNameMetaData == null) {
            Bundle metaData = null;
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                metaData = ai.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                log.debug("", e);
            }
            if (metaData == null) {
                log.debug("cannot read 'AndroidManifest.xml'");
                tiaraNameMetaData = "";
            } else {
                String name = metaData.getString(NAME_TIARA_APP);
                if (TextUtils.isEmpty(name)) {
                    log.debug("cannot read meta-data '" + NAME_TIARA_APP + "' in 'AndroidManifest.xml'");
                    tiaraNameMetaData = "";
                } else {
                    tiaraNameMetaData = name;
                }
            }
        }
        return tiaraNameMetaData;
    }
    
    /**
     * Uses the manifest meta-data as the app name.
     */
    public void initializeEventTrack(Context context) {
        initializeEventTrack(context, TiaraManager.getTiaraAppName(context));
    }
    
    /**
     * Runs once until uninitializeTiara resets initEventTrack. It checks the required permissions,
     * starts the event handler and keeps the application context rather than the caller's, so the
     * singleton does not hold an activity. An appName already set through setAppName wins over the
     * argument. A mismatch with the manifest value is only logged, and the argument is still used.
     */
    @Deprecated
    public void initializeEventTrack(Context context, String appName) {
        if (!initEventTrack) {
            // The flag is set before any work, so if a later step throws, a repeat call will not
            // retry the setup.
            initEventTrack = true;

            PermissionUtils.checkMandatoryPermission(context, Manifest.permission.INTERNET);
            PermissionUtils.checkMandatoryPermission(context, Manifest.permission.GET_TASKS);
            PermissionUtils.checkMandatoryPermission(context, Manifest.permission.ACCESS_WIFI_STATE);

            analysticsEventHandler = new TiaraEventTrackHandler();
            analysticsEventHandler.init();
                      
            this.context = context.getApplicationContext();
            
            if (this.appName == null) {
                String metaName = getTiaraAppName(context);
                if (TextUtils.isEmpty(metaName)) {
                    log.debug("meta-data '" + NAME_TIARA_APP + "' is not set.");
                } else if (!appName.equals(metaName)) {
                    log.error("app name parameter is not equal to meta-data '" + NAME_TIARA_APP + "'.");
                }
                this .appName = appName;
            }
            
            try {
                // If this block fails, packageName and versionName stay null; the foreground check
                // and the version comparison in initializeTiara rely on them.
                createCookieSyncManagerIfNeeded(this.context);
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                packageName = packageInfo.packageName;
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                log.error(null, e);
            } catch (Exception e) {
                log.error(null, e);
            }
            
        }
    }
    
    /**
     * Uses the manifest meta-data as the app name.
     */
    public void initializeTiara(Context context, boolean sendTiaraLog) {
        initializeTiara(context, TiaraManager.getTiaraAppName(context), sendTiaraLog);
    }
    
    /**
     * Runs once until uninitializeTiara. It calls initializeEventTrack first because the version
     * check needs versionName. With sendTiaraLog, the beacon type comes from the version stored
     * under appName: no entry gives DOWNLOAD, a different version gives UPDATE, and an equal one
     * gives LIVE. For example, stored 1.2 and current 1.3 sends UPDATE and stores 1.3, so the next
     * start sends LIVE.
     */
    @Deprecated
    public void initializeTiara(Context context, String appName, boolean sendTiaraLog) {
        if (!initialized) {

            initializeEventTrack(context, appName);

            initialized = true;

            if (sendTiaraLog) {
                try {
                    boolean editPreference = false;
                    SharedPreferences preference = context.getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);
                    String tiaraLogType;
                    if (preference.contains(appName)) {
                        String version = preference.getString(appName, "0.0");
                        log.info(String.format("Old version = %s / New version = %s", version, versionName));
                        if (versionName.equals(version)) {
                            log.info("######## Send tiara LIVE log.");
                            tiaraLogType = "LIVE";
                            if(DEBUG_ENABLE){
                            Toast.makeText(context, "LIVE LOG", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            log.info("######## Send tiara UPDATE log.");
                            tiaraLogType = "UPDATE";
                            editPreference = true;
                            if(DEBUG_ENABLE){
                            Toast.makeText(context, "UPDATE LOG", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        log.info("######## Send tiara DOWNLOAD log.");
                        tiaraLogType = "DOWNLOAD";
                        editPreference = true;
                        if(DEBUG_ENABLE){
                        Toast.makeText(context, "DOWNLOAD LOG", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The new version is written off the calling thread, and the beacon is queued
                    // without waiting for it. If the commit fails, the old value stays and the
                    // next start repeats DOWNLOAD or UPDATE.
                    if (editPreference) {
                        // 버전 정보 저장은 별도 thread로 처리
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = preference.edit();
                                editor.putString(appName, versionName);
                                editor.commit();
                            }
                        }).start();
                    }

                    // The lock-screen receiver exists only when sendTiaraLog is true.
                    registerSystemDialogReceiver();

                    execute(tiaraLogType, TiaraParams.getDefaultTiaraParams());
                } catch (Exception e) {
                    log.error(null, e);
                }
            }            
        }
    }

    /**
     * Stops the handler and unregisters the receiver from the stored application context it was
     * registered on. Clearing both flags lets the next initialize call run fully again; appName,
     * the cached device id and campaign values are kept.
     */
    public void uninitializeTiara(Context context) {
        if (analysticsEventHandler != null) {
            analysticsEventHandler.destroyEventHandler();
        }
        if (systemDialogReceiver != null) {
            this.context.unregisterReceiver(systemDialogReceiver);
            systemDialogReceiver = null;
        }
        initialized = false;
        initEventTrack = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitEventTrack() {
        return initEventTrack;
    }
    
    /**
     * Expected on each activity resume. LIVE is sent only when the state was background, as set by
     * onTiaraStop, onTiaraDestroy or setCurrentTaskState.
     */
    public void onTiaraResume(Context context, Intent intent) {
        if (initialized) {
            
            if (intent != null) {
                if (intent.getBooleanExtra(IGNORE_TIARA_KEY, false)) {
                    currentTaskState = TASK_STATE_FOREGROUND;
                    // The extra is reset on the intent, so a later resume with the same intent is
                    // counted normally.
                    intent.putExtra(IGNORE_TIARA_KEY, false);
                }
            }
            
            if (currentTaskState != TASK_STATE_FOREGROUND) {
                currentTaskState = TASK_STATE_FOREGROUND;
                
                log.info("Send tiara LIVE log.");
                execute("LIVE", TiaraParams.getDefaultTiaraParams());
                
                if (DEBUG_ENABLE) {
                    Toast.makeText(context, "LIVE LOG", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Foreground or background is decided by checkRunningTaskInfo, which may send LIVE or EXIT.
     */
    public void onTiaraStop(Context context) {
        if (initialized) {
            checkRunningTaskInfo(context);
        }
    }
    
    /**
     * Marks background without sending EXIT, so the next onTiaraResume sends LIVE.
     */
    public void onTiaraDestroy(Context applicationContext, boolean isMainActivity) {
        if (initialized && isMainActivity) {
            TiaraManager.getInstance().setCurrentTaskState(TiaraManager.TASK_STATE_BACKGROUND);
            if (DEBUG_ENABLE) {
                Toast.makeText(applicationContext, "BACKGROUND", Toast.LENGTH_SHORT).show();
            }
        }       
    }

    public int getCurrentTaskState() {
        return currentTaskState;
    }

    /**
     * Changes state without sending any beacon.
     */
    public void setCurrentTaskState(int currentTaskState) {
        this.currentTaskState = currentTaskState;

        if (currentTaskState == TASK_STATE_FOREGROUND) {
            log.info("TASK_TATE_FOREGROUND");
        } else if (currentTaskState == TASK_STATE_BACKGROUND) {
            log.info("TASK_TATE_BACKGROUND");
        }
    }

    /**
     * Looks only at the top activity of the first running task, even though up to five are
     * requested. If it belongs to packageName, the state becomes foreground and LIVE is sent when
     * it was background. Any other package, a null top activity or an empty task list moves to
     * background and sends EXIT once; repeat calls while already background send nothing.
     */
    public void checkRunningTaskInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(5);
        if (taskInfoList != null && taskInfoList.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
            ComponentName componentName = taskInfo.topActivity;
            if (componentName != null && componentName.getPackageName().equals(packageName)) {
                log.info("Current task status is foreground.");
                if (currentTaskState == TASK_STATE_BACKGROUND) {
                    currentTaskState = TASK_STATE_FOREGROUND;
                    log.info("Send tiara LIVE log.");
                    execute("LIVE", TiaraParams.getDefaultTiaraParams());
                    
                    if(DEBUG_ENABLE){
                    Toast.makeText(context, "BACKGROUND->FOREGROUND (LIVE LOG)", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (currentTaskState != TASK_STATE_BACKGROUND) {
                    currentTaskState = TASK_STATE_BACKGROUND;
                    log.info("Current task status is background.");

                    if(DEBUG_ENABLE){
                    Toast.makeText(context, "BACKGROUND", Toast.LENGTH_SHORT).show();
                    
                    }
                    
                    execute("EXIT", TiaraParams.getDefaultTiaraParams());
                }
            }
        } else {
            if (currentTaskState != TASK_STATE_BACKGROUND) {
                currentTaskState = TASK_STATE_BACKGROUND;
                log.info("Current task status is background.");

                if(DEBUG_ENABLE){
                    Toast.makeText(context, "BACKGROUND", Toast.LENGTH_SHORT).show();
                }
                execute("EXIT", TiaraParams.getDefaultTiaraParams());
            }
        }
    }
    
    /**
     * Both actions are registered, but only CLOSE_SYSTEM_DIALOGS is acted on. EXIT is sent when
     * the keyguard is locked and the state is not background. currentTaskState is left unchanged,
     * so each such broadcast can send another EXIT. The receiver is kept so uninitializeTiara can
     * unregister it.
     */
    private void registerSystemDialogReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        intentFilter.addAction("android.intent.action.USER_PRESENT");

        BroadcastReceiver broadcast_reciver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                    if (currentTaskState != TASK_STATE_BACKGROUND) {
                        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        boolean locked = km.inKeyguardRestrictedInputMode();
                        if (locked) {
                            log.info("Current task status is hidden.");

                            log.info("close system dialogs");
                            execute("EXIT", TiaraParams.getDefaultTiaraParams());
                        }
                    }
                }
            }
        };
        context.registerReceiver(broadcast_reciver, intentFilter);
        systemDialogReceiver = broadcast_reciver;
        
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Setting this before initializeEventTrack keeps that method from replacing it with its
     * argument.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * The send methods queue a beacon directly, without touching currentTaskState.
     */
    public void sendDownload() {
        execute("DOWNLOAD", TiaraParams.getDefaultTiaraParams());
    }

    public void sendUpdate() {
        execute("UPDATE", TiaraParams.getDefaultTiaraParams());
    }

    public void sendLive() {
        execute("LIVE", TiaraParams.getDefaultTiaraParams());
    }

    public void sendExit() {
        execute("EXIT", TiaraParams.getDefaultTiaraParams());
    }

    /**
     * The type goes into param3 without URL encoding.
     */
    public void sendCustom(String tiaraLogType, TiaraParams params) {
        execute(tiaraLogType, params);
    }

    /**
     * Needs the context from initializeEventTrack. The regex matches one backslash, so the stored
     * value is split on backslashes; a missing entry yields an array holding one empty string.
     */
    public String[] getTiaraCookies() {
        SharedPreferences preference =
            context.getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);

        String cookieName = getAppName() + "WebTransferCookies";
        String[] cookies = preference.getString(cookieName, "").split(
            "\\\\");

        return cookies;
    }

    @SuppressWarnings("deprecation")
    public void setTiaraCookies() {
        String[] cookies = getTiaraCookies();
        if (cookies != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = Cookie.parseCookie(cookies[i]);
                if (cookie != null && !TextUtils.isEmpty(cookie.getDomain())) {
                    String domain = cookie.getDomain();
                    if (domain.startsWith(".")) {
                        domain = domain.substring(1);
                    }
                    if (cookie.isSecure()) {
                        domain = "https://" + domain;
                    }
                    cookieManager.setCookie(domain, cookies[i]);
                }
            }
        }
    }

    /**
     * Does nothing before initializeEventTrack creates the handler. Lifecycle beacons use
     * addFirstTrackEvent, while the track methods below use addTrackEvent.
     */
    private void execute(String tiaraP3Param, TiaraParams params){
        if (analysticsEventHandler != null) {
            analysticsEventHandler.addFirstTrackEvent(new TiaraEventTrackRunnable(buildTiaraUrl(tiaraP3Param, params)));
        }
    }
    
    /**
     * param1 is the device id, param2 the OS release, param3 the raw beacon type, param4 service
     * name and version, param5 the model, and version the library version. An empty service name
     * falls back to appName; for example, "foo" and "1.0" encode to "foo%7C1.0". If an encoding or
     * null error occurs, the partly built URL is still returned.
     */
    private String buildTiaraUrl(String tiaraP3Param, TiaraParams params){

        StringBuilder sb = new StringBuilder();

        try {

            String url = params.getUrl(); 
            String param3 = TextUtils.isEmpty(params.getServiceName()) ? appName : params.getServiceName();
            sb.append(String.format("http://track.tracker.example/queen/footsteps?url=%s",
                URLEncoder.encode(url, "utf-8")));

            sb.append("&param1=");
            sb.append(getDeviceId(context));

            sb.append("&param2=");
            sb.append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));

            sb.append("&param3=");
            sb.append(tiaraP3Param);

            sb.append("&param4=");
            sb.append(URLEncoder.encode(param3 + "|" + versionName, "utf-8"));

            sb.append("&param5=");
            sb.append(URLEncoder.encode(Build.MODEL, "utf-8"));

            sb.append("&version=");
            sb.append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));

            String cid = getCampaignTe2();
            String ch = getCampaignTe3();
            // Both cid and ch are added when either is set, so a missing one appears with an empty
            // value.
            if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(ch)) {
                sb.append("&cid=");
                sb.append(URLEncoder.encode(cid, "utf-8"));
                sb.append("&ch=");
                sb.append(URLEncoder.encode(ch, "utf-8"));
            }

            //사용자 임의 query
            if (parameterMap != null && !parameterMap.isEmpty()) {
                // Names are appended raw and values were encoded by addParameter; order follows
                // HashMap iteration.
                Iterator<String> itr = parameterMap.keySet().iterator();
                while (itr.hasNext()) {
                    String name = itr.next();
                    String value = (String) parameterMap.get(name);
                    sb.append('&');
                    sb.append(name);
                    sb.append('=');
                    sb.append(value);
                }
            }

        } catch (UnsupportedEncodingException e) {
            log.error("Failed to build url", e);
        } catch (NullPointerException e) {
            log.error("Failed to build url", e);

        }

        return sb.toString();
        
    }
    
    /**
     * Lookup order is the memory cache, then the "tiara.param1" preference, then an MD5 of the
     * Wi-Fi MAC plus "tiara", formatted as "MO" and 32 zero-padded uppercase hex digits. With no
     * MAC it returns "0" without storing it, so later calls try again. A freshly computed id is
     * written to preferences but not cached in memory; the next call loads it from there.
     */
    public String getDeviceId(Context context) {
        String deviceId = "";
        if (!TextUtils.isEmpty(savedDeviceId)) {
            deviceId = savedDeviceId;
        } else {
            SharedPreferences preference =
                context.getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);
            deviceId = preference.getString("tiara.param1", null);
            if (!TextUtils.isEmpty(deviceId)) {
                savedDeviceId = deviceId;
            } else {
                try {
                    String inputRaw = getMacAddress(context);
                    if (TextUtils.isEmpty(inputRaw)) {
                        deviceId = "0";
                        return deviceId;
                    }
                    String input = String.format("%s%s", inputRaw, "tiara");
                    MessageDigest MD5 = MessageDigest.getInstance("MD5");
                    MD5.update(input.getBytes(), 0, input.length());
                    deviceId =
                        String.format("%s%032X", "MO", new BigInteger(1, MD5.digest()));
                } catch (NoSuchAlgorithmException e) {
                    log.error(null, e);
                }
                if (!TextUtils.isEmpty(deviceId)) {
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("tiara.param1", deviceId);
                    editor.commit();
                } else {
                    deviceId = "0";
                }
            }
        }
        return deviceId;
    }
    
    /**
     * Returns null when Wi-Fi gives no connection info or the service is missing, which ends in
     * the NullPointerException handler.
     */
    private String getMacAddress(Context context) {
        String address = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (wifiinfo == null) {
                address = null;
            } else {
                address = wifiinfo.getMacAddress();
            }
        } catch (NullPointerException e) {
            log.error(null, e);
        }
        return address;
    }

    /**
     * url에 붙일 parameter 추가
     * 
     * @param name parameter name
     * @param value parameter value
     * @return true인 경우 성공, false 인 경우는 name 또는 value 오류
     */
    public boolean addParameter(String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            log.info("The parameter name or value is empty");
            return false;
        }

        try {
            if(parameterMap == null){
                parameterMap = new HashMap<String, String>();
            }
            // The value is encoded here and the name is not; adding the same name again replaces
            // the earlier value.
            parameterMap.put(name, URLEncoder.encode(value, "utf-8")); 
            return true;
        } catch (java.lang.UnsupportedOperationException e) {
            log.error("Failed to add Prameter", e);
        } catch (java.lang.ClassCastException e) {
            log.error("Failed to add Prameter", e);
        } catch (IllegalArgumentException e) {
            log.error("Failed to add Prameter", e);
        } catch (NullPointerException e) {
            log.error("Failed to add Prameter", e);
        } catch (UnsupportedEncodingException e) {
            // Default로 인해 발생하지 않음 
            log.error("Failed to encode url",e);
        }
        
        return false;
    }

    /**
     * Returns false for an empty name or a name that was never added.
     */
    public boolean removeParameter(String name){
        if(TextUtils.isEmpty(name)){
            log.info("The prameter name is empty");
            return false;
        }
        
        if(parameterMap != null && parameterMap.containsKey(name)){
            try {
                parameterMap.remove(name);
                return true;
            } catch (java.lang.UnsupportedOperationException e) {
                log.error("Failed to remove Prameter",e);
            }
        }
        
        return false;
        
    }
    
    public Context getApplicationContext(){
        return context;
    }
    
    public String getAppVersionName() {
        return versionName;
    }
    /**
     * 이벤트 트래킹에 사용
     * 
     * @param builder
     */
    public void trackEvent(TiaraEventTrackParamsBuilder builder) {
        // An IllegalArgumentException from the builder is logged and the event is dropped.
        if (analysticsEventHandler != null && builder != null) {
            try {
                String uri = builder.build();
                analysticsEventHandler.addTrackEvent(new TiaraEventTrackRunnable(uri));
            } catch (IllegalArgumentException e) {
                log.error(null, e);
            }
        }
    }
    
    /**
     * app to app 트래킹에 사용
     */
    public void trackAppToAppEvent() {
        // The referer and url parts are inserted without URL encoding, and a null appName becomes
        // the text "null".
        if (analysticsEventHandler != null) {
            try {
                String refer = "http://dummy.tracker.example/mapp/";
                String url = String.format("t__nil_logo=%s", getAppName());
                String uri = "http://front.tracker.example/tiara.front/front/click/" +
                             String.format("?%s=%s", "referer", refer) +
                             String.format("&%s=%s", "url", url);

                analysticsEventHandler.addTrackEvent(new TiaraEventTrackRunnable(uri));
                
                  
            } catch (Exception e) {    
                log.error("tiara app tp app url error",e);
            }
        }
    }
    
    /**
     * 캠페인 유샷 트래킹에 사용
     * 
     * @param builder
     */
    public void trackCompaignEvent(TiaraCampaignTrackParamsBuilder builder) {
        // An empty built URI is skipped; the builder's ruid is carried on the runnable.
        if (analysticsEventHandler != null && builder != null) {
            try {
                String uri = builder.build();
                if (!TiaraParams.isEmptyString(uri)) {
                    TiaraEventTrackRunnable runnable = new TiaraEventTrackRunnable(uri);
                    runnable.setRuid(builder.getRuid());
                    analysticsEventHandler.addTrackEvent(runnable);
                }
            } catch (IllegalArgumentException e) {
                log.error(null, e);
            }
        }

    }

    /**
     * 캠페인 유샷 트래킹에 사용
     * 
     * @param referer android:referrer 로 추가되는 값 
     */
    public void trackCompaignEvent(String referer) {
        // Parses the raw referrer into a new builder, then follows the same path as the builder
        // overload.
        if (analysticsEventHandler != null && referer != null) {
            try {
                TiaraCampaignTrackParamsBuilder builder = new TiaraCampaignTrackParamsBuilder();
                builder.resolveRefererParameters(referer);     

                String uri = builder.build();
                if (!TiaraParams.isEmptyString(uri)) {
                    TiaraEventTrackRunnable runnable = new TiaraEventTrackRunnable(uri);
                    runnable.setRuid(builder.getRuid());
                    analysticsEventHandler.addTrackEvent(runnable);
                }
            } catch (IllegalArgumentException e) {
                log.error(null, e);
            }
        }
    }
    
    /**
     * CookieSyncManager.getInstance throws IllegalStateException until createInstance has run, so
     * the instance is created on the first call.
     */
    @SuppressWarnings("deprecation")
    private void createCookieSyncManagerIfNeeded(Context context) {
        try {
            CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            log.info("CookieSyncManager is not created, so we call createInstance here");
            CookieSyncManager.createInstance(context);
        } catch (Exception e) {
            log.info("CookieSyncManager is not created, so we call createInstance here");
            CookieSyncManager.createInstance(context);
        }
    }
    
    /**
     * Reads through the singleton's application context, so it needs initializeEventTrack first.
     * Only non-empty values are put in the map, so an empty map means nothing is stored.
     */
    private void buildCampaignMap(){
        SharedPreferences preference = TiaraManager.getInstance().getApplicationContext().getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);
        String te2 = preference.getString("net.daum.android.tiara.campaign.te2", "");
        String te3 = preference.getString("net.daum.android.tiara.campaign.te3", "");
        campaignMap = new HashMap<String, String>();
        if (!TextUtils.isEmpty(te2)) {
            campaignMap.put("cid", te2);
        }
        if (!TextUtils.isEmpty(te3)) {
            campaignMap.put("ch", te3);
        }
    }
    
    /**
     * Returns an empty string rather than null when no value is stored, so buildTiaraUrl can
     * encode it.
     */
    public String getCampaignTe2(){
        if(campaignMap == null){
            buildCampaignMap();
        }
        String cid = "";
        if (campaignMap != null && campaignMap.containsKey("cid")) {
            cid = campaignMap.get("cid");
        }
        return cid; 
    }
    
    /**
     * Same lazy build as getCampaignTe2, for the "ch" value.
     */
    public String getCampaignTe3(){
        if(campaignMap == null){
            buildCampaignMap();
        }
        String ch = "";
        if (campaignMap != null && campaignMap.containsKey("ch")) {
            ch = campaignMap.get("ch");
        }
        return ch;
    }
}
