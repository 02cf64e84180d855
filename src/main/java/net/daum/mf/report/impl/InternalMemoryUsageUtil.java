/*
 * Reads the total and free block counts of the data partition through StatFs and multiplies each
 * by the block size.
 */
package net.daum.mf.report.impl;

import android.os.Environment;
import android.os.StatFs;

/**
 * Size of the internal storage (data partition), in bytes.
 */
public final class InternalMemoryUsageUtil {

	private InternalMemoryUsageUtil() {
	}

	@SuppressWarnings("deprecation")
	public static long getTotalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The cast to long comes before the multiply, so large partitions do not overflow int; for
		// example, 4,000,000 blocks of 4096 bytes gives 16,384,000,000.
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	@SuppressWarnings("deprecation")
	public static long getAvailableMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
