package net.daum.mf.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import net.daum.mf.push.MobilePushLibraryCallback;
import net.daum.mf.push.PushNotiException;

/**
 * 내부에서 사용되는 {@link SharedPreferences} ,callback, 푸쉬서비스를 관리하는 클래스.
 * @module PushLibrary
 */
public class PushLibraryManager {

	/** The instance. */
	private volatile static PushLibraryManager instance;

	/** The callbacks. */
	private MobilePushLibraryCallback callbacks;

	/**
	 * Instantiates the push library manager.
	 */
	private PushLibraryManager() {
	}

	/**
     * {@link net.daum.mf.push.impl.PushLibraryManager} 인스턴스를 반환한다.
	 *
	 * @return the instance
	 */
	public static PushLibraryManager getInstance() {
		// Double-checked locking. The field is volatile so other threads never see a partly
		// constructed instance.
		if (instance == null) {
			synchronized (PushLibraryManager.class) {
				if (instance == null) {
					instance = new PushLibraryManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Initialize. 현재는 아무 동작도 하지 않는다.
	 *
	 * @param context the context
	 */
	public void init(Context context) {

	}

	/**
	 * Deinitalize.
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public void finalize() {
		// Only drops the callback reference. Stored preferences are left untouched.
		callbacks = null;
	}

	/**
	 * Gets the callbacks.
	 *
	 * @return the callbacks
	 * @throws PushNotiException 
	 */
	public MobilePushLibraryCallback getCallbacks() throws PushNotiException {
		// Until setCallbacks is given a non-null value, every path that notifies the app throws
		// here. The services catch it and log it.
		if (callbacks == null) {
			throw new PushNotiException("callback is null.");
		}
		return callbacks;
	}

	/**
	 * Sets the callbacks.
	 *
	 * @param callbacks the new callbacks
	 */
	public void setCallbacks(MobilePushLibraryCallback callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Gets the shared preferences.
	 *
	 * @param context the context
	 * @return the shared preferences
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		// All tokens, ids, the sender and the sequence list share this one private preferences
		// file.
		return context.getSharedPreferences(
				PushLibraryKey.KEY_PUSH_NOTI_PREFERENCE,
				Context.MODE_PRIVATE);
	}

	/**
	 * Sets value on shared preferences.
	 *
	 * @param context the context
	 * @param key the key
	 * @param value the value
	 */
	private void setSharedPreferences(Context context, String key,
			String value) {
		SharedPreferences.Editor editor = getSharedPreferences(context)
				.edit();

		// Putting null removes the key, so clearing a value makes its getter return null again.
		editor.putString(key, value);

		// apply() exists only from API 9. It updates the in-memory values at once and writes to
		// disk asynchronously. Older versions fall back to a synchronous commit().
		if (android.os.Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}

	}

	/**
	 * serviceType 에 맞는 device token 반환.
	 */
	public String getPushNotiDeviceToken(Context context, String serviceType)  {
		// Any other type, including "c2dm", returns null.
		if(PushLibraryKey.GCM.SERVICE_TYPE.equals(serviceType)) {
			return getGCMDeviceToken(context);
		} else if(PushLibraryKey.AOM.SERVICE_TYPE.equals(serviceType)) {
			return getAOMDeviceToken(context);
		} else {
			return null;
		}
	}
	
	/**
	 * serviceType 에 맞는 device token 저장.
	 */
	public void setPushNotiDeviceToken(Context context, String serviceType, String deviceToken) {
		// Unknown service types are ignored without an error.
		if(PushLibraryKey.GCM.SERVICE_TYPE.equals(serviceType)) {
			setGCMDeviceToken(context, deviceToken);
		} else if(PushLibraryKey.AOM.SERVICE_TYPE.equals(serviceType)) {
			setAOMDeviceToken(context, deviceToken);
		}
	}
	
	/**
	 * Gets the GCM device token from a preference.
	 * 
	 * @param context
	 * @return the gcm device token
	 */
	public String getGCMDeviceToken(Context context) {
		return getSharedPreferences(context).getString(
				PushLibraryKey.GCM.KEY_PUSH_NOTI_DEVICE_TOKEN, null);
	}

	/**
	 * Sets the GCM device token into a preference.
	 * 
	 * @param context
	 * @param deviceToken
	 */
	public void setGCMDeviceToken(Context context, String deviceToken) {
		setSharedPreferences(context,
				PushLibraryKey.GCM.KEY_PUSH_NOTI_DEVICE_TOKEN, deviceToken);
	}
	
	/**
	 * AOM Gets the device token.
	 * 
	 * @param context
	 * @return the device token
	 */
	public String getAOMDeviceToken(Context context) {
		return getSharedPreferences(context).getString(
				PushLibraryKey.AOM.KEY_PUSH_NOTI_DEVICE_TOKEN, null);
	}

	/**
	 * AOM Sets the device token.
	 * 
	 * @param context
	 * @param deviceToken
	 */
	public void setAOMDeviceToken(Context context, String deviceToken) {
		setSharedPreferences(context,
				PushLibraryKey.AOM.KEY_PUSH_NOTI_DEVICE_TOKEN, deviceToken);
	}
	
	/**
	 * Gets the app id from shared preferences.
	 * 
	 * @param context the context
	 * @return the app id
	 */
	public String getAppId(Context context) {
		return getSharedPreferences(context).getString(
				PushLibraryKey.KEY_APPLICATION_ID, null);
	}
	
	/**
	 * Sets the app id into shared preferences.
	 * 
	 * @param context the context
	 * @param appId the app id
	 */
	public void setAppId(Context context, String appId) {
		setSharedPreferences(context,
				PushLibraryKey.KEY_APPLICATION_ID, appId);
	}
	
	/**
	 * Gets the package name from shared preferences.
	 * 
	 * @param context the context
	 * @return the package name
	 */
	public String getPackageName(Context context) {
		return getSharedPreferences(context).getString(
				PushLibraryKey.KEY_APPLICATION_PACKAGE, null);
	}
	
	/**
	 * Sets the package name into shared preferences.
	 * 
	 * @param context the context
	 * @param packageName the package name
	 */
	public void setPackageName(Context context, String packageName) {
		setSharedPreferences(context,
				PushLibraryKey.KEY_APPLICATION_PACKAGE, packageName);
	}
	
	/**
	 * Gets the GCM sender from shared preferences.
	 * 
	 * @param context the context
	 * @return the GCM sender
	 */
	public String getGCMSender(Context context) {
		return getSharedPreferences(context).getString(
				PushLibraryKey.KEY_GCM_SENDER, null);
	}
	
	/**
	 * Sets the GCM sender into shared preferences.
	 * 
	 * @param context the context
	 * @param sender the sender
	 */
	public void setGCMSender(Context context, String sender) {
		setSharedPreferences(context,
				PushLibraryKey.KEY_GCM_SENDER, sender);
	}

	/**
	 * Clear device token.
	 *
	 * @param context the context
	 */
	public void clearDeviceToken(Context context) {
		// Both tokens are removed, whichever service is in use.
		setAOMDeviceToken(context, null);
		setGCMDeviceToken(context, null);
	}

	/**
	 * Sets the push noti msg seq list.
	 *
	 * @param context the context
	 * @param msgSeq the msg seq
	 */
	public void setPushNotiMsgSeqList(Context context, String msgSeq){
		setSharedPreferences(context, PushLibraryKey.KEY_PUSH_MSG_SEQ_LIST, msgSeq);
	}
	
	/**
	 * Gets the push noti msg seq list.
	 *
	 * @param context the context
	 * @return the push noti msg seq list
	 */
	public String getPushNotiMsgSeqList(Context context){
		// Returns the comma-joined list written by PushLibraryMsgSeqManager, or null if it was
		// never saved or has been cleared.
		return getSharedPreferences(context).getString(PushLibraryKey.KEY_PUSH_MSG_SEQ_LIST, null);
	}
	
    /**
     * Checks for an emulator
     * @return true if the device is an emulator
     */
    public boolean isEmulator() {
         
        // Substring match only: any build whose fingerprint contains "generic" counts as an
        // emulator.
        return Build.FINGERPRINT.contains("generic");
    }	
}
