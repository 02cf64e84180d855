/*
 * Runs as an AsyncTask: doInBackground opens the URI as a URL and decodes it on a worker thread,
 * then onPostExecute on the UI thread hands the URI and bitmap to the callback. A null bitmap
 * reaches the callback when reading fails or the data does not decode.
 */
package net.daum.android.solcalendar.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.daum.android.solcalendar.util.Logger;

/**
 * Fetches one http image for HttpImageView, decoded as an extra-high density image scaled to the
 * screen's density, and hands it to the callback (null when it cannot be had).
 */
class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
    private final int densityDpi;
    private final ImageLoadCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute, so each task instance serves one
     * execute.
     */
    private Uri uri;

    ImageLoadTask(final int densityDpi, final ImageLoadCallback callback) {
        this.densityDpi = densityDpi;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(final Uri... uris) {
        // Only the first URI is loaded; any others are ignored.
        uri = uris[0];
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The image is taken as 320 dpi and scaled to the screen: at 240 dpi a 96-pixel-wide image
        // decodes 72 pixels wide.
        options.inDensity = DisplayMetrics.DENSITY_XHIGH;
        options.inTargetDensity = densityDpi;
        options.inScaled = true;
        try {
            final InputStream in = new URL(uri.toString()).openStream();
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                in.close();
            }
        } catch (final IOException e) {
            Logger.warn("Failed to load " + uri + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        callback.onImageLoaded(uri, bitmap);
    }
}
