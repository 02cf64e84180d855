/*
 * Plain ORMLite entity mapped to the holidaycalendar table, also exposed through a default content
 * URI and MIME type under the app's provider authority. Each field is one column, read and written
 * through its getter and setter.
 */
package net.daum.android.solcalendar.holiday;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation;

/**
 * ORMLite row of one country's holiday calendar: its country code, name, whether its holidays
 * are shown (visible 1) and the server's "updated" stamp of the last download.
 */
@DatabaseTable(tableName = "holidaycalendar")
@AdditionalAnnotation.DefaultContentUri(authority = "net.daum.android.solcalendar", path = "holidaycalendar")
@AdditionalAnnotation.DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.provider", type = "holidaycalendar")
public class HolidayCalendar {
	/**
	 * Filled in by ORMLite when the row is created, so a new object keeps the Java default 0 until
	 * it is stored.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	private long id;
	@DatabaseField(columnName = "code")
	public String code;
	@DatabaseField(columnName = "name")
	public String name;
	/**
	 * An int column rather than a boolean, so callers compare against 1 for shown.
	 */
	@DatabaseField(columnName = "visible")
	private int visible;
	/**
	 * Stored as a raw long; nothing here reads its unit or compares it.
	 */
	@DatabaseField(columnName = "updated")
	private long updated;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}
}
