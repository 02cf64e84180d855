/*
 * Drives a loading indicator that tilts its image as the user pulls and spins it while refreshing.
 * Pull progress becomes an image-matrix rotation around a pivot set by updatePivot. startRotation
 * and resetRotation switch a repeating view animation on and off, and resetRotation also restores
 * the unrotated matrix.
 */
package net.daum.android.solcalendar.briefing.pulltorefresh.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.briefing.pulltorefresh.Mode;
import net.daum.android.solcalendar.briefing.pulltorefresh.Orientation;

public class RotateLoadingLayout extends LoadingLayout {

    private final Animation rotateAnimation;
    private final Matrix matrix;

    private float pivotX;
    private float pivotY;
    /**
     * Read from the ptrRotateDrawableWhilePulling attribute, defaulting to true, and chooses which
     * pull-to-angle mapping onPullProgress uses.
     */
    private final boolean useHalfRange;
    private static final float MAX_ROTATION = 180.0f;

    public RotateLoadingLayout(Context contxt, final Mode mode, final Orientation scrollDirection, TypedArray attrs) {
        super(contxt, mode, scrollDirection, attrs);

        useHalfRange = attrs.getBoolean(R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling, true);

        // The MATRIX scale type is what makes the matrix set in onPullProgress apply to the
        // drawable.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        matrix = new Matrix();

        imageView.setImageMatrix(matrix);

        // Two full turns about the view centre every 1200 ms, restarting repeatedly until
        // resetRotation clears it.
        rotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(interpolator);
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    public void updatePivot(final Drawable arrayDrawable) {
        if (null != arrayDrawable) {
            // The pivot is the drawable centre, e.g. a 48x37 drawable gives 24 and 19 (18.5
            // rounded). A null drawable keeps the previous pivot, which starts at 0,0.
            pivotX = Math.round(arrayDrawable.getIntrinsicWidth() / 2f);
            pivotY = Math.round(arrayDrawable.getIntrinsicHeight() / 2f);
        }
    }

    @Override
    protected int getDefaultDrawableResId() {
        return R.drawable.default_ptr_rotate;
    }

    @Override
    protected void onPullProgress(float scaleOfLayout) {
        // Pulling
        float angle;
        // With the default mapping, each unit of scale adds 90 degrees, so 0.5 gives 45 and 2
        // gives 180. Otherwise the angle stays 0 up to scale 0.5, then rises to 180 at scale 1 and
        // is clamped there, e.g. 0.75 gives 360*0.75-180 = 90.
        if (useHalfRange) {
            angle = 90.0f * scaleOfLayout;
        } else {
            float halfAngle = MAX_ROTATION * scaleOfLayout;
            angle = Math.max(0f, Math.min(MAX_ROTATION, halfAngle * 2f - MAX_ROTATION));
        }

        matrix.setRotate(angle, pivotX, pivotY);
        imageView.setImageMatrix(matrix);
    }

    @Override
    protected void startRotation() {
        imageView.startAnimation(rotateAnimation);
    }

    @Override
    protected void resetRotation() {
        imageView.clearAnimation();
        resetMatrix();
    }

    @Override
    protected void onPullStarted(){};

    @Override
    protected void onReleaseStarted(){};

    private void resetMatrix() {
        if (null != matrix) {
            matrix.reset();
            imageView.setImageMatrix(matrix);
        }
    }
}
