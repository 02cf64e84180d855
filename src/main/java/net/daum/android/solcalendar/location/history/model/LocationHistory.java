/*
 * Describes one remembered place, both as an ORMLite row in the "location" table, given a content
 * URI and MIME type by its annotations, and as a Parcelable. Coordinates default to
 * Double.MIN_VALUE to mean none were saved, and isSavedLatLng and getLatLngFromLocation test for
 * that value. writeToParcel and the Parcel constructor must keep the same field order.
 */
package net.daum.android.solcalendar.location.history.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultSortOrder;

@DatabaseTable(tableName = "location")
@DefaultContentUri(authority = "net.daum.android.solcalendar", path = "location")
@DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.provider", type = "location")
public class LocationHistory implements Parcelable {

  @DatabaseField(columnName = "country")
  public String country;

  @DatabaseField(columnName = "_id", generatedId = true)
  private long rowId;

  @DatabaseField(columnName = "location")
  public String location;

  /**
   * Stored in the "created" column but set through setUpdated, and marked as the default sort
   * column.
   */
  @DatabaseField(columnName = "created")
  @DefaultSortOrder
  private long updatedTime;

  @DatabaseField(columnName = "lat")
  private double latitude = Double.MIN_VALUE;

  @DatabaseField(columnName = "lng")
  private double longitude = Double.MIN_VALUE;

  public LocationHistory() {}

  public LocationHistory(String location, double lat, double lng) {
    this.location = location;
    this.latitude = lat;
    this.longitude = lng;
  }

  /**
   * Reads in the order writeToParcel writes: location, latitude, longitude, updated time, country.
   * rowId is not in the parcel, so it stays 0.
   */
  public LocationHistory(Parcel in) {
    this.location = in.readString();
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
    this.updatedTime = in.readLong();
    this.country = in.readString();
  }

  public long getId() {
    return rowId;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public long getUpdated() {
    return updatedTime;
  }

  public void setUpdated(long updatedTime) {
    this.updatedTime = updatedTime;
  }

  public double getLat() {
    return latitude;
  }

  public void setLat(double lat) {
    this.latitude = lat;
  }

  public double getLng() {
    return longitude;
  }

  public void setLng(double lng) {
    this.longitude = lng;
  }

  public void setId(long id) {
    this.rowId = id;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getCountry() {
    return this.country;
  }

  /**
   * Returns null unless both coordinates were saved.
   */
  public LatLng getLatLngFromLocation() {
    if (isSavedLatLng()) {
      return new LatLng(this.latitude, this.longitude);
    } else {
      return null;
    }
  }

  /**
   * Only the Double.MIN_VALUE value counts as unsaved; a coordinate of exactly 0.0 counts as
   * saved.
   */
  public boolean isSavedLatLng() {
    return this.latitude != Double.MIN_VALUE && this.longitude != Double.MIN_VALUE;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Adding or reordering a field here needs the same change in the Parcel constructor.
    dest.writeString(this.location);
    dest.writeDouble(this.latitude);
    dest.writeDouble(this.longitude);
    dest.writeLong(this.updatedTime);
    dest.writeString(this.country);
  }

  public static final Parcelable.Creator<LocationHistory> CREATOR = new LocationHistoryCreator();

  public String toString() {

    StringBuffer sb = new StringBuffer();
    sb.append("title : " + location);
    sb.append(", lat : " + latitude);
    sb.append(", lng : " + longitude);
    // updatedTime is formatted as epoch milliseconds.
    sb.append(", updated : " + DateFormat.format("yyyy-MM-dd hh:mm:ss", updatedTime));
    sb.append(", country : " + country);

    return sb.toString();
  }

}
