package net.daum.mf.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.mf.common.PermissionUtils;
import net.daum.mf.push.aom.PushNotiAOMManager;
import net.daum.mf.push.aom.PushNotiAOMReceiver;
import net.daum.mf.push.gen.MobilePushLibraryAndroidMeta;
import net.daum.mf.push.impl.PushLibraryManager;

/**
 * Push Library의 메인 Class<br>
 * Singleton Pattern 적용. 해당 Class를 통해서만 Push 서버에 등록에 대한 요청을 할 수 있다.<br>
 * Push Library에서 사용하고 싶다면 반드시 {@link MobilePushLibrary#initializeLibrary(Context, MobilePushLibraryCallback)} 을 호출하며,<br>
 * {@link MobilePushLibrary#initializeLibrary(Context, MobilePushLibraryCallback)} 호출 한다면 반드시 {@link MobilePushLibrary#finalizeLibrary()} 을 호출해야한다.(앱 종료시 등)
 *
 */
public class MobilePushLibrary {

	/**
	 * Volatile is needed by the double-checked locking in getInstance, so another thread never
	 * sees a partly built instance.
	 */
	private static volatile MobilePushLibrary instance;

	private NotificationManager notificationManager = null;
	/**
	 * Becomes true only at the end of initializeLibrary, once every check has passed. While it is
	 * false, registration is reported as failed and GCM unregistration is skipped.
	 */
	private boolean isPushEnable = false;

	/**
	 * Ensures only one registration thread runs at a time. It is set when the thread starts and
	 * cleared in that thread's finally block.
	 */
	private AtomicBoolean threadRun;

	/**
	 * Installation id cached for the life of the process after the first getUniqueBundleId call.
	 */
	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * 외부에서 생성하지 못하도록 private 생성자를 사용한다.
	 */
	private MobilePushLibrary() {
		this.threadRun = new AtomicBoolean(false);
	}

	/**
	 * Singleton
	 * @return instance
	 */
	public static MobilePushLibrary getInstance() {
		// The second null check inside the lock stops two threads that both passed the first check
		// from creating two instances.
		if (instance == null) {
			synchronized (MobilePushLibrary.class) {
				if (instance == null) {
					instance = new MobilePushLibrary();
				}
			}
		}
		return instance;
	}

	/**
	 * Push Library 초기화시 해당 메소드를 호출하며, Application의 Create 시점에 호출( extends Application을 통해 진행<br>
	 * Push Library를 사용한다면 {@link MobilePushLibrary#initializeLibrary(Context, MobilePushLibraryCallback)}을 하여 초기화 하며, application이 종료시<br>
	 * 반드시 {@link MobilePushLibrary#finalizeLibrary()}를 호출하여 종료 한다.
	 *
	 * @param context the context
	 * @param callbacks the callbacks that receive the push results
	 * @throws PushNotiException
	 */
	public void initializeLibrary(Context context, MobilePushLibraryCallback callbacks) throws PushNotiException{
				
		Log.i(getClass().getSimpleName(), "[MobilePushLibrary] Version : " + MobilePushLibraryAndroidMeta.getVersion());
		
		// The manager and notificationManager are set up before the callbacks check, so they are
		// in place even when this method throws.
		PushLibraryManager.getInstance().init(context);
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(callbacks == null) {
			throw new PushNotiException("callbacks is null");
		} else {
			PushLibraryManager.getInstance().setCallbacks(callbacks);
		}

		// API Level 8 미만일 경우에는 푸시를 지원하지 않는다.
		int con = Build.VERSION.SDK_INT;
		// Every early return from here on leaves isPushEnable false without throwing. A later
		// registerForPushNoti then reports the failure through onErrorRegisterForPushNoti.
		if (con < 8) {
			Log.i(getClass().getSimpleName(), "MobilePushLibrary is not available. check os version( > API Level 8");
			return;
		}
 
		// 필수 권한 체크
		if (PermissionUtils.checkMandatoryPermission(context, Manifest.permission.INTERNET) == false) {
			return;
		}

		if (PermissionUtils.checkMandatoryPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == false) {
			return;
		}

		if (PermissionUtils.checkMandatoryPermission(context, Manifest.permission.GET_TASKS) == false) {
			return;
		}

		if (PermissionUtils.checkMandatoryPermission(context, Manifest.permission.VIBRATE) == false) {
			return;
		}

		if (PermissionUtils.checkMandatoryPermission(context, Manifest.permission.WAKE_LOCK) == false) {
			return;
		}
		
		// GCM 체크
		if(PushLibraryManager.getInstance().isEmulator() == false) {
			if (PermissionUtils.checkMandatoryPermission(context, "com.google.android.c2dm.permission.RECEIVE") == false) {
				return;
			}
			
			GCMRegistrar.checkDevice(context);
		}

		GCMRegistrar.checkManifest(context);
		// Reached only when all permission and GCM checks have passed.
		isPushEnable = true;
	}

