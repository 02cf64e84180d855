/*
 * Draws the body panel of an agenda widget theme: a rounded rectangle filled with the content
 * background colour at a shared alpha and, when a tile resource id is set, an optional character
 * bitmap anchored to the bottom-right corner. Callers configure it entirely through setters, and
 * onDraw reads the content rectangle, corner radii, colour, alpha and the two resource ids; the
 * setters store values only and do not trigger a redraw. The default radii round only the
 * right-hand corners, the opposite of the tile radii, which round only the left-hand ones.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import net.daum.android.solcalendar.util.DebugUtils;

public class ContentAppWidgetThemeView extends View {
    private static final String TAG = "AlphaBlendingView";

    private Paint mBgPaint;
    private Paint mTilePaint;
    private Paint mTransparentPaint;

    private int mHeight;
    private int mWidth;
    private Rect mRect;
    private Rect mContentRect;
    private int mAlpha = 255;
    private int mCharacterResId = -1;
    private int mHeaderResId = -1;
    private int mContentBgColor = -1;
    private int mColor = -1;

    /**
     * Field initialisers run in order, so both radius arrays below are built with 16; changing
     * this value afterwards does not alter them.
     */
    private float mCornerRadius = 16.0f;
    /**
     * Eight values in the x/y pair order Path.addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left; only the left corners are rounded here.
     */
    private float[] mTileRoundedCorners = new float[] { mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius };
    /**
     * Rounds only the top-right and bottom-right corners; any array passed to
     * setContentRoundedCorner also needs at least eight values or addRoundRect throws.
     */
    private float[] mContentRoundedCorners = new float[] { 0, 0, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, 0, 0 };

    public ContentAppWidgetThemeView(Context context) {
        super(context);

        mBgPaint = new Paint();
        mTilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mTransparentPaint = new Paint();

        mBgPaint.setAntiAlias(true);
        mTilePaint.setAntiAlias(true);
        mTransparentPaint.setAntiAlias(true);

        mBgPaint.setFilterBitmap(true);
        mTilePaint.setFilterBitmap(true);
        mTransparentPaint.setFilterBitmap(true);
    }

    public void setTileRoundedCorner(float[] corner) {
        mTileRoundedCorners = corner;
    }

    public void setContentRoundedCorner(float[] corner) {
        mContentRoundedCorners = corner;
    }

    public void setTileRect(Rect rect) {
        mRect = rect;
    }

    /**
     * Must be set before the first draw, since onDraw builds its path from this rectangle.
     */
    public void setContentRect(Rect rect) {
        mContentRect = rect;
    }

    /**
     * Takes a Paint alpha from 0 (clear) to 255 (opaque); this int overload leaves View's own
     * float alpha unchanged.
     */
    public void setAlpha(final int alpha) {
        mAlpha = alpha;
    }

    /**
     * Stored as the header id; a positive value selects the branch in onDraw that may also draw
     * the character.
     */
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

    /**
     * Drawn only when this id and the tile id are both positive; the resource must be a
     * BitmapDrawable or the cast in onDraw throws.
     */
    public void setCharacterResId(int resId) {
        mCharacterResId = resId;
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

        // Both branches fill this same rounded shape with the content colour.
        RectF contentRectF = new RectF(mContentRect);
        if (mHeaderResId > 0) {

            DebugUtils.d("widget", "else black and white theme");

            Paint contentBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            contentBgPaint.setAntiAlias(true);
            contentBgPaint.setColor(mContentBgColor);
            // Set after setColor, which also sets the paint's alpha from the colour, so mAlpha
            // replaces the colour's own alpha byte.
            contentBgPaint.setAlpha(mAlpha);

            Path contentPath = new Path();
            contentPath.addRoundRect(contentRectF, mContentRoundedCorners, Path.Direction.CW);
            canvas.drawPath(contentPath, contentBgPaint);

            if (mCharacterResId > 0) {
                BitmapDrawable characterDrawable = (BitmapDrawable) getResources().getDrawable(mCharacterResId);
                Bitmap charBitmap = characterDrawable.getBitmap();

                // place the character at the bottom-right corner with a 20px margin
                int left = canvas.getWidth() - charBitmap.getWidth() - 20;
                // Example: a 400x200 canvas and an 80x60 bitmap give left 300 and top 120; a
                // bitmap wider or taller than the canvas minus the margin gets negative offsets
                // and is clipped.
                int top = canvas.getHeight() - charBitmap.getHeight() - 20;
                // The shared paint's alpha is reset on every draw so the character fades together
                // with the background.
                mTransparentPaint.setAlpha(mAlpha);
                mTransparentPaint.setAntiAlias(true);

                canvas.drawBitmap(charBitmap, left, top, mTransparentPaint);
            }
        } else {
            DebugUtils.d("widget", "black and white theme");
            // Same fill as the other branch but without the character; the constructor flags
            // already turn on anti-aliasing.
            Paint contentBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            contentBgPaint.setColor(mContentBgColor);
            contentBgPaint.setAlpha(mAlpha);
            Path contentPath = new Path();
            contentPath.addRoundRect(contentRectF, mContentRoundedCorners, Path.Direction.CW);
            canvas.drawPath(contentPath, contentBgPaint);
        }

    }
}
