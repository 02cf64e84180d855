/*
 * Handles legacy C2DM intents on a background worker thread. A caller passes an intent to
 * runIntentInService, which takes a shared partial wake lock and starts this service.
 * onHandleIntent then dispatches by action to registration or message handling, and releases the
 * lock when it finishes. Registration outcomes and received messages go to the callbacks held by
 * PushLibraryManager, and a successful registration token is saved in its preferences first. If no
 * callbacks are set, the resulting PushNotiException is logged and the lock is still released.
 */
package net.daum.mf.push.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import net.daum.mf.push.PushNotiException;
import net.daum.mf.push.impl.PushLibraryKey;
import net.daum.mf.push.impl.PushLibraryManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 푸쉬 노티 C2DM 관련 intent-service 클래스.
 * @module PushLibrary
 */
@Deprecated
public class PushNotiC2DMService extends IntentService {
	/** The Constant log. */
	private static Log log = LogFactory.getLog(PushNotiC2DMService.class);

	/** The m wake lock. */
	private static WakeLock mWakeLock;
	
	static final private String WAKELOCK_KEY = "C2DM_LIB";

	/** 
	 * Run intent in service.
	 *
	 * @param context the context
	 * @param intent the intent
	 */
	public static void runIntentInService(Context context, Intent intent) {
		// The lock is created once and kept static, so the service instance that handles the
		// intent can release the same lock the caller acquired.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		// The lock is acquired before startService so the CPU stays awake until the finally block
		// in onHandleIntent releases it.
		mWakeLock.acquire();
		// Retargets the intent at this service while keeping its action and extras.
		intent.setClass(context, PushNotiC2DMService.class);
		context.startService(intent);

	}

	/**
	 * Instantiates a new push noti c2 dm service.
	 */
	public PushNotiC2DMService() {
		super("PushLibrary C2DM");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			log.debug("onHandleIntent(" + intent.getAction() + ")");
		}
		try {
			// Intents with any other action fall through and only release the wake lock.
			if (intent != null && intent.getAction() != null){
				String action = intent.getAction();
				Context context = getApplicationContext();
				if (action
						.equals(PushLibraryKey.KEY_PUSH_NOTI_REGISTRATION)) {
					handleRegistration(context, intent);
				} else if (intent.getAction().equals(PushLibraryKey.KEY_PUSH_NOTI_RECEIVE)) {
					handleMessage(context, intent);
				}
			}
		} catch (PushNotiException e) {
			// Raised by getCallbacks when PushLibraryManager has no callbacks set.
			log.error(null, e);
		} finally {
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
	}

	/**
	 * Handle registration.
	 *
	 * @param context the context
	 * @param intent the intent
	 * @throws PushNotiException 
	 */
	private void handleRegistration(final Context context, Intent intent)
			throws PushNotiException {
		String deviceToken = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		
		// The error extra is checked before the token, so an intent carrying both is reported as a
		// failure.
		if (error != null) {
			log.error("handleRegistration : "+error);
			// Registration failed
			PushLibraryManager.getInstance().getCallbacks().onErrorRegisterForPushNoti(context, PushLibraryKey.C2DM.SERVICE_TYPE, error);
			
		} else if (intent.getStringExtra("unregistered") != null) {
			// unregistration done
			log.info("unregistered");
		} else if (deviceToken == null) {
			// Unknown error
			PushLibraryManager.getInstance().getCallbacks().onErrorRegisterForPushNoti(context, PushLibraryKey.C2DM.SERVICE_TYPE,
					"received deviceToken is null");
		} else {
			// Registration succeeded
			PushLibraryManager.getInstance().setGCMDeviceToken(this, deviceToken);
			log.debug(deviceToken);
			// The token is stored before the callback runs, so the callback can read it back
			// through getGCMDeviceToken.
			PushLibraryManager.getInstance().getCallbacks().onSuccessRegisterForPushNoti(context, PushLibraryKey.C2DM.SERVICE_TYPE, deviceToken);
		}
	}

	/**
	 * Handle message.
	 *
	 * @param context the context
	 * @param intent the intent
	 * @throws PushNotiException 
	 */
	private void handleMessage(Context context, Intent intent) throws PushNotiException {
		if (intent != null && intent.getExtras() != null){
			// A missing message extra yields null, which is still passed to the callback.
			String msg = intent.getExtras().getString("message");
			log.debug(msg);
			PushLibraryManager.getInstance().getCallbacks().onRecivePushNotiMessage(context, PushLibraryKey.C2DM.SERVICE_TYPE, msg);
		}
	}
}
