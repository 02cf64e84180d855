/*
 * Maps one row of the subitems table for the ORM. Each line belongs to a task through task_id and
 * has its own title and checked state.
 */
package net.daum.android.solcalendar.task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultSortOrder;

import net.daum.android.solcalendar.provider.model.BaseModel;

/**
 * A checklist line of a task.
 */
@DatabaseTable(tableName = "subitems")
@DefaultContentUri(authority = "net.daum.android.solcalendar.tasks", path = "subitems")
@DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.tasks.provider", type = "subitems")
public class TaskSubitem extends BaseModel {
    @DatabaseField(columnName = "_id", generatedId = true)
    @DefaultSortOrder
    private long id;

    /**
     * Indexed so that selecting the lines of one task needs no full table scan.
     */
    @DatabaseField(columnName = "task_id", index = true)
    private long taskId;

    @DatabaseField(columnName = "title")
    private String title;

    /**
     * A new line starts unchecked.
     */
    @DatabaseField(columnName = "completed", defaultValue = "0")
    private boolean completed;

    public long getId() {
        return id;
    }
}