	/**
	 * Push Library 종료시 호출하며, Application의 종료 시점에 호출( extends Application을 통해 진행).<br>
	 * Push Library를 사용한다면 {@link MobilePushLibrary#initializeLibrary(Context, MobilePushLibraryCallback)}을 호출한다면 반드시 호출해야하며,<br>
	 * 서비스 종료시 필요한 동작들을 수행 한다.
	 */
	public void finalizeLibrary() {
		PushLibraryManager.getInstance().finalize();
	}
	
	/**
	 * Push Library Version 정보를 가져온다.
	 * @return 현재 Push Library Version
	 */
	public String getVersion() {

		return MobilePushLibraryAndroidMeta.getVersion();
	}
	
	/**
	 * Push Service를 등록하는 메소드, Push Token 값을 받아오기 위해서는  {@link MobilePushLibraryCallback#onSuccessRegisterForPushNoti(Context, String, String)}를 사용하여 결과값을 받아 처리한다. <br>
	 * @param context the context to use the push service
	 * @param intent sender, appId, package 값을 담은 Intent
	 */
	public void registerForPushNoti(final Context context, Intent intent) {
		
		// Returns without calling any callback, so the caller only gets a log line.
		if(context == null || intent == null) {
			Log.e(getClass().getSimpleName(), "context or intent param is null!");
			return;
		}
		final Bundle extras = intent.getExtras();
	    // A thread is built on every call but started only if no registration is already running.
	    // A call made while one is running is dropped with no callback.
	    Thread thread = new Thread(new Runnable() {
			
			public boolean isNetworkConnected(Context context) {
				
				boolean isAvailable = false;
				
				ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if( manager != null ) {
					NetworkInfo networkInfo = manager.getActiveNetworkInfo();
					if( networkInfo != null ) {
						if( networkInfo.isConnected() ) {
							NetworkInfo.DetailedState detailState = networkInfo.getDetailedState();
							
							if( detailState == NetworkInfo.DetailedState.CONNECTED ) {
								isAvailable = true;
							}
						}
					}
				}
				
				return isAvailable;
			}
			
			@Override
			public void run() {
						
				try {
					MobilePushLibraryCallback callbacks = PushLibraryManager.getInstance().getCallbacks();
					
					// Early returns here still reach the finally block, so a later call can retry.
					if(isPushEnable == false){
						callbacks.onErrorRegisterForPushNoti(context, "gcm", "PushLibrary initializeLibrary Fail!!!");
						return;
					}
					// API Level 8 미만일 경우에는 푸시를 지원하지 않는다.
					int con = Build.VERSION.SDK_INT;
					if (con < 8) {
						callbacks.onErrorRegisterForPushNoti(context, "gcm", "Android GCM is disabled. check your Android Version");
						
						return;
					}
					
					//네트워크 상태를 확인 한다.
					if (!isNetworkConnected(context)) {
						callbacks.onErrorRegisterForPushNoti(context, "gcm", "네트워크가 끊어졌습니다.\n네트워크 연결을 확인해주세요.");
						
						return;
					}

					if (extras == null) {
						callbacks.onErrorRegisterForPushNoti(context, "gcm", "intent extras is null");
						return;
					}
					String sender = extras.getString("sender");
					String appId = extras.getString("appId");
					// The package name is stored only together with an appId. The values are read
					// later by the AOM register and unregister requests.
					if(appId != null) {
						String packageName = extras.getString("package");
						PushLibraryManager.getInstance().setAppId(context, appId);
						PushLibraryManager.getInstance().setPackageName(context, packageName);
					}

					// Without a sender, no GCM registration is made. The result of a GCM
					// registration arrives later through the callbacks, not from this thread.
					if(sender != null) {
						PushLibraryManager.getInstance().setGCMSender(context, sender);
						GCMRegistrar.register(context, sender);
					}

				} catch (PushNotiException e) {
					Log.e(getClass().getSimpleName(), null, e);
				} finally {
					// Cleared on every exit path, including exceptions, so the next
					// registerForPushNoti can start a thread.
					threadRun.set(false);
				}
				
			}
		});
	    
		// 이미 등록 스레드가 실행 중이면 새로 시작하지 않는다.
		if(threadRun != null && threadRun.getAndSet(true) == false) {
			thread.start();
		}
	    return;
    }

