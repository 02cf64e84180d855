/*
 * Holds the string constants shared across the push library: the SharedPreferences file and key
 * names used by PushLibraryManager, the intent actions matched by the services, and per-service
 * constants. Each nested interface carries its own device-token preference key and a SERVICE_TYPE
 * string. That string is the tag passed to callbacks, and PushLibraryManager also uses it to pick
 * a token key.
 */
package net.daum.mf.push.impl;

/**
 * 내부에서 사용되는 {@link android.content.SharedPreferences}및 Intent 에 사용되는 key 값과 상수값을 관리 하는 클래스.
 * @module PushLibrary
 */
public class PushLibraryKey {

	/** The Constant KEY_APPLICATION_PACKAGE. */
	public static final String KEY_APPLICATION_PACKAGE = "package";
	
	/** The Constant KEY_APPLICATION_ID. */
	public static final String KEY_APPLICATION_ID = "appId";

	/** The Constant KEY_PUSH_NOTI_PREFERENCE. */
	public static final String KEY_PUSH_NOTI_PREFERENCE = "net.daum.mf.push.preference";

	/** The Constant KEY_PUSH_NOTI_SERVICE_TYPE. */
	public static final String KEY_PUSH_NOTI_SERVICE_TYPE = "net.daum.mf.push.service.type";

	
	/** The Constant KEY_PUSH_MSG_SEQ_LIST. */
	public static final String KEY_PUSH_MSG_SEQ_LIST = "net.daum.mf.push.msgseq.list";
	
	/** GCM 서비스 프로젝트 번호 */
	public static final String KEY_GCM_SENDER = "sender";

	/** 
	 * c2dm 관련 상수값 관리 (C2DM사용하지 않으면 사용하지 않음).
	 *  
	 * @module PushLibrary
	 */
	@Deprecated
	public interface C2DM {
		public static final String KEY_PUSH_NOTI_DEVICE_TOKEN = "net.daum.mf.push.c2dm.device_token";
		
		/**
		 * PushNotiC2DMService passes this tag to the callbacks; the type-based token lookup in
		 * PushLibraryManager returns null for it.
		 */
		public static final String SERVICE_TYPE = "c2dm";
		
		public static final String PERMISSION_C2DM_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";		
		
		/**
		 * android c2dm register 보낼때 사용하는 intent.
		 */
		public static final String INTENT_ACTION_ANDROID_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
		
		/**
		 * android c2dm unregister 보낼때 사용하는 intent.
		 */
		public static final String INTENT_ACTION_ANDROID_C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	}
	
	/**
	 * PushNotiC2DMService matches this action to handle a registration result; it sits outside the
	 * C2DM interface but holds the C2DM action string.
	 */
	public static final String KEY_PUSH_NOTI_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	
	/**
	 * PushNotiC2DMService matches this action to pass a received message to the callbacks.
	 */
	public static final String KEY_PUSH_NOTI_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * AOM intent actions, split by the send and receive segments of their strings.
	 */
	public interface AOM {
		/**
		 * Written by setAOMDeviceToken and reset to null by clearDeviceToken, together with the
		 * GCM token.
		 */
		public static final String KEY_PUSH_NOTI_DEVICE_TOKEN = "net.daum.mf.push.aom.device_token";
		
		public static final String SERVICE_TYPE = "aom";
		
		public static final String PERMISSION_AOM_RECEIVE = "com.skt.aom.permission.AOM_RECEIVE";
		
		public static final String REGISTER = "com.skt.aom.intent.send.REGISTER";
		
		public static final String UNREGISTER = "com.skt.aom.intent.send.UNREGISTER";
		
		public static final String CHECK_SERVICE_AVAILABILITY = "com.skt.aom.intent.send.CHECK_SERVICE_AVAILABILITY";
		
		public static final String CHECK_STATUS_OF_MY_PUSH = "com.skt.aom.intent.send.CHECK_STATUS_OF_MY_PUSH";
		
		public static final String CHECK_STATUS_OF_SERVICE = "com.skt.aom.intent.send.CHECK_STATUS_OF_SERVICE";
		
		public static final String REGISTRATION = "com.skt.aom.intent.receive.REGISTRATION";
		
		public static final String RE_REGISTRATION = "com.skt.aom.intent.receive.RE_REGISTRATION";
		
		public static final String SERVICE_AVAILABILITY = "com.skt.aom.intent.receive.SERVICE_AVAILABILITY";
		
		public static final String STATUS_OF_MY_PUSH = "com.skt.aom.intent.receive.STATUS_OF_MY_PUSH";
		
		public static final String STATUS_OF_SERVICE = "com.skt.aom.intent.receive.STATUS_OF_SERVICE";
		
		public static final String SERVICE_UNAVAILABLE = "com.skt.aom.intent.receive.SERVICE_UNAVAILABLE";
		
		public static final String SERVICE_AVAILABLE = "com.skt.aom.intent.receive.SERVICE_AVAILABLE";
		
		public static final String MESSAGE = "com.skt.aom.intent.receive.MESSAGE";		
	}
	
	public interface GCM {
		/**
		 * PushNotiC2DMService also writes its registration token under this key, through
		 * setGCMDeviceToken.
		 */
		public static final String KEY_PUSH_NOTI_DEVICE_TOKEN = "net.daum.mf.push.gcm.device_token";
		
		/**
		 * Any type other than gcm or aom makes getPushNotiDeviceToken return null and
		 * setPushNotiDeviceToken do nothing.
		 */
		public static final String SERVICE_TYPE = "gcm";
		
		/**
		 * GCM delivery uses the same receive permission string as the C2DM interface.
		 */
		public static final String PERMISSION_C2DM_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";	
	}
}
