/*
 * Fetches a URL over HTTP and returns the whole body as a string. A non-200 status, a timeout or a
 * read failure surfaces as an IOException. The stream and connection are released on both success
 * and failure.
 */
package net.daum.android.solcalendar.util;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET returning the body as a UTF-8 string.
 */
public class SimpleHttpUtil {

    private static final String TAG = SimpleHttpUtil.class.getSimpleName();
    /**
     * Applied separately to connect and to read, so a slow reply can take longer than 10 s in
     * total.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * Any status other than 200 is thrown as an IOException.
     */
    public static String openAsString(URL url) throws IOException {
        DebugUtils.i(TAG, url.toString());
        HttpURLConnection connection = new OkHttpClient().open(url);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        InputStream in = null;
        try {
            // The request is sent here; nothing goes out before this call.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected HTTP response: " + responseCode + " " + connection.getResponseMessage());
            }
            in = connection.getInputStream();
            // The whole body is buffered in memory, 1 KB per read.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(os.toByteArray(), "UTF-8");
        } finally {
            // in is still null when the status check threw.
            CommonUtils.closeQuietly(in);
            connection.disconnect();
        }
    }
}
