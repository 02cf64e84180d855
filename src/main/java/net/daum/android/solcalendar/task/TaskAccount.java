/*
 * Maps one row of the accounts table for the ORM, and its generated _id is also the default sort
 * order. The empty constructor serves the ORM, and the full one builds an account from a row read
 * by TaskAlertDao.loadAccounts.
 */
package net.daum.android.solcalendar.task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultSortOrder;

import net.daum.android.solcalendar.provider.model.BaseModel;

/**
 * An account whose tasks sync: the name and type of an Android account of the app's CalDAV type.
 */
@DatabaseTable(tableName = "accounts")
@DefaultContentUri(authority = "net.daum.android.solcalendar.tasks", path = "accounts")
@DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.tasks.provider", type = "accounts")
public class TaskAccount extends BaseModel {
    @DatabaseField(columnName = "_id", generatedId = true)
    @DefaultSortOrder
    private long id;

    /**
     * TaskAlertDao.storeAccount matches name and type together to tell whether an Android account
     * is already stored.
     */
    @DatabaseField(columnName = "account_name")
    private String accountName;

    @DatabaseField(columnName = "account_type")
    private String accountType;

    public TaskAccount() {
    }

    public TaskAccount(long id, String accountName, String accountType) {
        this.id = id;
        this.accountName = accountName;
        this.accountType = accountType;
    }

    public long getId() {
        return id;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }
}
