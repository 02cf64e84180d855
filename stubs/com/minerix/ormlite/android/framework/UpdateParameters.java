// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// update arguments.
package com.minerix.ormlite.android.framework;

import android.content.ContentValues;
import android.net.Uri;

public interface UpdateParameters {
	Uri getUri();

	ContentValues getValues();

	/** selection */
	String getSelection();

	/** selectionArgs */
	String[] getSelectionArgs();
}
