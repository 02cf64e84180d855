/*
 * Lists and opens sticker files from two roots: paths relative to the assets for built-in packs,
 * and paths relative to getFilesDir for installed packs. move and delete work on plain files.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import net.daum.android.solcalendar.util.Logger;

/**
 * Sticker files: built-in packs in the assets, installed packs under the app's files directory.
 */
final class StickerFileUtils {

    private StickerFileUtils() {
    }

    static String[] listBuiltInFiles(final Context context, final String dir) throws IOException {
        return context.getAssets().list(dir);
    }

    static String[] listInstalledFiles(final Context context, final String dir) {
        // Returns null when the folder is missing or is not a folder, as File.list does, so
        // callers must check.
        return new File(context.getFilesDir(), dir).list();
    }

    static AssetFileDescriptor openBuiltInFile(final Context context, final String path) throws IOException {
        return context.getAssets().openFd(path);
    }

    static AssetFileDescriptor openInstalledFile(final Context context, final String path) throws IOException {
        final ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(context.getFilesDir(), path), ParcelFileDescriptor.MODE_READ_ONLY);
        // Wraps a read-only descriptor over the whole file, starting at offset 0 with
        // UNKNOWN_LENGTH.
        return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** Renames from to to, making to's parent first. */
    static boolean move(final File from, final File to) {
        final File parent = to.getParentFile();
        // The parent is created only when it is missing. If mkdirs fails, the error is logged and
        // move returns false without trying the rename.
        if (!parent.exists() && !parent.mkdirs()) {
            Logger.error("Failed to mkdirs: " + parent);
            return false;
        }
        if (!from.renameTo(to)) {
            Logger.warn("Failed to rename: " + from + " --> " + to);
            return false;
        }
        return true;
    }

    static void delete(final File file) throws IOException {
        // Deletes depth first, removing children before their folder. listFiles is null for a
        // plain file, so a file is deleted directly, and the first failed delete throws and leaves
        // the rest.
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Failed to delete file: " + file);
        }
    }
}
