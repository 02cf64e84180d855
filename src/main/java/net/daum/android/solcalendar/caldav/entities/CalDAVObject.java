package net.daum.android.solcalendar.caldav.entities;

import android.content.ContentValues;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import org.osaf.caldav4j.model.response.CalDAVResponse;

/**
 * Base of objects built from CalDAV responses. Subclasses fill provider ContentValues or iCal4j
 * components from them.
 */
public abstract class CalDAVObject {

    /**
     * CalDAVObject하의 부가적인 정보, Data를 Wrapping하는 Component
     */
    protected Component mComponent = null;

    /**
     * CalDet iCAL Data iCal4j Container in this class, this Class used to
     * collect whole componet of VCALENDAR when ics is captured
     */
    protected Calendar mVCalendar = null;

    /**
     * Reads the given CalDAVResponse into this object
     */
    public abstract boolean readResponse(CalDAVResponse res);

    /**
     * mComponent를 CalDet Var에 map
     */
    public abstract boolean writeComponent(Component component);

    /**
     * Returns whether the values were written.
     */
    public abstract boolean writeContentValues(ContentValues values);
}
