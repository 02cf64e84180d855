/*
 * Draws the header strip of an agenda widget theme: a rounded rectangle, rounded by default on its
 * left-hand corners only, filled either with a repeating bitmap pattern or with a solid colour.
 * Setters store the rectangle, radii, alpha, colour and tile resource id, and onDraw reads them; a
 * positive tile id chooses the bitmap fill, otherwise the content background colour is used. Both
 * fills take the same alpha.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class HeaderAppWidgetThemeView extends View {
    private static final String TAG = "AlphaBlendingView";

    private Paint mTilePaint;
    private Paint mTransparentPaint;

    private int mHeight;
    private int mWidth;
    private Rect mRect;
    private int mAlpha = 255;
    private int mCharacterResId = -1;
    private int mHeaderResId = -1;
    private int mContentBgColor = -1;
    private int mColor = -1;

    /**
     * Read once by the field initialiser below, so later changes here would not reach the array.
     */
    private float mCornerRadius = 16.0f;
    /**
     * x/y radius pairs for top-left, top-right, bottom-right, bottom-left; addRoundRect needs at
     * least eight values.
     */
    private float[] mTileRoundedCorners = new float[] { mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius };

    public HeaderAppWidgetThemeView(Context context) {
        super(context);

        mTilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mTransparentPaint = new Paint();

        mTilePaint.setAntiAlias(true);
        mTransparentPaint.setAntiAlias(true);
    }

    public void setTileRoundedCorner(float[] corner) {
        mTileRoundedCorners = corner;
    }

    /**
     * Must be set before drawing; it gives the bounds of the header path.
     */
    public void setTileRect(Rect rect) {
        mRect = rect;
    }

    public void setAlpha(final int alpha) {
        mAlpha = alpha;
    }

    public void setTileResourceId(int resourceId) {
        mHeaderResId = resourceId;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setTileSize(int height, int width) {
        mHeight = height;
        mWidth = width;
    }

    public void setContentBgColor(int color) {
        mContentBgColor = color;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rectF = new RectF(mRect);
        if (mHeaderResId > 0) {
            // The resource must be a BitmapDrawable or this cast throws.
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(mHeaderResId);
            Bitmap tileBitmap = drawable.getBitmap();

            // REPEAT on both axes tiles the bitmap across the whole path, so a small pattern
            // covers a header of any size; a new shader is built on each draw.
            mTilePaint.setShader(new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            mTilePaint.setAntiAlias(true);
            // Paint alpha modulates the shader output, so the pattern fades as mAlpha drops.
            mTilePaint.setAlpha(mAlpha);

            Path headerPath = new Path();
            headerPath.addRoundRect(rectF, mTileRoundedCorners, Path.Direction.CW);
            canvas.drawPath(headerPath, mTilePaint);
        } else {
            // A fresh local paint is used here, so the shader set on the field paint in the other
            // branch does not apply to this solid fill.
            Paint mTilePaint = new Paint();
            mTilePaint.setColor(mContentBgColor);
            mTilePaint.setAntiAlias(true);
            // Set after setColor, which would otherwise leave the colour's own alpha byte in
            // place.
            mTilePaint.setAlpha(mAlpha);
            Path headerPath = new Path();
            headerPath.addRoundRect(rectF, mTileRoundedCorners, Path.Direction.CW);
            canvas.drawPath(headerPath, mTilePaint);
        }
    }
}
