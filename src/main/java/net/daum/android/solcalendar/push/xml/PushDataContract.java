/*
 * Decides whether a push gets a notification: any non-caldav command does, and caldav only when
 * msgType ≤ 0.
 */
package net.daum.android.solcalendar.push.xml;

public class PushDataContract {
	public static final String PROP_CMD = "cmd";
	public static final String PROP_CMD_CALDAV = "caldav";

	public static final boolean isDisplayNotification(String cmd, int msgType) {
		return !PROP_CMD_CALDAV.equals(cmd) || msgType <= 0;
	}
}
