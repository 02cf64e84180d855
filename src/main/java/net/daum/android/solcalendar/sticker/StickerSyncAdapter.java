/*
 * Runs inside the system sync framework. One onPerformSync call fetches the server's pack list and
 * reads every local pack row into a map keyed by pack_id. It then walks the list, inserting or
 * updating rows and taking each matched row out of the map. Whatever remains in the map was not
 * listed, so its row and its folder under files/stickers are deleted, and the listeners are told
 * once at the end. Any exception stops the pass where it is and is counted into the SyncResult, so
 * rows written before it stay written and no change notice is sent.
 */
package net.daum.android.solcalendar.sticker;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.SimpleHttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the pack rows in line with the pack server's list: {"packs": [{...}]}, each pack an object
 * whose keys are the stickerpacks columns (pack_id, name, type, url_prefix, icon, preview_image,
 * zip, zip_updated, new, event, ...). New packs are inserted, listed ones updated (a downloaded
 * pack whose zip_updated is newer than its download is installed again), unlisted ones removed
 * with their files.
 */
public class StickerSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * The whole list is read from this one address on every sync, in a single request.
     */
    static final String PACKS_URL = "http://sticker.example/solcalendar/stickers/packs.json";

    public StickerSyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
                              final ContentProviderClient provider, final SyncResult syncResult) {
        try {
            final JSONArray list = new JSONObject(SimpleHttpUtil.openAsString(new URL(PACKS_URL))).getJSONArray("packs");
            final Map<String, StickerPackModel> rows = new HashMap<String, StickerPackModel>();
            // All rows are read here, hidden ones too, because the hidden filter of
            // StickerStore.queryPacks is not applied. A hidden pack the server still lists is
            // therefore updated, not inserted again.
            final Cursor cursor = provider.query(StickerUris.PACKS_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                final StickerPackModel row = StickerStore.toPack(cursor);
                rows.put(row.getPackId(), row);
            }
            cursor.close();

            for (int i = 0; i < list.length(); i++) {
                final ContentValues values = toValues(list.getJSONObject(i));
                // Removing the match marks the row as listed, which keeps it out of the delete
                // pass below.
                final StickerPackModel row = rows.remove(values.getAsString("pack_id"));
                if (row == null) {
                    provider.insert(StickerUris.PACKS_URI, values);
                    syncResult.stats.numInserts++;
                    continue;
                }
                final Long zipUpdated = values.getAsLong("zip_updated");
                // Example: a pack downloaded at 1000 whose list entry has zip_updated 2000 is
                // installed again from the new url_prefix and zip. If that install fails,
                // zip_downloaded stays 1000 and the next sync tries again. A pack never
                // downloaded, or an entry without zip_updated, is only updated.
                if (row.isDownloaded() && zipUpdated != null && zipUpdated > row.getDownloaded()) {
                    row.urlPrefix = values.getAsString("url_prefix");
                    row.zip = values.getAsString("zip");
                    if (StickerDownloader.install(getContext(), row)) {
                        values.put("zip_downloaded", System.currentTimeMillis());
                    }
                }
                // The row is addressed by its local _id, which toValues never copies from the
                // server.
                provider.update(ContentUris.withAppendedId(StickerUris.PACKS_URI, row.getId()), values, null, null);
                syncResult.stats.numUpdates++;
            }

            for (final StickerPackModel gone : rows.values()) {
                provider.delete(ContentUris.withAppendedId(StickerUris.PACKS_URI, gone.getId()), null, null);
                syncResult.stats.numDeletes++;
                // The folder is files/stickers/<type in lower case>/<pack_id>, for example
                // stickers/date_mark/<pack_id> for a date-mark pack.
                final File files = new File(getContext().getFilesDir(), "stickers" + File.separator
                        + StickerStore.typeDir(gone.getType()) + File.separator + gone.getPackId());
                if (files.exists()) {
                    StickerFileUtils.delete(files);
                }
            }
            StickerStore.notifyChanged();

        } catch (final IOException e) {
            Logger.logException(e);
            syncResult.stats.numIoExceptions++;
        } catch (final JSONException e) {
            Logger.logException(e);
            syncResult.stats.numParseExceptions++;
        } catch (final RemoteException e) {
            Logger.logException(e);
            syncResult.databaseError = true;
        }
    }

    /** The listed pack's values under their column names; a pack without an event gets event 0. */
    private static ContentValues toValues(final JSONObject pack) throws JSONException {
        final ContentValues values = new ContentValues();
        // This is set first, so a listed pack without an event key sets an earlier event back to 0
        // on update.
        values.put("event", 0);
        for (final Field field : StickerPackModel.class.getDeclaredFields()) {
            final DatabaseField column = field.getAnnotation(DatabaseField.class);
            final String name = column == null ? null : column.columnName();
            // _id stays local, and zip_downloaded is only set on this device after an install, so
            // the server can change neither.
            if (name == null || !pack.has(name) || "_id".equals(name) || "zip_downloaded".equals(name)) {
                continue;
            }
            if (field.getType() == String.class) {
                values.put(name, pack.getString(name));
            } else if (field.getType() == Long.class) {
                values.put(name, pack.getLong(name));
            } else {
                // Any field that is neither String nor Long is read with getInt.
                values.put(name, pack.getInt(name));
            }
        }
        if (!values.containsKey("pack_id")) {
            throw new JSONException("A pack without pack_id");
        }
        return values;
    }
}
