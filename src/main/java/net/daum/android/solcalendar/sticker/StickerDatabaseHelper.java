/*
 * Opens the stickers.db database through OrmLite and creates the StickerPackModel table when the
 * database is first created. Schema upgrades change nothing.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.daum.android.solcalendar.util.Logger;

/**
 * The sticker pack rows (StickerPackModel, table stickerpacks) of StickersContentProvider.
 */
public class StickerDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public StickerDatabaseHelper(final Context context) {
        // Uses no cursor factory and schema version 1. Raising the version calls onUpgrade, which
        // is empty.
        super(context, "stickers.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            // Uses createTableIfNotExists, so an existing table is not an error. A SQLException is
            // only logged, and the database then opens without the table.
            TableUtils.createTableIfNotExists(connectionSource, StickerPackModel.class);
        } catch (final SQLException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
    }
}
