/*
 * Writes each widget's rendered bitmap to a private PNG file and serves it back, read only,
 * through a content Uri, so another process such as the launcher can load it. updateWidgetUri and
 * openFile meet at getFileName: the Uri's last path segment is the widget id that names the file.
 * Query, insert, delete and update do nothing.
 */
package net.daum.android.solcalendar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the month widget's rendered image to the launcher: one PNG per widget id in the app's
 * files directory, read only, at content://AUTHORITY/<appWidgetId>.
 */
public class WidgetContentProvider extends ContentProvider {
	public static final String AUTHORITY = "net.daum.android.solcalendar.widget";

	public static String getFileName(int appWidgetId) {
		return "app_widget_" + appWidgetId + ".png";
	}

	/**
	 * Writes the bitmap, scaled by scale, as the widget's image and returns its content Uri. With
	 * notify, observers of the Uri are told that the image changed.
	 */
	public static Uri updateWidgetUri(Context context, Bitmap bitmap, int appWidgetId, boolean notify, float scale) throws IOException {
		// Example: a 400×300 bitmap at scale 0.5 becomes 200×150; at exactly 1.0 the caller's
		// bitmap is written as it is.
		Bitmap image = scale == 1.0f ? bitmap : Bitmap.createScaledBitmap(bitmap,
				Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		// MODE_PRIVATE overwrites any earlier image of this widget id.
		FileOutputStream out = context.openFileOutput(getFileName(appWidgetId), Context.MODE_PRIVATE);
		try {
			// A false from compress becomes an IOException, so no Uri is returned for a file that
			// was not fully written.
			if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("PNG encoding failed for widget " + appWidgetId);
			}
		} finally {
			out.close();
			// Only the scaled copy made here is recycled; the caller's bitmap stays usable.
			if (image != bitmap) {
				image.recycle();
			}
		}
		Uri uri = Uri.parse("content://" + AUTHORITY + "/" + appWidgetId);
		if (notify) {
			context.getContentResolver().notifyChange(uri, null);
		}
		return uri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int appWidgetId;
		try {
			// A non-numeric last segment, or none at all, since parseInt(null) also throws
			// NumberFormatException, is reported as file not found.
			appWidgetId = Integer.parseInt(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getFilesDir(), getFileName(appWidgetId));
		// mode is ignored, so the file always opens read only; a missing file makes open throw
		// FileNotFoundException.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri is reported as PNG, whatever it names.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
