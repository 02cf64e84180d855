/*
 * A View that paints a widget background as two rounded shapes: a tile area and a content area,
 * given by setTileRect and setContentRect, both drawn with the same alpha. If a header resource is
 * set, the tile is filled by repeating that bitmap, the content area is filled with the content
 * color, and an optional character image is drawn in the bottom-right corner. Otherwise both areas
 * get the content color. The setters only store values, so a redraw is needed before they show.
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

public class AppWidgetThemeView extends View {
    private static final String TAG = "AlphaBlendingView";

    private Paint mBgPaint;
    private int mAlpha;
    private int mCharacterResId; // 캐릭터 이미지 리소스
    private int mHeaderResId;   // 헤더 이미지 리소스
    private Paint mTilePaint;
    private Paint mTransparentPaint;
    private int mContentBgColor; // 컨텐츠 영역 색
    private int mColor; // 배경에 설정할 bg color
    private Rect mRect;
    private Rect mContentRect;
    private int mHeight;
    private int mWidth;
    private float mCornerRadius;
    private float[] mTileRoundedCorners;
    private float[] mContentRoundedCorners;


    public AppWidgetThemeView(Context context) {
        super(context);

        // 0xFF means fully opaque. The -1 resource ids count as "none" because onDraw draws them
        // only when the id is above 0. A color of -1 is opaque white as ARGB.
        mAlpha = 0xFF;
        mCharacterResId = -1;
        mHeaderResId = -1;
        mContentBgColor = -1;
        mColor = -1;
        mCornerRadius = 30;

        // Path.addRoundRect reads the eight values as x/y radius pairs for top-left, top-right,
        // bottom-right and bottom-left. The tile therefore gets rounded left-hand corners and the
        // content area rounded right-hand corners.
        mTileRoundedCorners = new float[] {mCornerRadius, mCornerRadius, 0, 0, 0, 0, mCornerRadius, mCornerRadius};
        mContentRoundedCorners = new float[] {0, 0, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, 0, 0};

        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);

        mTilePaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        mTilePaint.setAntiAlias(true);

        mTransparentPaint = new Paint();
        mTransparentPaint.setAntiAlias(true);
    }

    public void setTileRoundedCorner(float[] round) {
        this.mTileRoundedCorners = round;
    }

    public void setContentRoundedCorner(float[] round) {
        this.mContentRoundedCorners = round;
    }

    public void setTileRect(Rect rect) {
        this.mRect = rect;
    }

    public void setContentRect(Rect rect) {
        this.mContentRect = rect;
    }

    /**
     * Takes 0 to 255 and is applied to each paint in onDraw. It is an int overload, separate from
     * View.setAlpha(float).
     */
    public void setAlpha(int alpha) {
        this.mAlpha = alpha;
    }

    /**
     * Sets the header bitmap that fills the tile area; it is stored in mHeaderResId, not
     * mCharacterResId.
     */
    public void setTileResourceId(int resId) {
        this.mHeaderResId = resId;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setTileSize(int height, int width) {
        mHeight = height;
        mWidth = width;
    }

    public void setCharacterResId(int characterResId) {
        this.mCharacterResId = characterResId;
    }

    public void setContentBgColor(int contentBgColor) {
        this.mContentBgColor = contentBgColor;
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The RectF copy constructors need setTileRect and setContentRect to have been called
        // before the first draw.
        RectF tileRectF = new RectF(mRect);
        RectF contentRectF = new RectF(mContentRect);

        // The resource must be a bitmap drawable, because it is cast to BitmapDrawable to get the
        // pixels for the shader.
        if (mHeaderResId > 0) {

            BitmapDrawable tile = (BitmapDrawable) getResources().getDrawable(mHeaderResId);
            Bitmap bitmap = tile.getBitmap();

            // 상단
            mTilePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            mTilePaint.setAntiAlias(true);
            mTilePaint.setAlpha(mAlpha);
            // The repeating shader tiles the bitmap in both directions from the canvas origin, and
            // the path clips the pattern to the rounded tile shape.
            Path tilePath = new Path();
            tilePath.addRoundRect(tileRectF, mTileRoundedCorners, Path.Direction.CW);
            canvas.drawPath(tilePath, mTilePaint);

            // 하단
            Paint contentPaint = new Paint();
            contentPaint.setAntiAlias(true);
            contentPaint.setColor(mContentBgColor);
            // setAlpha comes after setColor because setColor also sets alpha from the color's top
            // byte; in this order mAlpha wins.
            contentPaint.setAlpha(mAlpha);
            Path contentPath = new Path();
            contentPath.addRoundRect(contentRectF, mContentRoundedCorners, Path.Direction.CW);
            canvas.drawPath(contentPath, contentPaint);

            // 캐릭터 이미지
            if(mCharacterResId > 0) {

                BitmapDrawable character = (BitmapDrawable) getResources().getDrawable(mCharacterResId);
                Bitmap characterBitmap = character.getBitmap();

                // Places the image 20 pixels in from the right and bottom edges. Example: a
                // 400-pixel-wide canvas with a 100-pixel-wide bitmap gives left = 280.
                int left = canvas.getWidth() - characterBitmap.getWidth() - 20;
                int top = canvas.getHeight() - characterBitmap.getHeight() - 20;

                mTransparentPaint.setAlpha(mAlpha);
                canvas.drawBitmap(characterBitmap, left, top, mTransparentPaint);
            }

        } else {

            // 상단
            Paint tilePaint = new Paint();
            // Without a header, the tile uses the content color, so both areas match and only the
            // rounded corners set their shapes apart.
            tilePaint.setColor(mContentBgColor);
            tilePaint.setAlpha(mAlpha);
            Path tilePath = new Path();
            tilePath.addRoundRect(tileRectF, mTileRoundedCorners, Path.Direction.CW);
            canvas.drawPath(tilePath, tilePaint);

            // 하단
            Paint contentPaint = new Paint();
            contentPaint.setColor(mContentBgColor);
            contentPaint.setAlpha(mAlpha);
            Path contentPath = new Path();
            contentPath.addRoundRect(contentRectF, mContentRoundedCorners, Path.Direction.CW);
            canvas.drawPath(contentPath, contentPaint);


        }
    }
}
