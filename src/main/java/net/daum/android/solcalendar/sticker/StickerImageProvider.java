/*
 * Serves sticker images under a "stickers" directory by remapping this provider's URIs onto the
 * inherited asset/files lookup. A one-character first segment reads from assets, and any other
 * first segment reads from the internal files directory. Three-segment paths gain a ".png" suffix
 * when resolved, and listings strip it again so names round-trip. insert installs an already
 * extracted directory by swapping it into place, keeping the previous copy as a ".tmp" backup
 * until the new one is moved in.
 */
package net.daum.android.solcalendar.sticker;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.provider.AssetFileProvider;

public class StickerImageProvider extends AssetFileProvider {
	private static final Uri baseUri = Uri.parse("content://net.daum.android.solcalendar.sticker");

	@Override
	public boolean onCreate() {
		boolean onCreate = false;
		if (super.onCreate()) {
			onCreate = true;
			Logger.info("Sticker image provider is ready.");
		}
		return onCreate;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		// The query parameter names the source directory; buildInsertUri produces URIs of the form
		// <base>/<category>?insert_path=<dir>.
		String extracted_path = uri.getQueryParameter("insert_path");
		File extracted_dir = new File(extracted_path);
		if (extracted_dir.isDirectory()) {
			// Forces the files category, so "/pack1" installs to files/stickers/pack1 with its
			// backup at files/stickers/pack1.tmp.
			String category = getRelativePath(uri, 2);
			File files_dir = getContext().getFilesDir();
			File install_target = new File(files_dir, category);
			File backup = new File(files_dir, category + ".tmp");
			Logger.warn("Insert plan: " + extracted_dir + " --> " + install_target);
			// The target must sit strictly below the files directory; otherwise nothing is moved
			// and null is returned.
			boolean verified = isBelow(files_dir, install_target);
			if (verified && backup.exists()) {
				try {
					deleteRecursively(backup);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// An existing install is moved aside first; if that move fails the install is
			// abandoned and the old copy stays in place.
			if (verified && install_target.isDirectory()) {
				if (!moveFile(install_target, backup)) {
					verified = false;
				}
			}
			if (verified) {
				if (moveFile(extracted_dir, install_target)) {
					if (backup.exists()) {
						try {
							deleteRecursively(backup);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					resultUri = uri.buildUpon().clearQuery().build();
				} else {
					// Puts the previous install back when the new directory could not be moved in;
					// when there was no previous install, this rename fails and is only logged.
					moveFile(backup, install_target);
				}
			}
		}
		return resultUri;
	}

	/**
	 * Unlike isWithin, the base directory itself does not qualify; only a strict descendant
	 * returns true.
	 */
	private static boolean isBelow(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			return target.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	private boolean moveFile(File from, File to) {
		boolean moved = false;
		File parent = to.getParentFile();
		if (parent.exists() || parent.mkdirs()) {
			if (from.renameTo(to)) {
				moved = true;
			} else {
				Logger.warn("Failed to rename: " + from + " --> " + to);
			}
		} else {
			Logger.error("Failed to mkdirs: " + parent);
		}
		return moved;
	}

	/**
	 * Deletes children depth-first before the directory itself, and throws an IOException at the
	 * first entry that cannot be removed.
	 */
	private void deleteRecursively(File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Failed to delete file: " + file);
		}
	}

	@Override
	protected int getCategory(Uri uri) {
		int category = 0;
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments == null || pathSegments.size() < 2) {
			Logger.warn("Unsupported URI form: " + uri);
		} else {
			String first = pathSegments.get(0);
			if (first.length() == 1) {
				category = 1;
			} else {
				category = 2;
			}
		}
		return category;
	}

	@Override
	protected String getRelativePath(Uri uri, int category) {
		String relativePath = null;
		if (category != 0) {
			// Prefixes the whole URI path, so "/a/pack/smile" becomes "stickers/a/pack/smile.png",
			// while the two-segment "/a/pack" stays "stickers/a/pack" for listing.
			relativePath = "stickers" + uri.getPath();
			if (uri.getPathSegments().size() > 2) {
				relativePath += ".png";
			}
		}
		return relativePath;
	}

	@Override
	protected String[] listChildren(Context context, Uri uri) throws IOException {
		String[] children = super.listChildren(context, uri);
		int childCount = children == null ? 0 : children.length;
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				String name = children[i];
				// Rewrites the inherited array in place, turning "smile.png" into "smile" so the
				// names match the sticker segment that buildUri takes.
				if (name.endsWith(".png")) {
					children[i] = name.substring(0, name.length() - 4);
				}
			}
		}
		return children;
	}

	static Uri buildUri(String category, String sticker) {
		return baseUri.buildUpon().appendPath(category).appendPath(sticker).build();
	}

	/**
	 * Puts path before sticker, giving the three-segment form whose resolved path gets ".png"
	 * appended.
	 */
	static Uri buildUri(String category, String sticker, String path) {
		return baseUri.buildUpon().appendPath(category).appendPath(path).appendPath(sticker).build();
	}

	static Uri buildInsertUri(String category, String zipFile) {
		return baseUri.buildUpon().appendPath(category).appendQueryParameter("insert_path", zipFile).build();
	}
}
