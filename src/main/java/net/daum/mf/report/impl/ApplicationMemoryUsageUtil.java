/*
 * Builds a multi-line text of this process's memory use from Debug.MemoryInfo, the Java Runtime
 * and the native heap counters, for the crash report.
 */
package net.daum.mf.report.impl;

import android.os.Debug;

/**
 * Memory use of this process, as text for the crash report.
 */
public final class ApplicationMemoryUsageUtil {

	private ApplicationMemoryUsageUtil() {
	}

	public static String getMemoryUsageData() {
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);
		Runtime rt = Runtime.getRuntime();
		// MemoryInfo fields are already in kB. Runtime and native heap sizes are in bytes, so they
		// are divided by 1024; for example, 2,097,152 bytes shows as 2048.
		return String.format("(kB) pss / private dirty / shared dirty\n"
				+ "dalvik: %d / %d / %d\nnative: %d / %d / %d\nother: %d / %d / %d\ntotal: %d / %d / %d\n"
				+ "java heap (kB): used %d, max %d\nnative heap (kB): allocated %d, size %d\n",
				mi.dalvikPss, mi.dalvikPrivateDirty, mi.dalvikSharedDirty,
				mi.nativePss, mi.nativePrivateDirty, mi.nativeSharedDirty,
				mi.otherPss, mi.otherPrivateDirty, mi.otherSharedDirty,
				mi.getTotalPss(), mi.getTotalPrivateDirty(), mi.getTotalSharedDirty(),
				(rt.totalMemory() - rt.freeMemory()) / 1024, rt.maxMemory() / 1024,
				Debug.getNativeHeapAllocatedSize() / 1024, Debug.getNativeHeapSize() / 1024);
	}
}
