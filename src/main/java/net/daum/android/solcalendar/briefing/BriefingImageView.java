/*
 * A custom view that draws one briefing icon and, on startBounce, slides it horizontally across
 * the view's width with a bouncing ease over one second.
 */
package net.daum.android.solcalendar.briefing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;

import net.daum.android.solcalendar.R;

public class BriefingImageView extends View {
    private Drawable icon;
    private ValueAnimator bounceAnimator;

    public BriefingImageView(Context context) {
        super(context);
        loadIcon(context);
    }

    public BriefingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadIcon(context);
    }

    public BriefingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadIcon(context);
    }

    private void loadIcon(Context context) {
        icon = context.getResources().getDrawable(R.drawable.briefing_icon);
        // Bounds at the intrinsic size anchor the icon at the top-left; onDraw moves it only by
        // translating the canvas.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    }

    public void startBounce() {
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }

        // The end value uses the width at call time, so the icon's right edge lands on the view's
        // right edge. Any running animation is cancelled first so two never overlap.
        bounceAnimator = ValueAnimator.ofFloat(0, getWidth() - icon.getIntrinsicWidth());
        bounceAnimator.setDuration(1000);
        bounceAnimator.setInterpolator(new BounceInterpolator());
        bounceAnimator.addUpdateListener(new WeatherAnimationListener(this));
        bounceAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until startBounce has run once. After the animation ends, the icon
        // stays at its last animated offset. save and restoreToCount keep the translation from
        // reaching later drawing.
        if (bounceAnimator != null) {
            int state = canvas.save();
            canvas.translate((Float) bounceAnimator.getAnimatedValue(), 0);
            icon.draw(canvas);
            canvas.restoreToCount(state);
        }
    }
}
