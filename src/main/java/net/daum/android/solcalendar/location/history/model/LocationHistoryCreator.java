/*
 * Parcelable factory that hands the parcel to LocationHistory's own Parcel constructor.
 */
package net.daum.android.solcalendar.location.history.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a LocationHistory from a Parcel.
 */
public class LocationHistoryCreator implements Parcelable.Creator<LocationHistory> {

  @Override
  public LocationHistory createFromParcel(Parcel source) {
    return new LocationHistory(source);
  }

  @Override
  public LocationHistory[] newArray(int size) {
    // Returns an array of the given size holding only nulls.
    return new LocationHistory[size];
  }
}
