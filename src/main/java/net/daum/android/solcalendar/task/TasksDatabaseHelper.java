/*
 * Opens the SQLite database named tasks at schema version 11 through ORMLite and keeps its tables
 * present. Creation and every upgrade both run createTables, which adds any of the four task
 * tables that are missing. An upgrade then also drops the tables of four models from other
 * packages. SQL errors are logged and not rethrown, so opening the database still completes.
 */
package net.daum.android.solcalendar.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.daum.android.solcalendar.holiday.HolidayCalendar;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.location.history.model.LocationHistory;
import net.daum.android.solcalendar.sticker.StickerPackModel;
import net.daum.android.solcalendar.util.Logger;

public class TasksDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public TasksDatabaseHelper(Context context) {
        super(context, "tasks", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Logger.debug("onCreate: " + database.getPath());
        try {
            createTables(connectionSource);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.debug("onUpgrade: " + database.getPath());
        try {
            // Creating before dropping means an upgrade from any older version ends with all four
            // task tables present, and existing task rows are kept.
            createTables(connectionSource);
            dropRedundantTables(connectionSource);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    private void createTables(ConnectionSource connectionSource) throws SQLException {
        Logger.debug("createTables");

        // createTableIfNotExists leaves an existing table and its rows untouched, so repeating
        // this step changes nothing.
        TableUtils.createTableIfNotExists(connectionSource, TaskAlert.class);
        TableUtils.createTableIfNotExists(connectionSource, TaskAccount.class);
        TableUtils.createTableIfNotExists(connectionSource, TaskList.class);
        TableUtils.createTableIfNotExists(connectionSource, TaskSubitem.class);
    }

    private void dropRedundantTables(ConnectionSource connectionSource) throws SQLException {
        Logger.debug("dropRedundantTables");

        // The true flag ignores errors, so a table that does not exist is skipped rather than
        // failing the upgrade.
        TableUtils.dropTable(connectionSource, HolidayCalendar.class, true);
        TableUtils.dropTable(connectionSource, HolidayEvent.class, true);
        TableUtils.dropTable(connectionSource, LocationHistory.class, true);
        TableUtils.dropTable(connectionSource, StickerPackModel.class, true);
    }
}
