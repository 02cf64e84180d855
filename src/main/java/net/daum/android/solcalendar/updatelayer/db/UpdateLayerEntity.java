/*
 * Maps one row of the updatelayer table through ORMLite annotations, with extra annotations that
 * name a content URI and MIME type for the table. Rows are keyed by a database-generated _ID and
 * marked to sort by the updated column by default. The other columns hold an update info id, a url
 * and a path as plain strings, each read and written through a getter and setter pair.
 */
package net.daum.android.solcalendar.updatelayer.db;

import android.provider.BaseColumns;

import com.minerix.ormlite.android.annotation.AdditionalAnnotation;

@com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.provider", type = "updatelayer")
@com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri(authority = "net.daum.android.solcalendar", path = "updatelayer")
@com.j256.ormlite.table.DatabaseTable(tableName = "updatelayer")
public class UpdateLayerEntity {

    /**
     * Left at 0 by both constructors; because generatedId is set, ORMLite assigns the key when the
     * row is created.
     */
    @com.j256.ormlite.field.DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    long id;

    @com.j256.ormlite.field.DatabaseField(columnName = "updateInfoId")
    String updateInfoId;

    @com.j256.ormlite.field.DatabaseField(columnName = "url")
    String url;

    @com.j256.ormlite.field.DatabaseField(columnName = "path")
    String path;

    /**
     * This column is the one marked as the table's default sort order.
     */
    @com.j256.ormlite.field.DatabaseField(columnName = "updated")
    @AdditionalAnnotation.DefaultSortOrder
    long updated;

    /**
     * ORMLite needs a no-argument constructor to build entities from query results.
     */
    public UpdateLayerEntity() {
    }

    /**
     * Leaves id unset, so an entity built here describes a row that has not been stored yet.
     */
    public UpdateLayerEntity(String updateInfoId, String url, String path, long updated) {
        this.updateInfoId = updateInfoId;
        this.url = url;
        this.path = path;
        this.updated = updated ;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getUpdateInfoId() {
        return updateInfoId;
    }

    public void setUpdateInfoId(String updateInfoId) {
        this.updateInfoId = updateInfoId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        StringBuffer sberStr = new StringBuffer();
        sberStr.append("updateInfoId" + " : " + updateInfoId);
        sberStr.append(", url" + " : " + url);
        sberStr.append(", path" + " : " + path);
        sberStr.append(", updated" + " : " + updated);
        return sberStr.toString();
    }

}
