/*
 * Draws a polyline through the values, with a dot and a centred text label at each point. The
 * setters only store colours and sizes in the paints and fields, and draw reads them on every
 * call, so they should be set before the drawable is shown. values and labels are read in parallel
 * by index, so labels needs at least as many entries as values.
 */
package net.daum.android.solcalendar.briefing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * The temperature line of the weather timeline: one point per hour, evenly across the bounds,
 * higher for warmer, each labelled with its temperature (the first in the primary size).
 */
class WeatherGraphDrawable extends Drawable {
    private final ArrayList<Number> values;
    private final ArrayList<String> labels;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pointSize;
    private float primaryTextSize;
    private float secondaryTextSize;

    WeatherGraphDrawable(ArrayList<Number> values, ArrayList<String> labels) {
        this.values = values;
        this.labels = labels;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setLineStyle(int color, float width) {
        linePaint.setColor(color);
        linePaint.setStrokeWidth(width);
        textPaint.setColor(color);
    }

    void setPointStyle(int color, float size) {
        pointPaint.setColor(color);
        pointSize = size;
    }

    void setPrimaryTextSize(float size) {
        primaryTextSize = size;
    }

    void setSecondaryTextSize(float size) {
        secondaryTextSize = size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // These scan the values for their range. With a single value or all values equal, max
        // equals min, and the points are placed at mid height instead of dividing by zero.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Number value : values) {
            min = Math.min(min, value.floatValue());
            max = Math.max(max, value.floatValue());
        }
        // Above the highest point, this reserves the larger text size plus one point size for its
        // label; the next line keeps one point size free below the lowest point.
        float top = bounds.top + Math.max(primaryTextSize, secondaryTextSize) + pointSize;
        float height = bounds.bottom - pointSize - top;
        // Each value gets an equal column and sits at its centre. With a width of 300 and 3
        // values, step is 100 and the x positions are 50, 150 and 250 from the left.
        float step = bounds.width() / (float) values.size();
        Path line = new Path();
        for (int i = 0; i < values.size(); i++) {
            float x = bounds.left + step * (i + 0.5f);
            // The maximum maps to top and the minimum to top + height. For values 10 and 20 with
            // top 40 and height 100, 20 lands at y 40 and 10 at y 140.
            float y = max == min ? top + height / 2 : top + height * (max - values.get(i).floatValue()) / (max - min);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
            // The dots are drawn inside the loop and the path after it, so the line is painted
            // over the dots.
            canvas.drawCircle(x, y, pointSize / 2, pointPaint);
            textPaint.setTextSize(i == 0 ? primaryTextSize : secondaryTextSize);
            // The label's baseline sits one point size above the dot's centre, and the CENTER
            // alignment centres it on x.
            canvas.drawText(labels.get(i), x, y - pointSize, textPaint);
        }
        canvas.drawPath(line, linePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to all three paints, so the line, dots and labels fade together.
        linePaint.setAlpha(alpha);
        pointPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        pointPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
