/*
 * An entity identified only by a long id, defaulting to -1, that can be written to a Parcel.
 */
package net.daum.android.solcalendar.calendar;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleEntity implements Entity, Parcelable {

    private long id;

    public SimpleEntity() {
        this(-1);
    }

    public SimpleEntity(long id) {
        this.id = id;
    }

    public SimpleEntity(Parcel in) {
        setId(in.readLong());
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash depend on the id alone, so two distinct objects with the same id
        // are equal.
        return this == o || (o instanceof SimpleEntity && id == ((SimpleEntity) o).id);
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Writes only the id; subclasses that call this first put the id ahead of their own
        // fields.
        out.writeLong(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new SimpleEntityCreator();
}
