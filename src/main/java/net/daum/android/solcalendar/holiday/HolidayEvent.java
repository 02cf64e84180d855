/*
 * Holiday event row stored by ORMLite in the "holidayevent" table and exposed under a content URI.
 * Each column has a private d-prefixed field, and its setter also copies the value into the
 * inherited event field that other code reads, so rows loaded through the setters fill the base
 * model. Parcels carry the base model's fields, then dayOff and country.
 */
package net.daum.android.solcalendar.holiday;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation;

import net.daum.android.solcalendar.model.AbstractEventModel;

@DatabaseTable(tableName = "holidayevent")
@AdditionalAnnotation.DefaultContentUri(authority = "net.daum.android.solcalendar", path = "holidayevent")
@AdditionalAnnotation.DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.provider", type = "holidayevent")
public class HolidayEvent extends AbstractEventModel {

	/**
	 * Fills both the inherited id and the generated _id column field.
	 */
	public void setDid(long did) {
		id = did;
		this.did = did;
	}
	/**
	 * country is itself the column field, so there is no separate copy to keep in step.
	 */
	public void setDcountry(String dcountry) {
		this.country = dcountry;
	}

	public void setDtitle(String dtitle) {
		this.dtitle = dtitle;
		this.title = dtitle;
	}

	public void setDstartMillis(long dstartMillis) {
		this.dstartMillis = dstartMillis;
		this.startMillis = dstartMillis;
	}

	public void setDendMillis(long dendMillis) {
		this.dendMillis = dendMillis;
		this.endMillis = dendMillis;
	}

	public void setDstartDay(int dstartDay) {
		this.dstartDay = dstartDay;
		this.startDay = dstartDay;
	}

	public void setDendDay(int dendDay) {
		this.dendDay = dendDay;
		this.endDay = dendDay;
	}

	/**
	 * 1 means a day off, as produced from "Y" by HolidayDao; other code treats any other value as
	 * a working day.
	 */
	public void setDayOff(int dayOff) {
		this.dayOff = dayOff;
	}

	/**
	 * generatedId lets the database assign the value on insert.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	private long did;
	@DatabaseField(columnName = "country")
	public String country;
	@DatabaseField(columnName = "dayoff")
	public int dayOff;
	@DatabaseField(columnName = "title")
	private String dtitle;
	@DatabaseField(columnName = "startms")
	@AdditionalAnnotation.DefaultSortOrder
	private long dstartMillis;
	@DatabaseField(columnName = "endms")
	private long dendMillis;
	@DatabaseField(columnName = "startday")
	private int dstartDay;
	@DatabaseField(columnName = "endday")
	private int dendDay;

	public HolidayEvent() {
		super();
	}

	/**
	 * Reads in exactly the order writeToParcel writes: base fields, then the dayOff int, then the
	 * country string; changing one order requires changing the other.
	 */
	public HolidayEvent(Parcel in) {
		super(in);
		dayOff = in.readInt();
		country = in.readString();
	}

	public static final Parcelable.Creator<HolidayEvent> CREATOR = new Parcelable.Creator<HolidayEvent>() {
		@Override
		public HolidayEvent createFromParcel(Parcel in) {
			return new HolidayEvent(in);
		}

		@Override
		public HolidayEvent[] newArray(int size) {
			// Math.max turns a negative size into an empty array instead of a
			// NegativeArraySizeException.
			return new HolidayEvent[Math.max(size, 0)];
		}
	};
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("title : " + title);
		sb.append(", dayOff : " + dayOff);
		sb.append(", color : " + color);
		// "hh" is a 12-hour clock with no AM/PM marker, and the formatting uses the device zone,
		// so a UTC midnight can print as a different day.
		sb.append(", start : " + DateFormat.format("yyyy-MM-dd hh:mm:ss", startMillis));
		sb.append(", end : "   + DateFormat.format("yyyy-MM-dd hh:mm:ss", endMillis));
		sb.append(", startDay : " + startDay);
		sb.append(", endDay : " + endDay);
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(dayOff);
		dest.writeString(country);
	}
}
