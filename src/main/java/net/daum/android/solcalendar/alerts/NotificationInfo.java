package net.daum.android.solcalendar.alerts;

import java.io.Serializable;

/**
 * One fired alert as the alert list shows it: the event instance and its title and place.
 */
public class NotificationInfo implements Serializable {
    public String eventName;
    public String location;
    public long startMillis;
    public long endMillis;
    public long eventId;
    public boolean allDay;
}
