/*
 * Holds one calendar event's id, title, start and end instants, Julian start and end days, color
 * and all-day flag, and passes it between Android components through a Parcel. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so the two must
 * change together. clone gives a shallow field copy. The two time getters turn the stored instants
 * into Calendars, in UTC for all-day events and otherwise in the zone that TimeUtils.getTimeZone
 * returns.
 */
package net.daum.android.solcalendar.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.util.TimeUtils;

public class AbstractEventModel implements Cloneable, Parcelable {
  public long id;
  public String title;
  public long startMillis;
  public long endMillis;
  public int startDay;
  public int endDay;
  public int color;
  public boolean allDay;

  public AbstractEventModel() {
  }

  public AbstractEventModel(Parcel in) {
    id = in.readLong();
    title = in.readString();
    startMillis = in.readLong();
    endMillis = in.readLong();
    startDay = in.readInt();
    endDay = in.readInt();
    color = in.readInt();

    // allDay is sent as a one-element boolean array, so the array passed here must have length 1
    // to match what writeToParcel wrote.
    boolean[] bool = new boolean[1];
    in.readBooleanArray(bool);
    allDay = bool[0];
  }

  public String toString() {
    String str = "[ id=" + id + ", title=" + title;
    return str;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(title);
    dest.writeLong(startMillis);
    dest.writeLong(endMillis);
    dest.writeInt(startDay);
    dest.writeInt(endDay);
    dest.writeInt(color);

    boolean[] bool = {allDay};
    dest.writeBooleanArray(bool);
  }

  public static final Creator<AbstractEventModel> CREATOR = new Creator<AbstractEventModel>() {
    public AbstractEventModel createFromParcel(Parcel in) {
      return new AbstractEventModel(in);
    }

    public AbstractEventModel[] newArray(int size) {
      return new AbstractEventModel[size];
    }
  };

  @Override
  public AbstractEventModel clone() {
    try {
      return (AbstractEventModel) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot be reached while the class implements Cloneable, because Object.clone only throws
      // for classes that do not.
      throw new AssertionError();
    }
  }

  public Calendar getStartTimeWithTimezone(Context context) {
    Calendar cal = new GregorianCalendar();

    if(allDay) {
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    } else {
      cal.setTimeZone(TimeZone.getTimeZone(TimeUtils.getTimeZone(context)));
    }
    cal.setTimeInMillis(startMillis);
    return cal;
  }

  public Calendar getEndTimeWithTimezone(Context context) {
    Calendar cal = new GregorianCalendar();

    if(allDay) {
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    } else {
      cal.setTimeZone(TimeZone.getTimeZone(TimeUtils.getTimeZone(context)));
    }
    cal.setTimeInMillis(endMillis);
    // For example, a one-day all-day event whose endMillis is 00:00 UTC on the 11th yields 00:00
    // on the 10th.
    if(allDay)  cal.add(Calendar.DAY_OF_MONTH, -1); //all day 일정은 다음날로 넘어가서 표시하므로, all day 일정의 경우는 하루를 빼서 일정을 넣어줘야한다.
    return cal;
  }
}
