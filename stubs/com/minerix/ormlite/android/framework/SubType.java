// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// sub-type of a URI pattern.
package com.minerix.ormlite.android.framework;

public enum SubType {
	/** All rows of the table: content://<authority>/<path> */
	DIRECTORY,
	/** One row: content://<authority>/<path>/<_id> */
	ITEM
}
