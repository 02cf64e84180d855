package net.daum.mf.report.impl;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Id unique to this installation. Uses the same file as MobilePushLibrary.getUniqueBundleId,
 * so both libraries report the same id.
 */
public final class Installation {

	private static final Log log = LogFactory.getLog(Installation.class);

	private static final String INSTALLATION = "INSTALLATION";

	private static String sID = null;

	private Installation() {
	}

	/**
	 * @return the id, or null when the file can't be written or read
	 */
	public static synchronized String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					try {
						out.write(UUID.randomUUID().toString().getBytes());
					} catch (IOException e) {
						installation.delete();
						throw e;
					} finally {
						out.close();
					}
				}
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes;
				try {
					bytes = new byte[(int) f.length()];
					f.readFully(bytes);
				} finally {
					f.close();
				}
				sID = new String(bytes);
			} catch (IOException e) {
				log.error("Failed to get installation id", e);
			}
		}
		return sID;
	}
}
