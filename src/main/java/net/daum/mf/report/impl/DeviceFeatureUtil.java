package net.daum.mf.report.impl;

import android.content.Context;
import android.content.pm.FeatureInfo;

/**
 * Features the device reports through the PackageManager, one per line.
 */
public final class DeviceFeatureUtil {

	private DeviceFeatureUtil() {
	}

	public static String getAvailableFeatures(Context context) {
		StringBuilder result = new StringBuilder();
		FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
		if (features != null) {
			for (FeatureInfo feature : features) {
				// A feature without a name carries the OpenGL ES version.
				result.append(feature.name != null ? feature.name : "glEsVersion = " + feature.getGlEsVersion()).append('\n');
			}
		}
		return result.toString();
	}
}