	public void registerForAom(Context context) {
	    // Without the AOM permission, nothing is enabled or sent. The receiver is enabled before
	    // the request, so the registration reply can be delivered.
	    if (PermissionUtils.checkMandatoryPermission(context, "com.skt.aom.permission.AOM_RECEIVE") == false) {
	    	return;
	    }
	    getInstance().enableReciver(context, "aom");
		PushNotiAOMManager.getInstance().register(context);
	}
	
	/**
	 * Push Service를 해제하는 메소드, 등록된 토큰 정보가 사라진다.
	 * @param context the context to use the push service
	 * @param unregitsterGCM GCM의 토큰 파기 여부
	 * @throws PushNotiException 
	 */
	public void unregisterForPushNoti(Context context, boolean unregitsterGCM) throws PushNotiException {
		
		if(context == null) {
			throw new PushNotiException("context is null");
		}
		
		// The locally stored token is cleared first, whatever the GCM flag is.
		PushLibraryManager.getInstance().clearDeviceToken(context);
		
		if (PermissionUtils.hasPermission(context, "com.skt.aom.permission.AOM_RECEIVE")) {
			getInstance().disableReciver(context, "aom");
			PushNotiAOMManager.getInstance().unregister(context);
		}	
				
		// GCM 토큰 제거 요청
		if(unregitsterGCM && isPushEnable) {
			GCMRegistrar.unregister(context);
		}
	}
	
	/**
	 * This id is guaranteed to be unique for each installation of it.
	 * @param context Context
	 */
	public synchronized String getUniqueBundleId(Context context) {
		// The method is synchronized so the file is created at most once per process. The file
		// lives in the app files directory, so the id stays the same across restarts. Any I/O
		// failure is rethrown unchecked.
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
	
	/**
	 * Read install file
	 * @param installation File
	 * @return string
	 * @throws IOException if can not access install file
	 */
	private String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The file holds one UUID string, 36 characters long, so its length fits easily in an int.
		byte[] bytes;
		try {
			bytes = new byte[(int) f.length()];
			f.readFully(bytes);
		} finally {
			f.close();
		}
		
		return new String(bytes);
	}
	
