/*
 * A list of holiday events that also carries one server update stamp for the whole list.
 */
package net.daum.android.solcalendar.holiday;

import java.util.ArrayList;

public class HolidayEventList extends ArrayList<HolidayEvent> {

    private static final long serialVersionUID = -2909385401756590303L;

    long updated;

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

}
