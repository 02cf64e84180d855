/*
 * Keeps its own button drawable and paints it over the text, stretched to the padded content area.
 * Because the override never calls super.setButtonDrawable, the base class never receives the
 * drawable, even from the constructor's XML call. The other overrides give this drawable the
 * callback, state, verification and jump handling it would otherwise lack.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class ExRadioButton extends RadioButton {
    private Drawable buttonDrawable;

    public ExRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // A null drawable is ignored and the previous one stays; the old drawable is detached and
        // its scheduled frames cancelled so it no longer invalidates this view.
        if (d != null) {
            if (buttonDrawable != null) {
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            d.setCallback(this);
            d.setVisible(getVisibility() == VISIBLE, false);
            buttonDrawable = d;
            // Keeps the view at least as tall as the drawable's intrinsic height.
            setMinHeight(buttonDrawable.getIntrinsicHeight());
        }
        refreshDrawableState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Drawable buttonDrawable = this.buttonDrawable;
        if (buttonDrawable != null) {
            buttonDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null) {
            int[] state = getDrawableState();
            buttonDrawable.setState(state);
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        return super.verifyDrawable(dr) || dr == buttonDrawable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (buttonDrawable != null)
            buttonDrawable.jumpToCurrentState();
    }

}
