/*
 * Builds one process-wide sticker catalogue from resource arrays: a map from key to asset path
 * template, plus one key list per category. Bitmaps are loaded by key from those assets, or, for
 * keys the map lacks but StickerStore.splitSticker can split, from a downloaded pack through
 * StickerImageProvider; both are scaled to the screen density. Recently used keys are kept in a
 * private SharedPreferences file as prefixed timestamps, trimmed to four and read back newest
 * first. A sticker travels inside an event title as a "{key}" token, which
 * generateTitleWithSticker writes and parseTitleWithSticker strips out again.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;

import org.apache.commons.lang.StringUtils;

public class StickerHelper {
	private static final String TAG = StickerHelper.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * One key list per category, in resource order; index 0 supplies the defaults for
	 * getRecentlyAndDefaultStickers.
	 */
	ArrayList<ArrayList<String>> mCategory;

	private static final String STICKER_SHARED_PREFS_NAME = "calendar_stickers";
	private static final String KEY_RECENT_USED_PREFIX = "preference_sticker_use_";
	private static final int RECENT_USED_MAX_SIZE = 4;

	public static final String TITLE_STICKER_PATTERN = "\\s*\\{([a-zA-Z_0-9]+)\\}";
	public static final String TITLE_STICKER_STRING_PATTERN = "%s {%s}";

	/**
	 * Size types: each value is substituted into an asset path template, and for pack stickers it
	 * is the pixel size at 320 dpi.
	 */
	public static final int IMAGME_TYPE_SMALL = 22;
	public static final int IMAGME_TYPE_LARGE = 39;

	/**
	 * Maps a sticker key to its asset path template, in insertion order; a key listed in several
	 * categories keeps the path from the last one.
	 */
	LinkedHashMap<String, String> mStickerMap;
	Context mApplicationContext;
	AssetManager mAssetManager;
	int mDensityDpi;

	static StickerHelper instance;

	/**
	 * The first caller's application context builds the instance; later calls ignore their
	 * context.
	 */
	public static StickerHelper getInstance(Context context) {
		if (instance == null) {
			instance = new StickerHelper(context.getApplicationContext());
		}

		return instance;
	}

	private StickerHelper(Context context) {
		mApplicationContext = context.getApplicationContext();
		mAssetManager = context.getAssets();
		final Resources resources = context.getResources();

		mDensityDpi = resources.getDisplayMetrics().densityDpi;

		mStickerMap = new LinkedHashMap<String, String>();
		mCategory = new ArrayList<ArrayList<String>>();

		buildStickers(context);
	}

	public Bitmap getStickerBitmapByKey(int type, String key) {
		Bitmap b = null;
		try {
			String temp = mStickerMap.get(key);
			if (temp != null) {
				// The template receives the size type, 22 or 39, which selects the asset file for
				// that size.
				String path = String.format(temp, type);
				InputStream is = mAssetManager.open(path);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Assets are decoded as if drawn for 320 dpi and scaled to the screen, so at 480
				// dpi they are enlarged by 1.5.
				options.inDensity = DisplayMetrics.DENSITY_XHIGH;
				options.inTargetDensity = mDensityDpi;
				options.inScaled = true;

				try {
					b = BitmapFactory.decodeStream(is, null, options);
				} catch (OutOfMemoryError e) {
					is.close();
					System.gc();
					is = mAssetManager.open(path);
					b = BitmapFactory.decodeStream(is, null, options);
				} finally {
					is.close();
				}
			} else if (StickerStore.splitSticker(key) != null) {
				b = getPackStickerBitmap(type, StickerStore.splitSticker(key));
			}
		} catch (IOException ex) {
			DebugUtils.e(TAG, ex);
		}

		return b;
	}

	/**
	 * A downloaded pack's sticker, read through StickerImageProvider and scaled as the asset of the
	 * same size type would be.
	 */
	private Bitmap getPackStickerBitmap(int type, String[] stickerInfo) throws IOException {
		Uri uri = StickerImageProvider.buildUri(StickerStore.getTypeDir(mApplicationContext, stickerInfo[1]), stickerInfo[0], stickerInfo[1]);
		InputStream is = mApplicationContext.getContentResolver().openInputStream(uri);
		try {
			Bitmap b = BitmapFactory.decodeStream(is);
			// Matches the asset scaling: type 39 at 480 dpi gives round(58.5) = 59, and at 240 dpi
			// round(29.25) = 29 pixels square.
			int size = Math.round(type * mDensityDpi / (float) DisplayMetrics.DENSITY_XHIGH);
			// The decoded image is forced into a square of that size; a failed decode returns
			// null.
			return b == null ? null : Bitmap.createScaledBitmap(b, size, size, true);
		} finally {
			is.close();
		}
	}

	/**
	 * Only keys still present in the asset map are returned, newest first.
	 */
	public List<String> getRecentlyStickers() {
		return getSortedRecentlyList(getRecentUsedStickerTable(mApplicationContext));
	}

	public void setRecentlySticker(String sticker) {
		if (StringUtils.isEmpty(sticker)) {
			return;
		}

		SharedPreferences prefs = getRecentUsedStickerTable(mApplicationContext);
		String recentUsedKey = getRecentUsedStickerKey(sticker);
		long current = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();

		// 새로 추가되는 아이템은 저장하기 전에 정리.
		if (!prefs.contains(recentUsedKey)) {
			// Only a new key needs room. The list is newest first, so removing index 3 and beyond
			// keeps the three newest, and the put below brings the total to four. A key that is
			// already stored just gets a fresh timestamp.
			List<String> recents = getSortedRecentlyList(prefs);
			for (int i = recents.size() - 1; i >= RECENT_USED_MAX_SIZE - 1; i--) {
				editor.remove(getRecentUsedStickerKey(recents.get(i)));
			}
		}

		editor.putLong(recentUsedKey, current);
		editor.apply();
	}

	private List<String> getSortedRecentlyList(SharedPreferences prefs) {
		List<RecentSticker> stickers = new ArrayList<RecentSticker>(RECENT_USED_MAX_SIZE);
		Map<String, String> stickerMap = mStickerMap;

		int prefixLen = KEY_RECENT_USED_PREFIX.length();

		// Every entry in the file is scanned; keys without the prefix, or whose sticker is no
		// longer in the map, are skipped.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(KEY_RECENT_USED_PREFIX)) {
				String name = key.substring(prefixLen);

				if (stickerMap.containsKey(name)) {
					stickers.add(new RecentSticker(name, prefs.getLong(key, 0)));
				}
			}
		}

		// RecentSticker sorts by descending time, so index 0 is the most recently used.
		Collections.sort(stickers);

		List<String> ret = new ArrayList<String>(stickers.size());
		for (RecentSticker sticker : stickers) {
			ret.add(sticker.id);
		}

		return ret;
	}

	private String getRecentUsedStickerKey(String sticker) {
		return KEY_RECENT_USED_PREFIX + sticker;
	}

	public List<String> getRecentlyAndDefaultStickers() {
		List<String> recents = getRecentlyStickers();
		// left starts at four minus the recent count, but the loop runs while left >= 0, so up to
		// left + 1 defaults not already present are appended; for example, two recents can yield
		// five entries.
		int left = RECENT_USED_MAX_SIZE - recents.size();
		List<String> defalut = getStickersByCategory(0);
		for (int i = 0; left >= 0 && i < defalut.size(); i++) {
			if (!recents.contains(defalut.get(i))) {
				recents.add(defalut.get(i));
				left--;
			}
		}

		return recents;
	}

	public List<String> getStickersByCategory(int index) {
		// Returns null for an index past the last category. Otherwise it returns the stored list
		// itself, so edits by the caller change the catalogue.
		return mCategory.size()-1 < index ? null : mCategory.get(index);
	}

	public String generateTitleWithSticker(String title, String sticker) {
		if (!StringUtils.isEmpty(sticker)) {
			// For example, title "Lunch" and key "abc" give "Lunch {abc}".
			return String.format(TITLE_STICKER_STRING_PATTERN, title, sticker);
		} else {
			return title;
		}
	}

	public Pair<String, String> parseTitleWithSticker(String title) {
		String sticker = null;
		String orgTitle = title;

		if (!StringUtils.isEmpty(title)) {
			Pattern pattern;
			// Matches optional whitespace, then braces around letters, digits and underscores;
			// group 1 is the key.
			pattern = Pattern.compile(TITLE_STICKER_PATTERN);

			Matcher matcher;
			matcher = pattern.matcher(title);

			while (matcher.find()) {
				String group = matcher.group(0);
				String key = matcher.group(1);
				// Unknown braced words stay in the title. For a known key, every occurrence of the
				// matched text is removed and the last key found becomes the sticker, so "Lunch
				// {abc}" gives ("Lunch", "abc").
				if (mStickerMap.get(key) != null || StickerStore.splitSticker(key) != null) {
					orgTitle = orgTitle.replace(group, "");
					sticker = key;
				}
			}
		}

		// When no known token is found, the sticker is null and the title comes back unchanged,
		// null included.
		return new Pair<String, String>(orgTitle, sticker);
	}

	private SharedPreferences getRecentUsedStickerTable(Context context) {
		return context.getSharedPreferences(STICKER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void buildStickers(Context context) {
		mStickerMap.clear();
		mCategory.clear();

		Resources res = context.getResources();
		// Two parallel arrays: entry i of each names a string array, one of asset path templates
		// and one of keys, matched by position.
		TypedArray iconAr = res.obtainTypedArray(R.array.sticker_category_icon_array);
		TypedArray valueAr = res.obtainTypedArray(R.array.sticker_category_value_array);

		for (int i = 0; i < iconAr.length(); i++) {
			int iconArrayResId = iconAr.getResourceId(i, -1);
			int valueArrayResId = valueAr.getResourceId(i, -1);

			// A category with either resource missing is skipped, which shifts the indices of
			// later categories.
			if (iconArrayResId > -1 && valueArrayResId > -1) {
				String[] paths = res.getStringArray(iconArrayResId);
				String[] keys = res.getStringArray(valueArrayResId);
				ArrayList<String> stickerKeys = new ArrayList<String>();

				// The loop is bounded by paths, so the keys array must be at least as long.
				for (int j = 0; j < paths.length; j++) {
					mStickerMap.put(keys[j], paths[j]);
					stickerKeys.add(keys[j]);
				}
				
				mCategory.add(stickerKeys);
			}

		}

		iconAr.recycle();
		valueAr.recycle();
	}

	private static class RecentSticker implements Comparable<RecentSticker> {
		final String id;
		final long millis;

		RecentSticker(String id, long millis) {
			this.id = id;
			this.millis = millis;
		}

		@Override
		public int compareTo(RecentSticker another) {
			// Reverse order: a later time compares as smaller, so sorting puts the newest first.
			return another.millis > this.millis ? 1 : another.millis == this.millis ? 0 : -1;
		}
	}
}
