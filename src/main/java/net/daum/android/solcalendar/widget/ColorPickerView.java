/*
 * A fixed 30 dp square that shows either a default background or a chosen color as a filled
 * circle. setColor stores the color, switches to the colorset background and draws an oval in the
 * middle; setDefaultColor only switches back to the default background and hides the circle. A
 * click listener is installed at construction, and the title and color change listener are kept in
 * package-private fields.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DisplayUtils;

public class ColorPickerView extends View {
    private int color;
    /**
     * Starts true, so a new view draws no circle until setColor is called.
     */
    private boolean isDefault = true;

    String title;
    private int size;
    private RectF bounds;
    private Paint paint;

    ColorChangeListener colorChangeListener;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        size = DisplayUtils.dpToPx(getContext(), 30.0F);
        // The circle covers the middle half of the square. Example: a 60 px square gives bounds
        // from 15 to 45 on both axes.
        bounds = new RectF(size / 4.0f, size / 4.0f, size * 3 / 4.0f, size * 3 / 4.0f);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        setDefaultColor();
        setOnClickListener(new ColorClickListener(this));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the view is always size by size pixels.
        setMeasuredDimension(size, size);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(int color) {
        this.color = color;
        isDefault = false;
        paint.setColor(color);
        setBackgroundResource(R.drawable.comm_img_colorset);
        invalidate();
    }

    public void setDefaultColor() {
        // color keeps its last value here, so getColor still returns the previous color, or 0 if
        // none was set; check isDefaultColor first.
        isDefault = true;
        setBackgroundResource(R.drawable.comm_img_colorset_default);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public boolean isDefaultColor() {
        return isDefault;
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isDefault) {
            canvas.drawOval(bounds, paint);
        }
    }
}