	/**
	 * Write install file
	 * @param installation File
	 * @throws IOException if can not access install file
	 */
	private void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		// A random UUID in text form, 36 characters: 32 hex digits and 4 hyphens.
		String id = UUID.randomUUID().toString();
		try {
			out.write(id.getBytes());
		} catch (IOException e) {
			installation.delete();
			throw e;
		} finally {
			out.close();
		}
	}
	
	/**
	 * 로컬에 캐싱되어 있는 Push token 을 가져온다.
	 * @param context
	 * @param type (gcm or aom)
	 */
	public String getPushNotiDeviceToken(Context context, String type) {
		String deviceToken = null;
		deviceToken = PushLibraryManager.getInstance().getPushNotiDeviceToken(context, type);
		return deviceToken;
	}
	
	/**
	 * WakeLock을 잡아 화면이 꺼져 있는 단말을 깨운 후 Notification을 표시한다.
	 * @param notiId Notification ID
	 * @param notification Notification
	 * @param params NotificationParams
	 */
	public void showNotification(Context context, int notiId, Notification notification, NotificationParams params) {
		//폰이 꺼져 있을 경우 깨운다.(notification 메시지 수신 가능하기 위해)
		PowerManager powerManager =	 (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Requires initializeLibrary to have run, because that is the only place
		// notificationManager is set.
		PowerManager.WakeLock wakelock = powerManager.newWakeLock(params.getWakeLockFlag(), "pushLibrary tag");
		//10초 후 자동으로 풀리도록..
		wakelock.acquire(10000);	
		notificationManager.notify(notiId, notification);
	}
	
	
	/**
	 * SDK 버전에 따라 분기 처리하여 디폴트 노티피케이션을 생성한다.
	 * @param context
	 * @param icon
	 * @param title
	 * @param msg
	 * @param notiIntent
	 * @param isVibrate
	 * @param PendingIntentFlag
	 * @param notiId
	 * @param isSoundBeep
	 */
	public Notification getDefaultNotification(Context context, int icon, 
			String title, String msg, Intent notiIntent, boolean isVibrate,
			int PendingIntentFlag, int notiId, boolean isSoundBeep) {
		
		long when = System.currentTimeMillis();
		// notiId also serves as the request code, so notifications with different ids get separate
		// PendingIntents.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notiId, notiIntent, PendingIntentFlag);
		Notification notification;
				
		//버전 16(JELLY_BEAN)부터 Notification.Builder 사용
		if(Build.VERSION.SDK_INT < 16) {
			notification = new Notification(icon, msg, when);
		    notification.setLatestEventInfo(context, title, msg, contentIntent);   
		} else {
			notification = new Notification.Builder(context)
		            .setSmallIcon(icon)
		            .setContentTitle(title)
		            .setContentText(msg)
		            .setContentIntent(contentIntent)
		            .build();
		}
		
		if(isVibrate) {
			// Alternates off and on times in ms: wait 100, vibrate 250, pause 100, vibrate 500,
			// about 950 ms in total.
			notification.vibrate = new long[] { 100, 250, 100, 500};
		}
		if(isSoundBeep)	{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		notification.ledARGB = Color.RED;
	    notification.ledOnMS = 0;
	    notification.ledOffMS = 1; 
	    //플래그가 FLAG_SHOW_LIGHTS 인경우에만 LED Notification 기능이 활성화된다.  
	    notification.flags |= Notification.FLAG_SHOW_LIGHTS	| Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_LIGHTS; 

		return notification;
	}
	
	/**
	 * 디바이스 리시버 여부를 등록하는 메소드
	 * @param context
	 * @param type (gcm or aom)
	 */
	public void enableReciver(Context context, String type) {
		
		PackageManager pm = context.getPackageManager();

		ComponentName componentName = null;
		
		// An unknown type, or "aom" without its permission, leaves componentName null and changes
		// nothing. DONT_KILL_APP keeps the app process alive while the state changes.
		if("gcm".equals(type)) {
			componentName = new ComponentName(context, GCMBroadcastReceiver.class);
		} else if ("aom".equals(type)) {
			if (PermissionUtils.hasPermission(context, "com.skt.aom.permission.AOM_RECEIVE")) {
				componentName = new ComponentName(context, PushNotiAOMReceiver.class);
			}
		}
		
		if (componentName != null) {
			pm.setComponentEnabledSetting(
					componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);				
		}
	}
	
	/**
	 * 디바이스 비활성화 하는 메소드
	 * @param context
	 * @param type (gcm or aom)
	 */
	public void disableReciver(Context context, String type) {
		
		PackageManager pm = context.getPackageManager();
		
		ComponentName componentName = null;
		
		if("gcm".equals(type)) {
			componentName = new ComponentName(context, GCMBroadcastReceiver.class);
		} else if ("aom".equals(type)) {
			if (PermissionUtils.hasPermission(context, "com.skt.aom.permission.AOM_RECEIVE")) {
				componentName = new ComponentName(context, PushNotiAOMReceiver.class);
			}
		}
		
		if (componentName != null) {
			pm.setComponentEnabledSetting(
					componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
					PackageManager.DONT_KILL_APP);
		}
	}
	
	/**
	 * 전달받은 토큰이 로컬에 캐싱된 gcm 또는 aom 토큰과 일치하는지 확인한다.
	 * @param context
	 * @param deviceToken
	 * @return boolean
	 */
	public boolean checkDeviceToken(Context context, String deviceToken) {
		
		boolean result = false;

		// A null token never matches. The GCM token is compared first, then the AOM token.
		if (deviceToken != null) {
			if (deviceToken.equals(getPushNotiDeviceToken(context, "gcm"))) {
				result = true;
			} else if (deviceToken.equals(getPushNotiDeviceToken(context, "aom"))) {
				result = true;
			}
		}
		
		return result;		
	}
}
