package net.daum.mf.push;

import android.content.Context;

/**
 * 푸시 결과는 Callbacks를 통해 리턴됨.
 * 
 *
 */
public interface MobilePushLibraryCallback {

	/**
	 * Push 서버에 등록 성공 시에 호출된다.
	 * @param type push type
	 * @param deviceToken the device token received from push servers
	 */
	public abstract void onSuccessRegisterForPushNoti(Context context, String type, String deviceToken);

	/**
	 * Push 서버에 등록 실패시 호출된다.
	 * @param type push type
	 * @param errorString the cause of the failure 
	 */
	public abstract void onErrorRegisterForPushNoti(Context context, String type, String errorString);
	
	/**
	 * Push 메시지를 수신하면 호출된다.
	 * @param type push type
	 * @param pushMessage the received push message
	 */
	public abstract void onRecivePushNotiMessage(Context context, String type, String pushMessage);
}
