/*
 * Installs a pack on a background thread. install unzips the pack's zip from its URL into a fresh
 * staging folder in the cache, copies the type's other installed packs beside it, and inserts the
 * staging path through StickersContentProvider. A non-null insert result is success, and download
 * then posts onDone to the main thread; otherwise the staging folder is deleted and false
 * returned. markDownloaded is called separately: it stamps the time on the pack and its row, then
 * reloads every picker.
 */
package net.daum.android.solcalendar.sticker;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.daum.android.solcalendar.util.FileUtils;
import net.daum.android.solcalendar.util.Logger;

/**
 * Fetches a pack's zip (flat: one <sticker id>.png per entry), unpacks it beside copies of the
 * type's other installed packs and hands that folder to StickersContentProvider, which puts it in
 * place of files/stickers/<type>.
 */
final class StickerDownloader {

    private StickerDownloader() {
    }

    /** Downloads and installs the pack in the background; onDone runs on the main thread after a success. */
    static void download(final Context context, final StickerPack pack, final Runnable onDone) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (install(appContext, pack)) {
                    // On failure onDone never runs, and the caller gets no signal apart from the
                    // logged exception.
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        }, "StickerDownloader").start();
    }

    /**
     * It is synchronized on the class, so two installs never stage and insert at the same time.
     */
    static synchronized boolean install(final Context context, final StickerPack pack) {
        final String type = StickerStore.typeDir(pack.getType());
        // System.nanoTime gives each run its own staging folder.
        final File staging = new File(context.getCacheDir(), "stickers-" + System.nanoTime());
        final File packDir = new File(staging, pack.getPackId());
        try {
            unzip(new URL(pack.getZipUrl()), packDir);
            final String[] installed = StickerFileUtils.listInstalledFiles(context, "stickers" + File.separator + type);
            // A missing type folder (list returns null) means there are no other packs to copy.
            // The pack being installed is skipped so its fresh files are not overwritten by the
            // old ones.
            for (final String other : installed == null ? new String[0] : installed) {
                if (!other.equals(pack.getPackId())) {
                    copy(new File(context.getFilesDir(), "stickers" + File.separator + type + File.separator + other), new File(staging, other));
                }
            }
            // A non-null insert result counts as success, and the staging folder is left for the
            // provider. A null result or an IOException falls through to the delete below.
            if (context.getContentResolver().insert(StickersContentProvider.imageUriWithPath(type, staging.getPath()), null) != null) {
                return true;
            }
        } catch (final IOException e) {
            Logger.logException(e);
        }
        try {
            // If the cleanup fails, that is only logged, and install still returns false.
            StickerFileUtils.delete(staging);
        } catch (final IOException e) {
            Logger.logException(e);
        }
        return false;
    }

    private static void unzip(final URL url, final File dir) throws IOException {
        // mkdirs also returns false when the folder already exists, so an existing pack folder
        // fails the install.
        if (!dir.mkdirs()) {
            throw new IOException("Failed to mkdirs: " + dir);
        }
        final ZipInputStream zip = new ZipInputStream(url.openStream());
        try {
            final byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final String name = entry.getName();
                // Only top-level files are written. Folders, names containing a slash and names
                // starting with a dot are skipped, so each file lands directly in dir.
                if (entry.isDirectory() || name.indexOf('/') >= 0 || name.startsWith(".")) {
                    continue;
                }
                final OutputStream out = new FileOutputStream(new File(dir, name));
                try {
                    int n;
                    // Reading stops at the end of the current entry, where read returns -1.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(final File from, final File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (final String child : from.list()) {
                copy(new File(from, child), new File(to, child));
            }
        } else {
            // Folders are copied recursively, and plain files are copied with FileUtils.copy.
            FileUtils.copy(from.getPath(), to.getPath());
        }
    }

    /** Records the download time in the pack's row and in the pack itself; on the main thread. */
    static void markDownloaded(final Context context, final StickerPack pack) {
        final long now = System.currentTimeMillis();
        // Only a StickerPackModel has the field to set. Any other pack gets only its row updated.
        if (pack instanceof StickerPackModel) {
            ((StickerPackModel) pack).zipDownloaded = now;
        }
        final ContentValues values = new ContentValues();
        values.put("zip_downloaded", now);
        // The row is addressed by appending the pack's id to PACKS_URI. reloadAll afterwards
        // refreshes the open pickers.
        context.getContentResolver().update(ContentUris.withAppendedId(StickerUris.PACKS_URI, pack.getId()), values, null, null);
        StickerPickerRegistry.reloadAll();
    }
}
