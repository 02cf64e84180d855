/*
 * An ImageView whose setImageURI sends http URIs through a static bitmap cache keyed by Uri. A
 * cache hit is shown at once; a miss shows the loading drawable and starts an ImageLoadTask. Every
 * other scheme takes the normal ImageView path.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;

public class HttpImageView extends ImageView {
    /**
     * The cache is static, so every instance shares it; LruCache's default sizeOf counts entries,
     * so at most four bitmaps are kept.
     */
    static final LruCache<Uri, Bitmap> bitmapCache = new LruCache<Uri, Bitmap>(4);

    /**
     * Built once per view and handed to each load task that loadImage starts.
     */
    private final ImageLoadCallback imageCallback;

    public HttpImageView(Context context) {
        this(context, null);
    }

    public HttpImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HttpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imageCallback = new ImageLoadCallback(this);
    }

    @Override
    public void setImageURI(Uri uri) {
        Logger.debug("setImageURI: " + uri);
        String scheme = uri.getScheme();
        if ("http".equals(scheme)) {
            loadImage(uri);
        } else {
            super.setImageURI(uri);
        }
    }

    private void loadImage(Uri uri) {
        Bitmap bitmap = bitmapCache.get(uri);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            // A cache miss shows the loading drawable and starts a loader (a task runs only once).
            setImageResource(R.drawable.loading);
            new ImageLoadTask(getResources().getDisplayMetrics().densityDpi, imageCallback).execute(uri);
        }
    }

}
