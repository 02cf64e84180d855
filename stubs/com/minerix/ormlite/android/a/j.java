// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// query arguments.
package com.minerix.ormlite.android.a;

import android.net.Uri;

public interface j {
	Uri d();

	/** selection */
	String a();

	/** selectionArgs */
	String[] b();

	/** projection */
	String[] e();

	/** sortOrder */
	String f();
}
