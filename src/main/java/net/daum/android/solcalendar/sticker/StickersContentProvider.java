/*
 * A content provider that lists sticker ids, opens sticker PNG images, and imports a directory of
 * sticker packs by moving it under the app's files directory. Three URI shapes are matched here,
 * and any other query or insert goes to the ORMLite base provider, whose matcher covers
 * StickerPackModel. A one-character type reads built-in files, and a longer type reads installed
 * files. Every path segment passes isFileName before it becomes part of a relative path under
 * "stickers".
 */
package net.daum.android.solcalendar.sticker;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.minerix.ormlite.android.OrmLiteSimpleContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.util.Logger;

/**
 * Matches:
 * stickers/[type]/[pack_id]                 -> query sticker ids in pack
 * images/[type]/[pack_id]/[sticker_id]      -> open sticker image
 * images/[type]?path=[source_dir]           -> import pack directory (insert)
 */
public class StickersContentProvider extends OrmLiteSimpleContentProvider {
    /**
     * Codes for uriMatcher, which returns NO_MATCH (-1) for any other URI.
     */
    private static final int STICKERS = 3;
    private static final int PLAN_IMAGES = 4;
    private static final int STICKER_IMAGES = 5;

    private static final UriMatcher uriMatcher;
    private StickerDatabaseHelper helper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("net.daum.android.solcalendar.stickers", "stickers/*/*", STICKERS);
        // The three-segment images pattern is registered separately from the one-segment one.
        // images/a/b/c becomes PLAN_IMAGES and images/a becomes STICKER_IMAGES.
        uriMatcher.addURI("net.daum.android.solcalendar.stickers", "images/*/*/*", PLAN_IMAGES);
        uriMatcher.addURI("net.daum.android.solcalendar.stickers", "images/*", STICKER_IMAGES);
    }

    @Override
    protected synchronized com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper getHelper() {
        // The helper is created lazily under the provider's lock, so each provider instance builds
        // at most one.
        return helper != null ? helper : (helper = createDatabaseHelper());
    }

    protected StickerDatabaseHelper createDatabaseHelper() {
        return new StickerDatabaseHelper(getContext());
    }
    
    @Override
    protected void releaseHelper() {
        // The base class must get its helper through getHelper above. Calling this throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Class<StickerDatabaseHelper> getHelperClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Directory code 1 and item code 2 belong to the base provider's matcher and serve
        // StickerPackModel rows through super.query and super.insert.
        setMatcherController(new com.minerix.ormlite.android.framework.MatcherController()
                .add(StickerPackModel.class, com.minerix.ormlite.android.framework.SubType.DIRECTORY, "", 1)
                .add(StickerPackModel.class, com.minerix.ormlite.android.framework.SubType.ITEM, "#", 2));
        Logger.info("Stickers provider is ready.");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs, final String sortOrder) {
        logArgs("query", uri, projection, selection, selectionArgs, sortOrder);

        switch (uriMatcher.match(uri)) {
            case STICKERS:
                // Segment 0 is "stickers", so segment 1 is the type and segment 2 is the pack id.
                final String type = uri.getPathSegments().get(1);
                final String packId = uri.getPathSegments().get(2);
                return queryStickerFiles(getContext(), type, packId);

            default:
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        logArgs("insert", uri, values);

        switch (uriMatcher.match(uri)) {
            case STICKER_IMAGES:
                final String type = uri.getPathSegments().get(1);
                // The source directory comes from the path query parameter, as imageUriWithPath
                // builds it. On success the result is BASE_URI with its path replaced by the
                // relative target, for example "stickers/x".
                final String sourcePath = uri.getQueryParameter("path");
                final String pluginDir = importPlan(getContext(), type, sourcePath);
                if (pluginDir == null) {
                    return null;
                }
                final Uri planUri = StickerUris.BASE_URI.buildUpon().path(pluginDir).build();
                return planUri;

            default:
                return super.insert(uri, values);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) {
        logArgs("open", uri, mode);

        // Only read mode is accepted. Any other mode throws before the URI is matched.
        if (!"r".equals(mode)) {
            throw new UnsupportedOperationException("Unsupported mode: " + mode);
        }

        switch (uriMatcher.match(uri)) {
            case PLAN_IMAGES:
                final List<String> segments = uri.getPathSegments();
                final String type = segments.get(1);
                final String packId = segments.get(2);
                final String stickerId = segments.get(3);
                return openStickerImage(getContext(), type, packId, stickerId);

            default:
                // Unmatched URIs give null rather than an exception.
                return null;
        }
    }

    private static Cursor queryStickerFiles(final Context context, final String type, final String packId) {
        // Null or invalid segments and listing failures all produce a null cursor instead of an
        // error.
        if (context == null || type == null || packId == null) {
            return null;
        }

        if (!isFileName(type) || !isFileName(packId)) {
            return null;
        }

        final String planDir = "stickers" + File.separator + type + File.separator + packId;
        final String[] fileNames;

        try {
            if (isSingleCharType(type)) {
                fileNames = StickerFileUtils.listBuiltInFiles(context, planDir);
            } else {
                fileNames = StickerFileUtils.listInstalledFiles(context, planDir);
            }
        } catch (final IOException e) {
            Logger.logException(e);
            return null;
        }

        // Example: "01.png" becomes "01", "a.b.png" becomes "a.b", and "readme" stays "readme".
        final String[] stickerIds = stripExtensions(fileNames);
        final Cursor cursor = toCursor("sticker_id", stickerIds);
        return cursor;
    }

    private static String[] stripExtensions(final String[] fileNames) {
        if (fileNames == null) {
            return null;
        }

        final int length = fileNames.length;
        final List<String> names = new ArrayList<String>(length);

        for (final String name : fileNames) {
            final int lastDot = name.lastIndexOf('.');
            final String stem = lastDot < 0 ? name : name.substring(0, lastDot);
            names.add(stem);
        }

        return names.toArray(new String[names.size()]);
    }

    private static Cursor toCursor(final String fieldName, final String[] ids) {
        if (ids == null) {
            return null;
        }

        final int count = ids.length;
        // One-column cursor with one row per id, and the row capacity preset to the id count.
        final MatrixCursor result = new MatrixCursor(new String[]{fieldName}, count);
        for (final String id : ids) {
            result.addRow(new String[]{id});
        }

        return result;
    }

    /**
     * Replaces files/stickers/<type> with the source directory and returns the relative target
     * path, or null. Any stale ".tmp" backup is deleted first. An existing target is moved aside
     * to the backup, the source is moved in, and the backup is then deleted or moved back.
     */
    private static String importPlan(final Context context, final String type, final String sourcePath) {
        if (context == null || type == null || sourcePath == null) {
            return null;
        }

        if (!isFileName(type)) {
            return null;
        }

        final File source = new File(sourcePath);
        if (!source.isDirectory()) {
            return null;
        }

        final String targetDir = "stickers" + File.separator + type;
        final File cacheDir = context.getFilesDir();
        final File target = new File(cacheDir, targetDir);
        final File backup = new File(cacheDir, targetDir + ".tmp");

        Logger.debug("Insert plan: " + source + " --> " + target);

        if (backup.exists()) {
            try {
                StickerFileUtils.delete(backup);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // If the current target cannot be moved to the backup, the import stops with nothing
        // changed.
        if (target.isDirectory() && !StickerFileUtils.move(target, backup)) {
            return null;
        }

        // The target directory does not exist or was saved to the backup
        if (StickerFileUtils.move(source, target)) {
            // Delete the backup if it exists
            if (backup.exists()) {
                try {
                    StickerFileUtils.delete(backup);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            return targetDir;

        } else {
            // Failed to insert. Put the backup back.
            StickerFileUtils.move(backup, target);
            return null;
        }
    }

    private static AssetFileDescriptor openStickerImage(final Context context, final String type, final String packId, final String stickerId) {
        if (!isFileName(type) || !isFileName(packId) || !isFileName(stickerId)) {
            return null;
        }

        // Every sticker is looked up as a PNG named after its id.
        final String imagePath = "stickers" + File.separator + type + File.separator + packId + File.separator + stickerId + ".png";

        try {
            if (isSingleCharType(type)) {
                return StickerFileUtils.openBuiltInFile(context, imagePath);
            } else {
                return StickerFileUtils.openInstalledFile(context, imagePath);
            }
        } catch (final IOException e) {
            Logger.error(e.toString());
        }

        return null;
    }

    private static boolean isSingleCharType(final String type) {
        // The type length alone decides whether files are read from the built-in set or the
        // installed set.
        return type.length() == 1;
    }

    private static boolean isFileName(final String name) {
        // Rejects empty names, "." and "..", and any name containing '/' or the platform
        // separator, so each segment names a single directory entry.
        return name != null && name.length() > 0
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    private static void logArgs(final Object ... args) {
        // Arguments are joined with commas using their string forms, so null arguments appear as
        // "null".
        Logger.verbose(TextUtils.join(",", args));
    }

    /**
     * Builds the stickers/type/packId shape that query matches as STICKERS.
     */
    static Uri stickersUri(final String type, final String packId) {
        return StickerUris.BASE_URI.buildUpon()
                .appendPath("stickers")
                .appendPath(type)
                .appendPath(packId)
                .build();
    }

    /**
     * The parameters run type, fileName, packId, but the path is built as type/packId/fileName,
     * which is the order openAssetFile reads.
     */
    static Uri imagesUri(final String type, final String fileName, final String packId) {
        return StickerUris.BASE_URI.buildUpon()
                .appendPath("images")
                .appendPath(type)
                .appendPath(packId)
                .appendPath(fileName)
                .build();
    }

    /**
     * Builds the images/type?path=... shape that insert matches as STICKER_IMAGES.
     */
    static Uri imageUriWithPath(final String type, final String path) {
        return StickerUris.BASE_URI.buildUpon()
                .appendPath("images")
                .appendPath(type)
                .appendQueryParameter("path", path)
                .build();
    }
}
