/*
 * One round button of the popup menu, sized by its drawable's intrinsic width and placed by hand
 * rather than by a layout pass. Callers choose a radius, set a polar or direct position relative
 * to a centre, then call layoutAtTarget.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.daum.android.solcalendar.util.DisplayUtils;

public class PopupViewButton extends View {
    private double yOffset = 0;
    private int intrinsicSize = 0;
    /**
     * Distance from the centre to the button's top-left: intrinsic size plus 21dp normally or 35dp
     * when long.
     */
    private float radius = 0;
    private double buttonWidth;
    private double centerX;
    private double centerY;
    private int left;
    private int top;

    public PopupViewButton(Context context) {
        super(context);
    }

    public PopupViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupViewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawable(int drawableId) {
        setBackgroundResource(drawableId);
        intrinsicSize = getContext().getResources().getDrawable(drawableId).getIntrinsicWidth();
        radius = intrinsicSize + DisplayUtils.dpToPx(getContext(), 21);
    }
    
    public void setLongRadius() {
        radius = intrinsicSize + DisplayUtils.dpToPx(getContext(), 35);
    }
    
    public void setNormalRadius() {
        radius = intrinsicSize + DisplayUtils.dpToPx(getContext(), 21);
    }

    /**
     * Converts degrees to an x/y offset. y is subtracted because screen y grows downward, so 90
     * degrees lands above. Example: radius 100 and angle 90 give left = centerX and top = centerY
     * - 100.
     */
    public void setPosition(float angle, double centerX, double centerY) {
        buttonWidth = radius * Math.cos(angle * (Math.PI / 180));
        yOffset = radius * Math.sin(angle * (Math.PI / 180));
        this.centerX = centerX;
        this.centerY = centerY;
        left = (int) (this.centerX + buttonWidth);
        top = (int) (this.centerY - yOffset);
    }

    public void setPosition(double centerX, double centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        left = (int) (this.centerX);
        top = (int) (this.centerY);
    }

    public int getButtonWidth() {
        return intrinsicSize;
    }

    public int getButtonHeight() {
        return intrinsicSize;
    }

    public int getTargetLeft() {
        return left;
    }

    public int getTargetTop() {
        return top;
    }

    /**
     * Lays out a square of the intrinsic size at the last target; a setPosition must come first.
     */
    public void layoutAtTarget() {
        super.layout(left, top, left + intrinsicSize, top + intrinsicSize);
    }
}
