package net.daum.android.solcalendar.guide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.daum.android.solcalendar.R;

/**
 * Decodes the guide's two backgrounds (colour and blurred) off the UI thread and shows them; the
 * blurred one starts hidden and fades in as the pages scroll.
 */
class BackgroundLoader implements Runnable {
    private final ImageGuideActivity activity;

    BackgroundLoader(ImageGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Resources res = activity.getResources();
        final Bitmap color = BitmapFactory.decodeResource(res, R.drawable.guide_bg_color);
        final Bitmap blur = BitmapFactory.decodeResource(res, R.drawable.guide_bg_blur);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.colorImage.setImageBitmap(color);
                activity.blurImage.setImageBitmap(blur);
                activity.blurImage.setAlpha(activity.alpha);
            }
        });
    }
}
