// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// insert arguments.
package com.minerix.ormlite.android.framework;

import android.content.ContentValues;
import android.net.Uri;

public interface InsertParameters {
	Uri getUri();

	ContentValues getValues();
}
