package net.daum.android.solcalendar.widget;

import android.graphics.Bitmap;
import android.net.Uri;

/** Caches a loaded image and shows it in its HttpImageView. */
class ImageLoadCallback {
    private final HttpImageView view;

    ImageLoadCallback(final HttpImageView view) {
        this.view = view;
    }

    void onImageLoaded(final Uri uri, final Bitmap bitmap) {
        if (bitmap != null) {
            HttpImageView.bitmapCache.put(uri, bitmap);
            view.setImageBitmap(bitmap);
        }
    }
}
