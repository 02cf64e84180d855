/*
 * Maps one row of the tasks table for the ORM, defining its columns and their defaults. Only the
 * generated _id has a getter; the other columns are reached through the provider.
 */
package net.daum.android.solcalendar.task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultSortOrder;

import net.daum.android.solcalendar.provider.model.BaseModel;

/**
 * The task rows (columns in TasksContract.Tasks), with the sync bookkeeping the provider keeps.
 */
@DatabaseTable(tableName = "tasks")
@DefaultContentUri(authority = "net.daum.android.solcalendar.tasks", path = "tasks")
@DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.tasks.provider", type = "tasks")
public class TaskList extends BaseModel {
    @DatabaseField(columnName = "_id", generatedId = true)
    @DefaultSortOrder
    private long id;

    @DatabaseField(columnName = "account_id", defaultValue = "0")
    private long accountId;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "notes")
    private String notes;

    /**
     * The default is Long.MAX_VALUE, so in TaskAlertDao.load a task without a due date sorts after
     * all dated tasks.
     */
    @DatabaseField(columnName = "due", defaultValue = "9223372036854775807")
    private long due;

    /**
     * Long.MAX_VALUE stands for not completed. TaskAlertDao treats any other value as done and
     * selects open tasks by this exact value.
     */
    @DatabaseField(columnName = "completed", defaultValue = "9223372036854775807")
    private long completed;

    /**
     * Both the dirty and deleted flags start false on a new row.
     */
    @DatabaseField(columnName = "dirty", defaultValue = "0")
    private boolean dirty;

    @DatabaseField(columnName = "deleted", defaultValue = "0")
    private boolean deleted;

    @DatabaseField(columnName = "sync_id")
    private String syncId;

    @DatabaseField(columnName = "href")
    private String href;

    @DatabaseField(columnName = "etag")
    private String etag;

    public long getId() {
        return id;
    }
}
