package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.StickerChangeListener;

/**
 * The downloadable packs as the app sees them: the pack rows of StickersContentProvider, the key of
 * a pack sticker ("pack__sticker", which the title pattern [a-zA-Z_0-9]+ carries) and the listeners
 * told when the packs change.
 */
public final class StickerStore {
    static final String SEPARATOR = "__";

    private static final List<StickerChangeListener> listeners = new CopyOnWriteArrayList<StickerChangeListener>();
    private static final Map<String, StickerType> packTypes = new ConcurrentHashMap<String, StickerType>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private StickerStore() {
    }

    public static void addListener(final StickerChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(final StickerChangeListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners, on the main thread, that the packs changed. */
    static void notifyChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final StickerChangeListener listener : listeners) {
                    listener.onStickersChanged();
                }
            }
        });
    }

    /** Reads the visible pack rows in the background and hands them to the callback on the main thread. */
    static void loadPacks(final PacksLoadCallback callback) {
        final Context context = callback.picker.getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StickerPackModel[] packs = queryPacks(context);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPacksLoaded(packs);
                    }
                });
            }
        }, "StickerStore").start();
    }

    static StickerPackModel[] queryPacks(final Context context) {
        final List<StickerPackModel> packs = new ArrayList<StickerPackModel>();
        final Cursor cursor = context.getContentResolver().query(StickerUris.PACKS_URI, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final StickerPackModel pack = toPack(cursor);
                    if (!pack.isHidden()) {
                        packs.add(pack);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return packs.toArray(new StickerPackModel[packs.size()]);
    }

    /** The row under the cursor, column by column into the fields of the same column name. */
    static StickerPackModel toPack(final Cursor cursor) {
        final StickerPackModel pack = new StickerPackModel();
        for (final Field field : StickerPackModel.class.getDeclaredFields()) {
            final DatabaseField column = field.getAnnotation(DatabaseField.class);
            final int index = column == null ? -1 : cursor.getColumnIndex(column.columnName());
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            try {
                if (field.getType() == String.class) {
                    field.set(pack, cursor.getString(index));
                } else if (field.getType() == Long.class) {
                    field.set(pack, cursor.getLong(index));
                } else {
                    field.set(pack, cursor.getInt(index));
                }
            } catch (final IllegalAccessException e) {
                Logger.logException(e);
            }
        }
        return pack;
    }

    /** {stickerId, packId} of a pack sticker's key; null for any other key. */
    public static String[] splitSticker(final String sticker) {
        final int separator = sticker == null ? -1 : sticker.indexOf(SEPARATOR);
        if (separator <= 0 || separator + SEPARATOR.length() >= sticker.length()) {
            return null;
        }
        return new String[] {sticker.substring(separator + SEPARATOR.length()), sticker.substring(0, separator)};
    }

    public static String buildSticker(final String packId, final String stickerId) {
        return packId + SEPARATOR + stickerId;
    }

    static void putPackType(final String packId, final StickerType type) {
        packTypes.put(packId, type);
    }

    /** The folder of a pack's type under files/stickers; the pack row is read when no picker has named it yet. */
    static String getTypeDir(final Context context, final String packId) {
        StickerType type = packTypes.get(packId);
        if (type == null) {
            type = StickerType.NORMAL;
            final Cursor cursor = context.getContentResolver().query(StickerUris.PACKS_URI, null, "pack_id = ?", new String[] {packId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    type = toPack(cursor).getType();
                }
                cursor.close();
            }
            packTypes.put(packId, type);
        }
        return typeDir(type);
    }

    static String typeDir(final StickerType type) {
        return type.name().toLowerCase(Locale.US);
    }
}
