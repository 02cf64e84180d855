package net.daum.mf.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class InputStreamUtils {
	private static final Log log = LogFactory.getLog(InputStreamUtils.class);

	private InputStreamUtils() {
	}

	/**
	 * Reads the stream to its end and closes it. lengthHint (-1 when unknown) only sizes the
	 * buffer. Returns null for a null stream or on a read or encoding error.
	 */
	public static String toString(InputStream in, String encoding, int lengthHint) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(lengthHint > 0 ? lengthHint : 4096);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString(encoding);
		} catch (IOException e) {
			log.error(null, e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				log.debug(null, e);
			}
		}
	}
}
