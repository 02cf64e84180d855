/*
 * A task modelled as an all-day item lasting one UTC day from its start time, with optional start
 * and end times, a note, a location and a completion flag. Its overrides of getStart, getEnd and
 * isAllDay feed the inherited SimpleComponent logic. As a result, Julian days, zone conversion and
 * parceling of the inherited part all use the task's start time and computed end.
 */
package net.daum.android.solcalendar.calendar;

import android.os.Parcel;
import android.text.format.Time;

public class SimpleTask extends SimpleComponent implements CalendarItem {

    private long startTime;
    private long endTime;
    private String note;
    private String location;
    private boolean completed;

    public SimpleTask() {
        this(-1);
    }

    public SimpleTask(long id) {
        this(id, "");
    }

    public SimpleTask(long id, String title) {
        this(id, title, Long.MAX_VALUE);
    }

    /**
     * The inherited start that super sets to Long.MAX_VALUE is hidden, because getStart is
     * overridden to return startTime.
     */
    public SimpleTask(long id, String title, long startTime) {
        super(id, title);
        setStartTime(startTime);
        endTime = Long.MAX_VALUE;
        note = "";
        location = "";
    }

    public SimpleTask(CalendarItem item) {
        super(item);
        setStartTime(item.getStartTime());
        setEndTime(item.getEndTime());
        setNote(item.getNote());
        setLocation(item.getLocation());
        setCompleted(item.isCompleted());
    }

    @Override
    public long getStart() {
        return getStartTime();
    }

    @Override
    public long getEnd() {
        // The end is UTC midnight of the day after start. For example, a start at 15:30 UTC on 31
        // January becomes hour, minute and second zero on day 32, which toMillis normalizes to
        // 00:00 on 1 February.
        Time end = new Time(Time.TIMEZONE_UTC);
        end.set(getStart());
        end.set(0, 0, 0, end.monthDay + 1, end.month, end.year);
        return end.toMillis(false);
    }

    @Override
    public boolean isAllDay() {
        return true;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean hasStartTime() {
        // Long.MAX_VALUE marks a missing start or end time here and in hasEndTime.
        return startTime != Long.MAX_VALUE;
    }

    @Override
    public boolean hasEndTime() {
        return endTime != Long.MAX_VALUE;
    }

    @Override
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The inherited part writes getStart and getEnd as overridden here, so the parcel carries
        // the start time twice and then a computed end before the task fields.
        super.writeToParcel(out, flags);
        out.writeLong(this.getStartTime());
        out.writeLong(this.getEndTime());
        out.writeString(this.getNote());
        out.writeString(this.getLocation());
        out.writeBooleanArray(new boolean[]{isCompleted()});
    }
}
