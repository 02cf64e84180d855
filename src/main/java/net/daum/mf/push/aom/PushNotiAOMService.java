package net.daum.mf.push.aom;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Base64;

import net.daum.mf.push.PushNotiException;
import net.daum.mf.push.impl.PushLibraryManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.util.EncodingUtils;

/**
 * AOM 푸시 메시지 수신시 처리하는 Service
 * 
 *
 */
public class PushNotiAOMService extends IntentService {

	private static Log log = LogFactory.getLog(PushNotiAOMService.class);

	private static final String WAKELOCK_KEY = "AOM_LIB";
	/**
	 * One static lock is shared by all intents. Each runIntentInService acquires it once, and each
	 * onHandleIntent releases it once in its finally block.
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	/**
	 * Service가 구동될 때 WakeLock을 설정하고 Push Service를 실행시킨다.
	 * @param context the context to use the push service methods
	 * @param intent Intent that from receiver
	 */
	static void runIntentInService(Context context, Intent intent) {

		if (mWakeLock == null) {
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}

		// Acquired before the service starts, so the CPU stays awake until the intent has been
		// handled.
		mWakeLock.acquire();
		// Retargets the receiver's intent to this service while keeping its action and extras.
		intent.setClass(context, PushNotiAOMService.class);

		context.startService(intent);
	}	
	
	public PushNotiAOMService() {
		// IntentService handles intents one at a time on a worker thread with this name.
		super("PushLibraryAOM");
	}
	
	/**
	 * 구동된 Service에서 실행되는 메소드,
	 * @param intent Intent that from receiver
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent != null) {
			log.debug("onHandleIntent(" + intent.getAction() + ")");			
		}
		
		try {
			
			// Null or unknown actions are ignored, but the wake lock is still released below.
			if (intent != null && intent.getAction() != null) {
				Context context = getApplicationContext();
				
				if (intent.getAction().equals("com.skt.aom.intent.receive.REGISTRATION")) {
					handleRegistration(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.RE_REGISTRATION")) {
					handleReRegistration(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.MESSAGE")) {
					handleMessage(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.SERVICE_AVAILABLE")) {
					handleServiceAvailable(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.SERVICE_UNAVAILABLE")) {
					handleServiceUnAvailable(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.SERVICE_AVAILABILITY")) {
					handleServiceAvailability(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.STATUS_OF_SERVICE")) {
					handleStatusOfService(context, intent);
				} else if (intent.getAction().equals("com.skt.aom.intent.receive.STATUS_OF_MY_PUSH")) {
					handleStatusOfMyPush(context, intent);
				} else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
					PushNotiAOMManager.getInstance().checkServiceAvailability(context);
				} else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
					// A removed package clears the token only if no AOM client still resolves.
					if (!PushNotiAOMManager.getInstance().isAOMClientInstalled(context)) {
						this.handleUnregister();
					}
				}
			}
		} catch (PushNotiException e) {
			log.error(null, e);
		} finally {
			// Releasing here covers every exit path, including exceptions thrown by the handlers.
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}
	
	
	private void handleUnregister() {
		PushNotiAOMManager.getInstance().clearToken(this);
		log.info("unregistered");
	}

	/**
	 * AOM의 등록 처리 결과를 전달 받은 결과에 따라 callback을 호출한다.
	 * @param context the context to use the push service
	 * @param intent 수신한 Intent
	 * @throws PushNotiException
	 */
	private void handleRegistration(Context context, Intent intent) throws PushNotiException {
		byte[] tokenByte = intent.getByteArrayExtra("token");
		String unregister = intent.getStringExtra("unregister");
		String error = intent.getStringExtra("error");
		String token = null;
		if (tokenByte != null) {
			try {
				// With flags 0, the encoder ends its output with a newline, and trim removes it.
				// For example, 3 token bytes become 4 characters plus "\n", trimmed to 4.
				token = Base64.encodeToString(tokenByte, 0).trim();    
			} catch (Exception e) {
				e.printStackTrace();
				token = null;
			}
		}
		
		log.debug("handleRegistration() : error[" + error +"] " + ",unregister[" + unregister + "] " + ",token[" + token + "]");
		
		// Precedence is unregister, then error, then token. An error clears the token and
		// calls onErrorRegisterForPushNoti.
		if (unregister != null) {
			handleUnregister();
		} else if (error != null) {
			PushNotiAOMManager.getInstance().clearToken(this);
			log.warn("handleRegistration() : error[" + error +"]");
			PushLibraryManager.getInstance().getCallbacks().onErrorRegisterForPushNoti(context, "aom", error);
		} else {
			
			if(token == null) {
				PushLibraryManager.getInstance().getCallbacks().onErrorRegisterForPushNoti(context, "aom", "received deviceToken is null");
				return;
			}
			
			log.debug("handleRegistration() : token size = "+ token.length());
			// The token is stored before the success callback, so getPushNotiDeviceToken already
			// returns it inside the callback.
			PushLibraryManager.getInstance().setAOMDeviceToken(this, token);
			
			PushLibraryManager.getInstance().getCallbacks().onSuccessRegisterForPushNoti(context, "aom", token); 
		}
	}
	
	private void handleReRegistration(Context context, Intent intent) {		
		PushNotiAOMManager.getInstance().register(this);
	}
	
