package net.daum.android.solcalendar.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes large images at a reduced size, for when the full-size decode ran out of memory.
 */
public class BitmapUtils {

    /**
     * Decodes resId subsampled by the largest power of two that keeps both sides at least
     * reqWidth x reqHeight. scaleByDensity keeps the usual density scaling of resources.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight,
            Bitmap.Config config, boolean scaleByDensity) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        options.inScaled = scaleByDensity;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
