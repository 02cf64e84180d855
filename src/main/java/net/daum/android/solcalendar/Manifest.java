/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package net.daum.android.solcalendar;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "net.daum.android.solcalendar.permission.C2D_MESSAGE";
	}
	
}
