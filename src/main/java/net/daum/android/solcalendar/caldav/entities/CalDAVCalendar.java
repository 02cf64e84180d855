/*
 * Models one CalDAV calendar collection and converts it into calendar-provider row values.
 * readResponse fills the fields from a CalDAVResponse, but only once checkValidCalendarCollection
 * has accepted that response. writeContentValues then copies the same fields into ContentValues.
 * The server ctag is compared with the value passed to setStoredCTag, so isServerUpdated gives a
 * useful answer only after both readResponse and setStoredCTag have run.
 */
package net.daum.android.solcalendar.caldav.entities;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.android.internal.provider.CompatibleCalendarContract;

import net.daum.android.solcalendar.ColorPickerAdapter;
import net.daum.android.solcalendar.sync.SyncDataContract;
import net.daum.android.solcalendar.util.DStringUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.fortuna.ical4j.model.Component;

import org.apache.commons.lang.StringUtils;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.util.QName;
import org.osaf.caldav4j.model.response.CalDAVResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CalDAVCalendar extends CalDAVObject {

    /**
     * information that persists with a CalDAV account
     */
    private String cTag = null;

    private String href = null;

    /**
     * Fields are initialised in order and href is still null here, so uid also starts as null
     * until readResponse assigns both fields.
     */
    private String uid = href;

    private String owner = null;

    /**
     * Stays true when the response carries no privilege set, so a calendar is treated as writable
     * unless the server says otherwise.
     */
    private boolean writable = true;

    /**
     * Stays -1 until setProviderId is called.
     */
    private long providerId = -1;

    /**
     * While this is null and the server ctag is not, isServerUpdated reports true.
     */
    private String storedCTag = null;

    private String displayName = "";

    private int color = 0;

    private String description = "";

    private boolean visible = true; // default value is visible

    private boolean syncEvents = true; // default value is true

    /**
     * Returns true only when the collection passes validation and nothing throws. If an exception
     * is thrown partway through, the fields assigned before it keep their new values and the
     * method returns false.
     */
    public boolean readResponse(CalDAVResponse res) {
        boolean noError = false;
        String mReadbleName;
        try {
            BaseProperty property = (BaseProperty) res.getProperty(new QName("DAV:", "resourcetype"));
            BaseProperty displaynameProp = (BaseProperty) res.getProperty(new QName("DAV:", "displayname"));
            BaseProperty supportedReportSetProp = (BaseProperty) res.getProperty(new QName("DAV:", "supported-report-set"));
            BaseProperty privilege = (BaseProperty) res.getProperty(new QName("DAV:", "current-user-privilege-set"));

            BaseProperty owner = (BaseProperty) res.getProperty(new QName("DAV:", "owner"));
            BaseProperty supportedComponentSetProp = (BaseProperty) res.getProperty(new QName("urn:ietf:params:xml:ns:caldav",
                    "supported-calendar-component-set"));
            BaseProperty descriptionProp = (BaseProperty) res.getProperty(new QName("urn:ietf:params:xml:ns:caldav",
                    "calendar-description"));
            BaseProperty colorProp = (BaseProperty) res.getProperty(new QName("http://apple.com/ns/ical/", "calendar-color"));

            BaseProperty ctagProp = (BaseProperty) res.getProperty(new QName("http://calendarserver.org/ns/", "getctag"));

            // Validation guarantees that getctag is present with a non-null string, so the cTag
            // read below needs no null check of its own.
            if (checkValidCalendarCollection(res)) {
                uid = res.getHref();
                href = res.getHref();
                cTag = ctagProp.getPropertyAsString();

                if (owner != null) {
                    this.owner = owner.getPropertyAsString();
                }

                if (privilege != null && privilege.getPropertyAsString() != null) {
                    // Any privilege text containing "write" in any letter case counts as writable;
                    // for example, text holding "write-content" sets this to true.
                    writable = privilege.getPropertyAsString().toLowerCase().contains("write");
                }

                if (displaynameProp != null) {
                    try {
                        mReadbleName = displaynameProp.getPropertyAsString();
                        this.displayName = mReadbleName;
                    } catch (Exception e) {
                        // The fallback name includes the ctag that was just read, so calendars
                        // whose names fail to read still get distinct names.
                        displayName = "Wrong named calendar " + cTag;
                    }
                }

                if (descriptionProp != null) {
                    description = descriptionProp.getPropertyAsString();
                }

                if (colorProp != null) {
                    try {
                        String hexStr = colorProp.getPropertyAsString();
                        // A palette entry is picked at random on every call, but it is used only
                        // when the value is blank or matches neither pattern.
                        String randomColorStr = ColorPickerAdapter.SELECTABLE_COLORS[(int) (Math.random() * ColorPickerAdapter.SELECTABLE_COLORS.length)];
                        if (StringUtils.isBlank(hexStr)) {
                            // randomColor
                            color = Color.parseColor("#FF"
                                    + randomColorStr);
                        } else {
                            if (DStringUtils.HEX_REGEX_24.matcher(hexStr).matches()) {
                                color = Color.parseColor(hexStr);
                            } else if (DStringUtils.HEX_REGEX_32.matcher(hexStr).matches()) {
                                float[] hsv = new float[3];
                                // For a value matching HEX_REGEX_32, the last two characters are
                                // removed before parsing and the HSV value is forced to 0.9; then
                                // 0xAA000000 is added to the resulting colour int.
                                Color.colorToHSV(Color.parseColor(hexStr.substring(0, hexStr.length() - 2)), hsv);
                                hsv[2] = 0.9f;
                                color = 0xAA000000 + Color.HSVToColor(hsv);
                            } else {
                                // randomColor
                                color = Color.parseColor("#FF"
                                        + randomColorStr);
                            }
                        }
                    } catch (Exception e) {
                        // A colour parse failure is only logged: color keeps its previous value,
                        // which is 0 at first, and the result is still reported as success.
                        DebugUtils.e(getClass().getSimpleName(), e);
                    }
                }

                noError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugUtils.e(getClass().getSimpleName(), e);
        }
        return noError;
    }

    /**
     * Accepts the response only when all of these hold: the href is non-null, the status is 200,
     * the resourcetype element contains both a caldav "calendar" child and a DAV "collection"
     * child, and getctag has a non-null string. Any other case returns false.
     */
    public static boolean checkValidCalendarCollection(CalDAVResponse res) {
        boolean valid = false;
        if (res.getHref() != null && res.getStatusCode() == 200) {
            BaseProperty resTypeProp = (BaseProperty) res.getProperty(new QName("DAV:", "resourcetype"));
            if (resTypeProp != null) {
                Element el = resTypeProp.getElement();
                if (el != null && el.hasChildNodes()) {
                    final NodeList nCalendar = el.getElementsByTagNameNS("urn:ietf:params:xml:ns:caldav", "calendar");
                    final NodeList nCollection = el.getElementsByTagNameNS("DAV:", "collection");
                    if (nCalendar.getLength() != 0 && nCollection.getLength() != 0) {
                        final BaseProperty ctagProp = (BaseProperty) res.getProperty(new QName("http://calendarserver.org/ns/", "getctag"));
                        if (ctagProp != null && ctagProp.getPropertyAsString() != null) {
                            valid = true;
                        }
                    }
                }
            }
        }
        return valid;
    }

    // check equality of CTag
    public boolean isServerUpdated() {
        // TextUtils.equals treats two nulls as equal. A stored "abc" against a server "abd"
        // returns true, while identical values return false.
        return !TextUtils.equals(cTag, storedCTag);
    }

    public String getUid() {
        return uid;
    }

    public String getHref() {
        return href;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isWritable() {
        return writable;
    }

    public final long getProviderId() {
        return providerId;
    }

    public final void setProviderId(long pId) {
        providerId = pId;
    }

    public void setStoredCTag(String storedCTag) {
        this.storedCTag = storedCTag;
    }

    /**
     * Produces ctag, href, name, colour int and description, each on its own line.
     */
    public String dumpToString() {
        return new StringBuilder().append(cTag).append("\n").append(href).append("\n").append(displayName).append("\n").append(color)
                .append("\n").append(description).toString();
    }

    @Override
    public boolean writeContentValues(ContentValues contentValues) {
        // After readResponse, uid holds the same value as href, so the sync id is the collection
        // href.
        contentValues.put("_sync_id", uid);
        contentValues.put(SyncDataContract.CalendarsSyncData.CTAG, cTag);
        contentValues.put("name", displayName);
        contentValues.put(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        contentValues.put(CompatibleCalendarContract.Calendars.CALENDAR_COLOR, color);
        // owner access by default
        contentValues.put(CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);

        // syncEvents has no setter in this class, so this writes 1.
        contentValues.put("sync_events", syncEvents ? 1: 0);
        // read-only calendars get read access only
        if (writable) {
            contentValues.put(CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
        } else {
            contentValues.put(CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 200);
        }

        return true;
    }

    /**
     * Always returns false, because this entity does not map to an iCalendar component.
     */
    @Override
    public boolean writeComponent(Component component) {
        // not implemented
        return false;
    }
}
