/*
 * Saves a CrashReportInfo as a Properties XML file in the app's private files directory, reads it
 * back into a new CrashReportInfo, and deletes it. Keys are the ReportField enum names, so store
 * and load match only while those names stay the same. A field renamed between saving and loading
 * is dropped on load. Failures are logged and not thrown.
 */
package net.daum.mf.report.impl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one crash report in the app files dir as a Properties XML file (field name → value).
 */
public class CrashReportFilePersister {

	private static final Log log = LogFactory.getLog(CrashReportFilePersister.class);

	private final Context _context;

	public CrashReportFilePersister(Context context) {
		_context = context;
	}

	public void store(CrashReportInfo info, String fileName) {
		Properties props = new Properties();
		for (Map.Entry<ReportField, String> entry : info.entrySet()) {
			// Properties does not accept null values, so fields without a value are left out, and
			// load leaves them absent too.
			if (entry.getValue() != null) {
				props.setProperty(entry.getKey().name(), entry.getValue());
			}
		}
		try {
			FileOutputStream out = _context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				props.storeToXML(out, null, "UTF-8");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.error("Failed to store crash info", e);
		}
	}

	/**
	 * @return the stored report, or null when there is none or it can't be read
	 */
	public CrashReportInfo load(String fileName) {
		File file = new File(_context.getFilesDir(), fileName);
		if (!file.exists()) {
			return null;
		}
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				props.loadFromXML(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.error("Failed to load crash info", e);
			return null;
		}
		CrashReportInfo info = new CrashReportInfo();
		// Only keys that match a current ReportField name are taken; any other key in the file is
		// ignored.
		for (ReportField field : ReportField.values()) {
			String value = props.getProperty(field.name());
			if (value != null) {
				info.put(field, value);
			}
		}
		return info;
	}

	public void clear(String fileName) {
		_context.deleteFile(fileName);
	}
}
