package net.daum.mf.push.aom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

import net.daum.mf.push.impl.PushLibraryManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AOM 매니저 클래스<br>
 * AOM의 Service 관리 및 디바이스 토큰 관련 액션들 처리. 
 *
 */
public class PushNotiAOMManager {
	
	/**
	 * Volatile is needed by the double-checked locking in getInstance.
	 */
	private  static volatile PushNotiAOMManager instance;
	private final static Log log = LogFactory.getLog(PushNotiAOMManager.class);
	
	/**
	 * 싱글톤 패턴을 생성한다.
	 * @return instance
	 */
	public static PushNotiAOMManager getInstance() {
		 if (instance == null) {
			 synchronized (PushLibraryManager.class) {
				 if (instance == null) {
					 instance = new PushNotiAOMManager();
				 }
			 }
	     }
	     return instance;    
	}

	private PushNotiAOMManager() {
	}
	
	/**
	 * AOM 서버에 등록 요청 메시지를 전한다.
	 * @param context the context to use the push service
	 * @return the result of registration
	 */
	public boolean register(Context context){
		log.debug("register()");

		boolean result = false;
		
		// API Level 8 미만일 경우에는 푸시를 지원하지 않는다.
		int con = Build.VERSION.SDK_INT;
		// Below API 8, returns false without sending anything.
		if (con < 8) {
			return false;
		}
		
		// true means only that a service accepted the request. The registration outcome arrives
		// later as a REGISTRATION intent handled by PushNotiAOMService.
		if(isAOMClientInstalled(context)){
			Intent intent = new Intent("com.skt.aom.intent.send.REGISTER");
			// appId and package are the values stored by registerForPushNoti, or null if they were
			// never set.
			intent.putExtra("appId", PushLibraryManager.getInstance().getAppId(context));
			intent.putExtra("package", PushLibraryManager.getInstance().getPackageName(context));
			if(context.startService(intent) == null) {
				log.debug("AOMC Not Ready");		
			} else {
				log.debug("AOMC Ready");
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * AOM 서버에 해제 요청 메시지를 전한다.
	 * @param context the context to use the push service
	 * @return the result of cancellation
	 */
	public boolean unregister(Context context) {
		log.debug("unregister()");

		boolean result = false;
		
		if(isAOMClientInstalled(context)){
			Intent intent = new Intent("com.skt.aom.intent.send.UNREGISTER");
			intent.putExtra("appId", PushLibraryManager.getInstance().getAppId(context));
			intent.putExtra("package", PushLibraryManager.getInstance().getPackageName(context));
			if(context.startService(intent) == null) {
				log.debug("AOMC Not Ready");
			} else {	
				log.debug("AOMC Ready");
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * AOM 클라이언트 설치 여부를 반환한다.
	 * @param context the context to use the push service
	 * @return 설치 여부
	 */
	public boolean isAOMClientInstalled(Context context){
		
		boolean result = false;
		
		Intent intent = new Intent("com.skt.aom.intent.send.REGISTER");
		// Used as the installation test: some service must resolve the REGISTER action.
		ResolveInfo resolveInfo = context.getPackageManager().resolveService(intent, 0);
		if (resolveInfo == null) {
			log.debug("AOM Client is Not installed");
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 디바이스 서비스 이용 가능 여부 확인을 요청한다. 요청에 실패하면 토큰을 삭제한다.
	 * @param context the context to use the push service
	 */
	public void checkServiceAvailability(Context context) {
		log.debug("checkServiceAvailability()");

		if(isAOMClientInstalled(context)){
			// The answer arrives later as SERVICE_AVAILABILITY. If the request cannot be sent, the
			// stored token is cleared at once, so getPushNotiDeviceToken no longer returns it.
			Intent intent = new Intent("com.skt.aom.intent.send.CHECK_SERVICE_AVAILABILITY");
			intent.putExtra("package", PushLibraryManager.getInstance().getPackageName(context));
			
			try {
				if (context.startService(intent) == null) {
					log.debug("AOMC Not Ready");
					clearToken(context);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.debug("AOMC Not Ready");
				clearToken(context);
				return;				
			}
			log.debug("AOMC Ready");
			
		}
	}
	
	/**
	 * 디바이스 서비스 상태 확인을 요청한다.
	 * @param context the context to use the push service
	 */	
	public void checkStatusOfService(Context context){
		
		log.debug("checkStatusOfService()");

		if(isAOMClientInstalled(context)){
			Intent intent = new Intent("com.skt.aom.intent.send.CHECK_STATUS_OF_SERVICE");
			intent.putExtra("package", PushLibraryManager.getInstance().getPackageName(context));
			
			if (context.startService(intent) == null) {
				log.debug("AOMC Not Ready");
			} else {
				log.debug("AOMC Ready");
			}
			
		}
	}
	
	/**
	 * 디바이스 등록 상태 확인을 요청한다.
	 * @param context the context to use the push service
	 */	
	public void checkStatusOfMyPush(Context context){
		
		log.debug("checkStatusOfService()");

		if(isAOMClientInstalled(context)){
			Intent intent = new Intent("com.skt.aom.intent.send.CHECK_STATUS_OF_MY_PUSH");
			intent.putExtra("appId", PushLibraryManager.getInstance().getAppId(context));
			intent.putExtra("package", PushLibraryManager.getInstance().getPackageName(context));
			
			if (context.startService(intent) == null) {
				log.debug("AOMC Not Ready");		
			} else {
				log.debug("AOMC Ready");				
			}
			
		}
	}	
	
	/**
	 *  Push message에 대한 ack 를 반환한다.
	 * @param context the context to use the push service
	 * @param transactionId the transaction ID
	 */
	public void sendAck(Context context, int transactionId){
		
		log.debug("sendAck()");
				
		// startService로 Ack 를 보낸다.
		Intent intent = new Intent("com.skt.aom.intent.send.ACK");
		intent.putExtra("appId", PushLibraryManager.getInstance().getAppId(context));
		intent.putExtra("transactionId", transactionId);
		context.startService(intent);
	}
	
	/**
	 * App에서 사용할 토큰 삭제를 저장소에서 삭제한다.
	 * @param context the context to use the push service
	 */
	public void clearToken(Context context) {
		// Clearing means storing null, which is what getAOMDeviceToken checks for.
		PushLibraryManager.getInstance().setAOMDeviceToken(context, null);
	}
	
	/**
	 * AOM이 완전히 설치되어 있는지 확인한다. 항상 false 를 반환한다.
	 * @return 설치 여부
	 */	
	@SuppressWarnings("unused")
    public boolean isAOMFullyActivated() {
		return false;
	}	
	
	/**
	 * AOM 클라이언트의 버전을 반환한다.
	 * @param context the context to use the push service
	 * @return AOM 클라이언트 버전
	 */		
	public String getVersion(Context context) {
		
		String version = null;
		Intent intent = new Intent("com.skt.aom.intent.send.REGISTER");
		// Reports the version of the first matching service's package. Returns null if none
		// matches or the package lookup fails.
		List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0);
		if (infos != null && infos.size() > 0) {
			try {
				version = context.getPackageManager().getPackageInfo(infos.get(0).serviceInfo.packageName, 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return version;
	}
}
