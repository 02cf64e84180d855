/*
 * A mutable calendar item holding a title, description, start and end in epoch milliseconds, an
 * all-day flag, a color, a sticker id and a category id, over the id kept by SimpleEntity. It can
 * be built directly, copied from any Component, restored from a Parcel or cloned. It converts its
 * start and end into Julian days or Calendar objects. All-day times are read in UTC and other
 * times in the zone TimeZoneUtils gives for the Context, and all-day ends move back a day so they
 * are inclusive.
 */
package net.daum.android.solcalendar.calendar;

import android.content.Context;
import android.os.Parcel;
import android.text.format.Time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.util.TimeZoneUtils;

public class SimpleComponent extends SimpleEntity implements Component, Cloneable {

    private String title;
    private String description;
    private long start;
    private long end;
    private boolean allDay;
    private int displayColor;

    private String stickerId;
    private long categoryId;

    public SimpleComponent() {
        this(-1);
    }

    public SimpleComponent(long id) {
        this(id, "");
    }

    public SimpleComponent(long id, String title) {
        // Start and end default to Long.MAX_VALUE.
        this(id, title, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    public SimpleComponent(long id, String title, long start, long end) {
        super(id);
        setTitle(title);
        setStart(start);
        setEnd(end);
        description = "";
        allDay = false;
        displayColor = 0xFF000000;
        stickerId = "";
        categoryId = -1;
    }

    /**
     * Copies each field through the getters of item, so a getter that item overrides, such as a
     * task's computed end, decides the stored value. The id is set here after the no-argument
     * superclass constructor has set -1.
     */
    public SimpleComponent(Component item) {
        setId(item.getId());
        setTitle(item.getTitle());
        setStart(item.getStart());
        setEnd(item.getEnd());
        setDescription(item.getDescription());
        setAllDay(item.isAllDay());
        setDisplayColor(item.getDisplayColor());
        setStickerId(item.getStickerId());
        setCategoryId(item.getCategoryId());
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, with the id read first by the
     * superclass; the all-day flag travels as a one-element boolean array.
     */
    public SimpleComponent(Parcel in) {
        super(in);
        setTitle(in.readString());
        setDescription(in.readString());
        setStart(in.readLong());
        setEnd(in.readLong());
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        setAllDay(boolArray[0]);
        setDisplayColor(in.readInt());
        setStickerId(in.readString());
        setCategoryId(in.readLong());
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
    }

    @Override
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    @Override
    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    @Override
    public int getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(int displayColor) {
        this.displayColor = displayColor;
    }

    @Override
    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId != null ? stickerId : "";
    }

    @Override
    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + ",title=" + title + "}";
    }


    public int getJulianStartDay() {
        // Julian day number of the start taken with a zero GMT offset, so the day boundary is UTC
        // midnight whatever the device zone.
        return Time.getJulianDay(getStart(), 0);
    }

    public int getJulianEndDay() {
        return Time.getJulianDay(getEnd(), 0);
    }

    public Calendar getStartWithTimezone(Context context) {
        return getStartWithTimezone(context, null);
    }

    /**
     * When out is given it is filled and returned instead of allocating a new GregorianCalendar.
     */
    public Calendar getStartWithTimezone(Context context, Calendar out) {
        return toCalendar(context, getStart(), out);
    }

    public Calendar getEndWithTimezone(Context context) {
        return getEndWithTimezone(context, null);
    }

    public Calendar getEndWithTimezone(Context context, Calendar out) {
        Calendar calendar = toCalendar(context, getEnd(), out);

        // for all day event... end day will be inclusive and converted to next day
        if (isAllDay()) {
            // An all-day end is stored as the next UTC midnight. For example, a one-day event on
            // the 10th ends at 00:00 on the 11th, so one day is subtracted to give the 10th.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar;
    }

    public SimpleComponent clone() {
        try {
            // Object.clone copies the fields one by one; the AssertionError cannot be reached
            // because the class implements Cloneable.
            return (SimpleComponent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    private Calendar toCalendar(Context context, long millis, Calendar out) {
        // A non-null out is reused, and both its zone and its time are overwritten.
        Calendar calendar = out != null ? out : new GregorianCalendar();

        // for all day event... use UTC
        calendar.setTimeZone(allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(TimeZoneUtils.getTimeZoneId(context)));
        calendar.setTimeInMillis(millis);
        return calendar;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor. Getters are used, so a subclass that
        // overrides getStart, getEnd or isAllDay writes its overridden values.
        super.writeToParcel(out, flags);

        out.writeString(getTitle());
        out.writeString(getDescription());
        out.writeLong(getStart());
        out.writeLong(getEnd());
        out.writeBooleanArray(new boolean[]{isAllDay()});
        out.writeInt(getDisplayColor());
        out.writeString(getStickerId());
        out.writeLong(getCategoryId());
    }
}
