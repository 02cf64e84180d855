/*
 * Payload handed to observers: a notify id, such as the two shared ids below, plus an optional
 * object.
 */
package net.daum.android.solcalendar.common;

public final class ObserverNotifyData {
    public int id;
    public Object object;
    
    /*
     * 공통 observer notify id 정의 
     */
    public static final int OBSERVER_NOTIFY_UPDATE_CHECK_FINISH = 1000;
    public static final int OBSERVER_NOTIFY_UPDATE_REMINDERS = 2000;
}
