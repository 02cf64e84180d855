/*
 * A Button that paints up to two resource images, each scaled to the view's layout size, into a
 * rounded rectangle inset by a thin border. Over those images it draws the normal button content,
 * and while selected it adds a check icon in the bottom-right corner. setViewLastInOrderResId and
 * setOverlayViewResId decode their image once and keep it as a BitmapShader in a Paint, and onDraw
 * only fills shapes with those paints. Each setter must therefore be called once layout params
 * with explicit pixel sizes exist. setAlphaValue fades only the lower image and redraws.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class ThumbnailView extends Button {
    /**
     * Paints holding the two image shaders; each stays null until its setter gets a positive id,
     * and onDraw skips a null layer.
     */
    private Paint mOverlayViewPaint;
    private Paint mViewLastInOrderPaint;

    /**
     * -1 means no image; only ids above zero trigger decoding.
     */
    private int mOverlayViewResId = -1;
    private int mViewLastInOrderResId = -1;

    /**
     * Inset of the painted images from every edge, 1 dp in pixels; mCornerRadius, 3 dp, rounds
     * that inset rectangle.
     */
    private int mSelectedBorderWidth;
    private int mCornerRadius;

    private Paint mRoundedMaskPaint;
    /**
     * Alpha from 0 to 255 applied to the lower image in onDraw; it starts fully opaque.
     */
    private int mAlpha;
    private Paint mAntialiasing;
    private Bitmap mCheckedIconBitmap;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // background
        setBackgroundResource(R.drawable.appwidget_configure_thumbnail);

        mSelectedBorderWidth = CommonUtils.convertDipToPixels(getContext(), 1.0F);
        mCornerRadius = CommonUtils.convertDipToPixels(getContext(), 3.0F);

        mRoundedMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRoundedMaskPaint.setColor(0xFFFF0000); // Color.RED

        mAlpha = 255;

        mAntialiasing = new Paint();
        mAntialiasing.setAntiAlias(true);
        mAntialiasing.setFilterBitmap(true);
        mAntialiasing.setDither(true);

        BitmapFactory.Options optionsChecked = new BitmapFactory.Options();
        optionsChecked.inDensity = DisplayMetrics.DENSITY_XHIGH;
        optionsChecked.inTargetDensity = this.getResources().getDisplayMetrics().densityDpi;
        optionsChecked.inScaled = true;
        mCheckedIconBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.widjet_btn_setting_check_selected);
    }

    /**
     * Changes only the lower image's opacity; invalidate schedules onDraw so the new value shows.
     */
    public void setAlphaValue(int alpha) {
        mAlpha = alpha;
        invalidate();
    }

    @SuppressWarnings("unused")
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public void setOverlayViewResId(int resId) {
        mOverlayViewResId = resId;
        if (mOverlayViewResId > 0) {
            // Sizes come from layout params, not the measured size, so they must be positive pixel
            // values: MATCH_PARENT and WRAP_CONTENT are negative, and createScaledBitmap rejects
            // non-positive sizes.
            int width = getLayoutParams().width;
            int height = getLayoutParams().height;

            // Decodes as if the resource were made for 320 dpi and scales it to the device
            // density, e.g. 320 px wide becomes 480 px at 480 dpi; the scaled copy below then sets
            // the exact view size anyway.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = DisplayMetrics.DENSITY_XHIGH;
            options.inTargetDensity = this.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            Bitmap b = BitmapFactory.decodeResource(this.getResources(), mOverlayViewResId, options);
            Bitmap thumbnail = Bitmap.createScaledBitmap(b, width, height, true);
            if (mOverlayViewPaint == null) {
                mOverlayViewPaint = new Paint();
            }
            // The shader is anchored at the canvas origin and CLAMP extends edge pixels beyond the
            // image. Because the image is exactly view-sized and onDraw fills an inset rectangle,
            // the outer border-wide strip of the image is never painted.
            mOverlayViewPaint.setShader(new BitmapShader(thumbnail, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
            mOverlayViewPaint.setAntiAlias(true);
        }
    }

    /**
     * Same decoding as setOverlayViewResId, for the image painted beneath the overlay.
     */
    public void setViewLastInOrderResId(int resId) {
        mViewLastInOrderResId = resId;
        if (mViewLastInOrderResId > 0) {
            int width = getLayoutParams().width;
            int height = getLayoutParams().height;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = DisplayMetrics.DENSITY_XHIGH;
            options.inTargetDensity = this.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            Bitmap b = BitmapFactory.decodeResource(this.getResources(), mViewLastInOrderResId,
                    options);
            Bitmap thumbnail = Bitmap.createScaledBitmap(b, width, height, true);

            if (mViewLastInOrderPaint == null) {
                mViewLastInOrderPaint = new Paint();
            }
            mViewLastInOrderPaint
                    .setShader(new BitmapShader(thumbnail, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            mViewLastInOrderPaint.setAntiAlias(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Both layers fill the same rectangle inset by mSelectedBorderWidth on all sides; e.g. a
        // 200x120 px view with a 2 px border gives (2,2) to (198,118).
        int drawableRight = viewWidth - mSelectedBorderWidth;
        int drawableBottom = viewHeight - mSelectedBorderWidth;

        // The lower image is drawn first with mAlpha; the overlay paint keeps the full opacity a
        // new Paint starts with and covers it.
        if (mViewLastInOrderPaint != null) {
            mViewLastInOrderPaint.setAlpha(mAlpha);
            canvas.drawRoundRect(new RectF(mSelectedBorderWidth, mSelectedBorderWidth,
                    drawableRight, drawableBottom), mCornerRadius, mCornerRadius,
                    mViewLastInOrderPaint);
        }

        if (mOverlayViewPaint != null) {
            canvas.drawRoundRect(new RectF(mSelectedBorderWidth, mSelectedBorderWidth,
                    drawableRight, drawableBottom), mCornerRadius, mCornerRadius, mOverlayViewPaint);
        }

        // Button content such as text is drawn after both images, so it sits on top of them; View
        // draws the background resource before onDraw, beneath everything.
        super.onDraw(canvas);

        // The check icon is drawn last at its own pixel size, with a 6 dp gap to the right and
        // bottom edges; e.g. a 200x120 view, a 40x40 icon and a 12 px gap give left 148, top 68,
        // right 188, bottom 108.
        if (isSelected()) {
            int left = viewWidth
                    - mCheckedIconBitmap.getWidth()
                    - CommonUtils.convertDipToPixels(getContext(), 6.0F);
            int top = viewHeight
                    - mCheckedIconBitmap.getHeight()
                    - CommonUtils.convertDipToPixels(getContext(), 6.0F);
            int right = left + mCheckedIconBitmap.getWidth();
            int bottom = top + mCheckedIconBitmap.getHeight();
            canvas.drawBitmap(mCheckedIconBitmap, null, new Rect(left, top, right, bottom),
                    mAntialiasing);
        }
    }
}
