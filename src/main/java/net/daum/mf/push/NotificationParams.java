package net.daum.mf.push;

import android.os.PowerManager;

public class NotificationParams {
	
	/**
	 * Stays 0 until set, and is passed unchanged to PowerManager.newWakeLock in showNotification.
	 */
	private int wakeLockFlag;
	
	/**
	 * WakeLock 타입
	 */
	public interface WakeLockFlag {
		/**화면과 관계없이 CPU만 동작*/
		int CPU_ONLY = PowerManager.PARTIAL_WAKE_LOCK;
		/**화면을 켜고(어둡게) CPU 동작*/
		int CPU_SCREEN = PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.SCREEN_DIM_WAKE_LOCK;
	}	
	
	public int getWakeLockFlag() {
		return wakeLockFlag;
	}
	
	public void setWakeLockFlag(int wakeLockFlag) {
		this.wakeLockFlag = wakeLockFlag;
	}	
}
