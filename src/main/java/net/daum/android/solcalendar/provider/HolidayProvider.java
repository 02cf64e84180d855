/*
 * Content provider over an ORMLite helper: getHelperClass tells the base class which helper opens
 * holiday.db, and onCreate registers URI patterns for the three entity classes. Each class gets a
 * directory pattern for its whole table and an item pattern for one row by numeric id, with
 * distinct match codes 1 to 6. The helper creates missing tables both on a fresh install and on
 * upgrade.
 */
package net.daum.android.solcalendar.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minerix.ormlite.android.OrmLiteSimpleContentProvider;
import com.minerix.ormlite.android.framework.MatcherController;
import com.minerix.ormlite.android.framework.SubType;

import java.sql.SQLException;

import net.daum.android.solcalendar.holiday.HolidayCalendar;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.location.history.model.LocationHistory;
import net.daum.android.solcalendar.util.DebugUtils;

/**
 * Holiday calendars and their holidays (Contract.HolidayCalendar / Contract.HolidayEvent), kept
 * in one SQLite database so a query on one table may sub-select the other, and the location
 * history (LocationColumns; table "location", added in version 2).
 */
public class HolidayProvider extends OrmLiteSimpleContentProvider<HolidayProvider.DatabaseHelper> {

	@Override
	protected Class<DatabaseHelper> getHelperClass() {
		return DatabaseHelper.class;
	}

	@Override
	public boolean onCreate() {
		// For each class, "" matches the table and "#" a single numeric row id.
		setMatcherController(new MatcherController()
				.add(HolidayCalendar.class, SubType.DIRECTORY, "", 1)
				.add(HolidayCalendar.class, SubType.ITEM, "#", 2)
				.add(HolidayEvent.class, SubType.DIRECTORY, "", 3)
				.add(HolidayEvent.class, SubType.ITEM, "#", 4)
				.add(LocationHistory.class, SubType.DIRECTORY, "", 5)
				.add(LocationHistory.class, SubType.ITEM, "#", 6));
		return true;
	}

	public static class DatabaseHelper extends OrmLiteSqliteOpenHelper {
		private static final String TAG = "HolidayDatabase";

		public DatabaseHelper(Context context) {
			// Version 2 is the one with the location table; an install still on an older version
			// has onUpgrade called when the database is opened.
			super(context, "holiday.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			try {
				// createTableIfNotExists leaves an existing table and its rows as they are, so
				// running this again only adds missing tables.
				TableUtils.createTableIfNotExists(connectionSource, HolidayCalendar.class);
				TableUtils.createTableIfNotExists(connectionSource, HolidayEvent.class);
				TableUtils.createTableIfNotExists(connectionSource, LocationHistory.class);
			} catch (SQLException ex) {
				// An exception skips the remaining creates and is only logged, not rethrown.
				DebugUtils.e(TAG, ex, "cannot create the holiday tables");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			// Upgrading reruns the creates: from version 1 this adds the location table while the
			// holiday tables keep their rows; columns of existing tables are not changed.
			onCreate(database, connectionSource);
		}
	}
}
