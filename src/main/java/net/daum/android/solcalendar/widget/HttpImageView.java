package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;

public class HttpImageView extends ImageView {
    /**
     * Static, so one cache of bitmaps keyed by Uri is shared by every instance.
     */
    static final android.support.v4.b.f<Uri, Bitmap> bitmapCache = new android.support.v4.b.f<Uri, Bitmap>(4);

    private final ImageLoadTask imageLoader;

    public HttpImageView(Context context) {
        this(context, null);
    }

    public HttpImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HttpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imageLoader = new ImageLoadTask(context.getResources().getDisplayMetrics().densityDpi, new ImageLoadCallback(this));
    }

    @Override
    public void setImageURI(Uri uri) {
        Logger.debug("setImageURI: " + uri);
        // Only the plain http scheme is fetched here; every other scheme, https included, goes to
        // ImageView. The uri must be non-null.
        String scheme = uri.getScheme();
        if ("http".equals(scheme)) {
            loadImage(uri);
        } else {
            super.setImageURI(uri);
        }
    }

    private void loadImage(Uri uri) {
        Bitmap bitmap = bitmapCache.a(uri);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            // A cache miss shows the loading drawable and starts the loader.
            setImageResource(R.drawable.loading);
            imageLoader.execute(uri);
        }
    }

}
