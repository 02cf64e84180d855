package net.daum.mf;

import net.daum.mf.gen.MobileLibraryAndroidMeta;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MobileLibrary {
	
	/**
	 * Volatile is required by the double-checked locking in getInstance(), so no thread can see a
	 * partly constructed instance.
	 */
	private static volatile MobileLibrary instance = null;
	
	private static final Log log = LogFactory.getLog(MobileLibrary.class);
	
	/**
	 * 싱글톤 패턴을 위한 Shared Singleton Method 
	 * 
	 * @return 유일한 MobileLibrary 인스턴스
	 */
	public static MobileLibrary getInstance() {
		// The outer check avoids locking once the instance exists; the inner check stops two
		// racing threads from both constructing it.
		if (instance == null) {
			synchronized (MobileLibrary.class) {
				if (instance == null) {
					instance = new MobileLibrary();
				}
			}
		}
		return instance;
	}
		
	/**
	 * MobileLibrary의 생성자입니다.
	 * 
	 * @see #getInstance()
	 */
	private MobileLibrary() {
	}

	/**
	 * MobileLibrary를 초기화합니다.
	 * 
	 * <p>모바일 라이브러리의 버전을 로그로 출력합니다.</p>
	 */
	public void initializeLibrary() {
		
		log.info("[MobileLibrary] Version : "+getVersion());
	}
	
	/**
	 * MobileLibrary를 해제합니다. 현재는 아무 작업도 하지 않습니다.
	 */
	public void finalizeLibrary() {

	}

	/**
	 * MobileLibrary의 버전을 반환합니다.
	 *  
	 * @return 모바일 라이브러리의 버전을 반환합니다.
	 */
	public String getVersion() {
		return MobileLibraryAndroidMeta.getVersion();
	}
}
