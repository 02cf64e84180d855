// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// one registered URI pattern and what its table's annotations say.
package com.minerix.ormlite.android.framework;

import android.content.ContentResolver;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultSortOrder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MatcherPattern {
	/** Table name (@DatabaseTable). */
	public final String table;
	/** content://<authority>/<path> of the table (@DefaultContentUri). */
	public final Uri contentUri;
	/** True for an ITEM pattern: the URI's last segment is the row's _id. */
	public final boolean item;
	/** vnd.android.cursor.dir|item/vnd.<name>.<type> (@DefaultContentMimeTypeVnd). */
	public final String mimeType;
	/** ORDER BY from the @DefaultSortOrder fields, or null. */
	public final String sortOrder;
	private final int code;

	MatcherPattern(Class<?> clazz, SubType type, int code) {
		this.code = code;
		table = DatabaseTableConfig.extractTableName(clazz);
		DefaultContentUri uri = clazz.getAnnotation(DefaultContentUri.class);
		contentUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(uri.authority()).path(uri.path()).build();
		item = type == SubType.ITEM;
		DefaultContentMimeTypeVnd mime = clazz.getAnnotation(DefaultContentMimeTypeVnd.class);
		mimeType = (item ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
				+ "/vnd." + mime.name() + "." + mime.type();
		sortOrder = sortOrder(clazz);
	}

	/** The code given to {@link MatcherController#add(Class, SubType, String, int)}. */
	public int getPatternCode() {
		return code;
	}

	private static String sortOrder(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(DefaultSortOrder.class)) {
				fields.add(field);
			}
		}
		if (fields.isEmpty()) {
			return null;
		}
		Collections.sort(fields, new Comparator<Field>() {
			public int compare(Field f1, Field f2) {
				return f1.getAnnotation(DefaultSortOrder.class).weight() - f2.getAnnotation(DefaultSortOrder.class).weight();
			}
		});
		StringBuilder order = new StringBuilder();
		for (Field field : fields) {
			DatabaseField column = field.getAnnotation(DatabaseField.class);
			String name = column != null && column.columnName().length() > 0 ? column.columnName() : field.getName();
			String direction = field.getAnnotation(DefaultSortOrder.class).order().toString();
			order.append(order.length() > 0 ? ", " : "").append(name).append(direction.isEmpty() ? "" : " " + direction);
		}
		return order.toString();
	}
}
