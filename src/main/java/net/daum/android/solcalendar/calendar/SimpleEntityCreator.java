package net.daum.android.solcalendar.calendar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a SimpleEntity back from the parcel that SimpleEntity.writeToParcel wrote.
 */
public class SimpleEntityCreator implements Parcelable.Creator<SimpleEntity> {
    @Override
    public SimpleEntity createFromParcel(Parcel in) {
        return new SimpleEntity(in);
    }

    @Override
    public SimpleEntity[] newArray(int size) {
        return new SimpleEntity[size];
    }
}
