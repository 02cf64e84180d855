package net.daum.android.solcalendar.guide.test;

import android.graphics.drawable.ShapeDrawable;

/**
 * One circle of the test animation: its position and colour are the properties the animators
 * drive.
 */
public class AnimatedCircle {
    private final ShapeDrawable shapeDrawable;
    private float x;
    private float y;

    public AnimatedCircle(ShapeDrawable shapeDrawable) {
        this.shapeDrawable = shapeDrawable;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setColor(int color) {
        shapeDrawable.getPaint().setColor(color);
    }

    public ShapeDrawable getShapeDrawable() {
        return shapeDrawable;
    }
}
