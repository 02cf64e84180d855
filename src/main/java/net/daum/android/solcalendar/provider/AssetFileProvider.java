/*
 * Read-only content provider that maps a URI's first path segment to a storage root: "assets"
 * reads through the APK's AssetManager and "files" reads from the app's internal files directory.
 * getCategory picks the root and getRelativePath strips the prefix. query then lists a directory
 * through listChildren, and openAssetFile opens one file through openCategoryFd. Paths under the
 * files directory are canonicalized and refused if they resolve outside it. Inserts, deletes and
 * updates always throw, and subclasses override the protected category and path methods to remap
 * URIs.
 */
package net.daum.android.solcalendar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.daum.android.solcalendar.util.Logger;

public class AssetFileProvider extends ContentProvider {
	/**
	 * Length of the "/files/" prefix (5 + 1 + 1 = 7); getCategory rejects any path shorter than
	 * this before looking for the first segment.
	 */
	private static final int pathPrefixLength = "files".length() + "/".length() + 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Fallback when the last segment has no extension or MimeTypeMap does not know it; "a.png"
		// yields the type registered for "png", while "README" keeps this value.
		String type = "application/octet-stream";
		String lastSegment = uri.getLastPathSegment();
		if (lastSegment != null) {
			int startIndexOfExt = lastSegment.lastIndexOf('.');
			if (startIndexOfExt >= 0) {
				String fileExt = lastSegment.substring(startIndexOfExt + 1);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = mime.getMimeTypeFromExtension(fileExt);
				if (ext != null) {
					type = ext;
				}
			}
		}
		return type;
	}

	/**
	 * Returns 1 for "/assets/...", 2 for "/files/..." and 0 for anything else, including paths
	 * shorter than 7 characters or paths with no second slash such as "/assetsX".
	 */
	protected int getCategory(Uri uri) {
		int category = 0;
		String path = uri.getPath();
		if (path != null && path.length() >= pathPrefixLength) {
			// Searching from index 1 skips the leading slash, so for "/files/a.txt" the slash at
			// index 6 ends the segment "files".
			int slash = path.indexOf("/", 1);
			if (slash < 0) {
				Logger.warn("Failed to parse first path segment: " + path);
			} else {
				String firstSegment = path.substring(1, slash);
				if ("assets".equals(firstSegment)) {
					category = 1;
				} else if ("files".equals(firstSegment)) {
					category = 2;
				}
			}
		} else {
			Logger.warn("Failed to get recognizable path in URI: " + uri);
		}
		return category;
	}

	/**
	 * Drops the leading "/<segment>/" by its length, so "/assets/img/a.png" (prefix of 8
	 * characters) gives "img/a.png". Category 0 gives null, so callers depend on a valid category.
	 */
	protected String getRelativePath(Uri uri, int category) {
		String relativePath = null;
		switch (category) {
		case 1:
			relativePath = uri.getPath().substring("assets".length() + "/".length() + 1);
			break;
		case 2:
			relativePath = uri.getPath().substring("files".length() + "/".length() + 1);
			break;
		}
		return relativePath;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		Context context = getContext();
		try {
			String[] children = listChildren(context, uri);
			cursor = toCursor("file", children);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Dispatches on the category; with category 0 both the relative path and the result stay null.
	 */
	protected String[] listChildren(Context context, Uri uri) throws IOException {
		int category = getCategory(uri);
		String relativePath = getRelativePath(uri, category);
		String[] children = null;
		switch (category) {
		case 1:
			children = listAssets(context, relativePath);
			break;
		case 2:
			children = listFiles(context, relativePath);
			break;
		}
		return children;
	}

	private String[] listAssets(Context context, String relativePath) throws IOException {
		String[] list = null;
		AssetManager mgr = context.getAssets();
		list = mgr.list(relativePath);
		return list;
	}

	private String[] listFiles(Context context, String relativePath) {
		String[] list = null;
		File list_file = new File(context.getFilesDir(), relativePath);
		// The canonical comparison resolves ".." and symlinks, so a path such as "../shared_prefs"
		// that lands outside the files directory gets a null listing.
		if (!isWithin(context.getFilesDir(), list_file)) {
			Logger.warn("Path outside of files directory: " + relativePath);
			return null;
		}
		list = list_file.list();
		return list;
	}

	/**
	 * True when target resolves to base itself or to something below it. Appending the separator
	 * stops "/data/files2" from matching the base "/data/files", and any canonicalization error
	 * counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		AssetFileDescriptor aFileDesc = null;
		if (!"r".equals(mode)) {
			throw new UnsupportedOperationException("Unsupported mode: " + mode);
		}
		Context context = getContext();
		try {
			aFileDesc = openCategoryFd(context, uri);
		} catch (FileNotFoundException ex) {
			Logger.error("File not found for uri: " + uri);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return aFileDesc;
	}

	protected AssetFileDescriptor openCategoryFd(Context context, Uri uri) throws IOException {
		AssetFileDescriptor aFileDesc = null;
		int category = getCategory(uri);
		String relativePath = getRelativePath(uri, category);
		switch (category) {
		case 1:
			aFileDesc = openAssetFd(context, relativePath);
			break;
		case 2:
			aFileDesc = openInternalFd(context, relativePath);
			break;
		default:
			Logger.warn("Unsupported category: " + category);
		}
		return aFileDesc;
	}

	protected AssetFileDescriptor openAssetFd(Context context, String relativePath) throws IOException {
		AssetFileDescriptor aFileDesc = null;
		AssetManager mgr = context.getAssets();
		// AssetManager.openFd fails with an IOException for assets stored compressed in the APK;
		// openAssetFile catches it and returns null.
		aFileDesc = mgr.openFd(relativePath);
		return aFileDesc;
	}

	protected AssetFileDescriptor openInternalFd(Context context, String relativePath) throws FileNotFoundException {
		AssetFileDescriptor aFileDesc = null;
		File target = new File(context.getFilesDir(), relativePath);
		if (!isWithin(context.getFilesDir(), target)) {
			throw new FileNotFoundException("Path outside of files directory: " + relativePath);
		}
		// Wraps the whole file, starting at offset 0 with unknown length.
		ParcelFileDescriptor pFileDesc = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
		if (pFileDesc != null) {
			aFileDesc = new AssetFileDescriptor(pFileDesc, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
		return aFileDesc;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	/**
	 * Builds a single-column MatrixCursor with one row per value, in array order; a null array
	 * yields a null cursor rather than an empty one.
	 */
	protected static Cursor toCursor(String colName, String[] values) {
		MatrixCursor cursor = null;
		if (values != null) {
			int length = values.length;
			cursor = new MatrixCursor(new String[] { colName }, length);
			for (String value : values) {
				cursor.addRow(new Object[] { value });
			}
		}
		return cursor;
	}
}
