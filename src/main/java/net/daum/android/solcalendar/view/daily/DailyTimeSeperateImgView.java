/*
 * Draws a round colored dot with a bitmap image over it, both sized to the bitmap.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

public class DailyTimeSeperateImgView extends View {

    private Bitmap mBitmap;
    private ShapeDrawable mPoint = new ShapeDrawable(new OvalShape());
    private int mWidth;

    public DailyTimeSeperateImgView(Context context) {
        super(context);
    }

    /**
     * Must run before the view draws, because onDraw paints mBitmap; the oval's bounds follow the
     * decoded image's size.
     */
    public void setImage(int imgRes, int color) {
        mBitmap = BitmapFactory.decodeResource(getResources(), imgRes);
        mPoint.getPaint().setColor(color);
        mPoint.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mPoint.setFilterBitmap(true);
        mWidth = mBitmap.getWidth();
    }

    public void setColor(int color) {
        mPoint.getPaint().setColor(color);
    }

    public int getDrawableWidth() {
        return mWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The oval is drawn first so the bitmap lands on top of it.
        mPoint.draw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, null);

    }
}
