// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// the provider's URI patterns.
package com.minerix.ormlite.android.framework;

import android.content.UriMatcher;
import android.net.Uri;
import android.util.SparseArray;

import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;

public class MatcherController {
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final SparseArray<MatcherPattern> patterns = new SparseArray<MatcherPattern>();

	/**
	 * Adds the pattern <path>[/<pattern>] under the table's @DefaultContentUri authority.
	 */
	public MatcherController add(Class<?> table, SubType type, String pattern, int code) {
		DefaultContentUri uri = table.getAnnotation(DefaultContentUri.class);
		String path = pattern.length() == 0 ? uri.path() : uri.path() + "/" + pattern;
		matcher.addURI(uri.authority(), path, code);
		patterns.put(code, new MatcherPattern(table, type, code));
		return this;
	}

	/** @return the matching pattern, or null */
	public MatcherPattern findMatcherPattern(Uri uri) {
		int code = matcher.match(uri);
		return code == UriMatcher.NO_MATCH ? null : patterns.get(code);
	}
}
