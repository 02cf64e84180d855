// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// delete arguments.
package com.minerix.ormlite.android.framework;

import android.net.Uri;

public interface DeleteParameters {
	Uri getUri();

	/** selection */
	String getSelection();

	/** selectionArgs */
	String[] getSelectionArgs();
}
