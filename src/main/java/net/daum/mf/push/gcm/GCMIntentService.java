/*
 * Receives GCM events from the GCM library's base service and forwards them to the callbacks held
 * by PushLibraryManager, tagged with the GCM service type. Sender ids come from the sender saved
 * in the manager's preferences. A new registration id is stored there before the success callback
 * runs. Each forwarding call catches and logs the PushNotiException thrown when no callbacks are
 * set.
 */
package net.daum.mf.push.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import net.daum.mf.push.PushNotiException;
import net.daum.mf.push.impl.PushLibraryKey;
import net.daum.mf.push.impl.PushLibraryManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GCM서비스로부터 메세지를 수신한다.
 * 
 * @module PushLibrary
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final Log log = LogFactory.getLog(GCMIntentService.class);

	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#getSenderIds(android.content.Context)
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		// Reads the value stored by setGCMSender; if none was saved, the array holds a single
		// null.
		String sender = PushLibraryManager.getInstance().getGCMSender(context);
		String [] senders = {sender}; 
		return senders;
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		log.debug("onError : " + errorId);
		try {
			// Both fatal and recoverable errors are reported as registration failures.
			PushLibraryManager.getInstance().getCallbacks().onErrorRegisterForPushNoti(context, PushLibraryKey.GCM.SERVICE_TYPE, errorId);
		} catch (PushNotiException e) {
			log.error(null, e);
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		log.debug("onMessage " + intent);
		log.debug("onMessage " + intent.getExtras());
		String msg = intent.getExtras().getString("message");
		
		try {
			PushLibraryManager.getInstance().getCallbacks().onRecivePushNotiMessage(context, PushLibraryKey.GCM.SERVICE_TYPE, msg);
		} catch (PushNotiException e) {
			log.error(null, e);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		log.debug("onRegistered " + registrationId);
		try {
			// The token is saved first so the success callback can read it back through
			// getGCMDeviceToken.
			PushLibraryManager.getInstance().setGCMDeviceToken(this, registrationId);
			PushLibraryManager.getInstance().getCallbacks().onSuccessRegisterForPushNoti(context, PushLibraryKey.GCM.SERVICE_TYPE, registrationId);
		} catch (PushNotiException e) {
			log.error(null, e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Unregistration is only logged; the stored token is left as it is and no callback runs.
		log.debug("onUnregistered " + registrationId);  
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		onError(context, errorId);
		// Returning false tells the base service not to retry after this error.
		return false;
	}
}