	/**
	 * AOM 푸시 메시지 전달 받은 결과에 따라 callback을 호출한다.
	 * @param context the context to use the push service
	 * @param intent 수신한 Intent
	 * @throws PushNotiException
	 */	
	private void handleMessage(Context context, Intent intent) throws PushNotiException {
		
		if (intent != null && intent.getExtras() != null) {
			// Missing extras are read as the Bundle defaults: type '\0', needAck false,
			// transactionId 0.
			char type = intent.getExtras().getChar("type");
			byte[] msgb = intent.getExtras().getByteArray("message");
			boolean needAck = intent.getExtras().getBoolean("needAck");
			int transactionId = intent.getExtras().getInt("transactionId");
			String msg = null; 
			if (msgb != null) {
				// If the message bytes are absent, msg stays null and the callback receives null.
				msg = EncodingUtils.getString(msgb, "UTF-8");
			}

			log.debug("type[" + type + "] " + "message[" + msg + "] " + "needAck["+ needAck + "] " + "transactionId[" + transactionId + "]");

			// The ack is sent before the app callback runs, so it goes out even if the callback
			// throws.
			if (needAck) {
				// startService로 Ack 를 보낸다.
				PushNotiAOMManager.getInstance().sendAck(this, transactionId);
			}
			PushLibraryManager.getInstance().getCallbacks().onRecivePushNotiMessage(context, "aom", msg);
		}
	}
	
	/**
	 * 서비스 이용 가능 통보를 받으면 서비스 이용 가능 여부를 다시 확인한다.
	 * @param context the context to use the push service
	 * @param intent 수신한 Intent
	 */	
	private void handleServiceAvailable(Context context, Intent intent) {
		
		if (intent != null && intent.getExtras() != null) {
			String reason = intent.getStringExtra("reason");
			log.debug("handleServiceAvailable() : " + reason);	
			
			PushNotiAOMManager.getInstance().checkServiceAvailability(context);
		}
	}
	
	/**
	 * 디바이스 서비스를 이용할 수 없는 상태인 경우<br>
	 * -> 로컬에 저장된 토큰을 삭제한다.
	 * @param context the context to use the push service
	 * @param intent 수신한 Intent
	 */	
	private void handleServiceUnAvailable(Context context, Intent intent) {
		
		if (intent != null && intent.getExtras() != null) {
			String reason = intent.getStringExtra("reason");
			log.debug("handleServiceUnAvailable() : " + reason);	
			
			// 앱에서 사용하고 있는 토큰 값 삭제 
			PushNotiAOMManager.getInstance().clearToken(this);
		}
	}
	
	/**
	 * 서비스 이용 가능 상태이면 디바이스 등록 상태를 확인하고, 아니면 토큰을 삭제한다.
	 * @param context the context to use the push service
	 * @param intent 수신한 Intent
	 */		
	private void handleServiceAvailability(Context context, Intent intent) {

		// First step of a chain: SERVICE_AVAILABILITY 1 leads to checkStatusOfMyPush, then
		// STATUS_OF_MY_PUSH leads to checkStatusOfService, then STATUS_OF_SERVICE 1 may
		// re-register. Any other status clears the token.
		if (intent != null && intent.getExtras() != null) {
			// A missing status reads as -1, which counts as unavailable here.
			int status = intent.getIntExtra("status", -1);	
			log.debug("handleServiceAvailability() : " + status);	
			
			if (status == 1) {
				PushNotiAOMManager.getInstance().checkStatusOfMyPush(context);
			} else {
				// 앱에서 사용하고 있는 토큰 값 삭제 
				PushNotiAOMManager.getInstance().clearToken(this);
			}
		}
	}

	/**
	 * 디바이스 등록 상태 값에 의해 호출된다. <br>
	 * - 상태가 1 또는 -1 인 경우 디바이스 서비스 상태를 확인한다.<br>
	 * - 그 외의 경우 로컬에 저장된 토큰을 삭제한다.<br>
	 * @param context the context to use the push service
	 * @param intent 수신한 Intent
	 */		
	private void handleStatusOfMyPush(Context context, Intent intent) {		

		if (intent != null && intent.getExtras() != null) {
			int status = intent.getIntExtra("status", -1);	
			log.debug("handleStatusOfMyPush() : " + status);	
			
			// Here -1, which includes a missing status, is treated the same as 1.
			if (status == 1 || status == -1) {
				PushNotiAOMManager.getInstance().checkStatusOfService(context);
			} else {
				// 앱에서 사용하고 있는 토큰 값 삭제 
				PushNotiAOMManager.getInstance().clearToken(this);
			}
		}
	}
	
	/**
	 * Last step of the availability chain. It requests registration only when status is 1 and no
	 * token is stored; otherwise it clears the token.
	 */
	private void handleStatusOfService(Context context, Intent intent) {
		
		if (intent != null && intent.getExtras() != null) {
			int status = intent.getIntExtra("status", -1);	
			log.debug("handleStatusOfService() : " + status);	
			
			if (status == 1) {
				// 저장된 토큰이 없을 때만 등록을 요청한다.
				if (PushLibraryManager.getInstance().getAOMDeviceToken(this) == null) {
					PushNotiAOMManager.getInstance().register(this);
				}
			} else {
				// 앱에서 사용하고 있는 토큰 값 삭제 
				PushNotiAOMManager.getInstance().clearToken(this);
			}
		}
		
	}

}
