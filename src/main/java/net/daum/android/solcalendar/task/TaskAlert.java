/*
 * Maps one row of the alerts table in the tasks provider. Each row is one reminder for a task and
 * holds the task id, the task's due time, the moment the alarm fires and a state code. The
 * provider inserts these rows when it schedules alarms, and on update it compares due and alarm
 * time to decide which rows to keep.
 */
package net.daum.android.solcalendar.task;

import android.text.format.Time;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultSortOrder;

import net.daum.android.solcalendar.provider.model.BaseModel;

@DatabaseTable(tableName = "alerts")
@DefaultContentUri(authority = "net.daum.android.solcalendar.tasks", path="alerts")
@DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.tasks.provider", type = "alerts")
public class TaskAlert extends BaseModel {
	@DatabaseField(columnName = "_id", generatedId = true)
	@DefaultSortOrder
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@DatabaseField(columnName = "task_id")
	private long taskId;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Task due time in epoch milliseconds; Long.MAX_VALUE means the task had no due value.
	 */
	@DatabaseField(columnName = "due")
	private long due;

	public long getDue() {
		return due;
	}

	public void setDue(long due) {
		this.due = due;
	}

	/**
	 * Epoch milliseconds computed as the anchor due time minus the reminder offset.
	 */
	@DatabaseField(columnName = "alarmTime")
	private long alarmTime;

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

    /**
     * Alert state code; the provider writes 0 for newly scheduled alerts.
     */
    @DatabaseField(columnName = "state")
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("task id : ").append(taskId);

        // Both times are formatted as UTC in RFC 2445 form, so the text does not depend on the
        // device zone.
        Time time = new Time(Time.TIMEZONE_UTC);
        if (due != Long.MAX_VALUE) {
            time.set(due);
            buf.append(", due : ").append(time.format2445());
        } else {
            buf.append(", due : unspecified");
        }

        time.set(alarmTime);
        buf.append(", alarm : ").append(time.format2445());

        buf.append(", state : ").append(state);

        return buf.toString();
    }
}
