/*
 * Builds a centred row of icon and label and moves it through three calls from the list: onPull on
 * each drag step, refreshing when a refresh starts, and reset when the refresh ends or the pull is
 * dropped. Subclasses supply the drawable, its pivot and the motion through the abstract hooks.
 * pullStarted makes onPullStarted run only once per pull, until reset clears it.
 */
package net.daum.android.solcalendar.briefing.pulltorefresh.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.briefing.pulltorefresh.Mode;
import net.daum.android.solcalendar.briefing.pulltorefresh.Orientation;

/**
 * The header of a pull-to-refresh list: an icon the subclass turns and a label of the state
 * (pull, release, refreshing).
 */
public abstract class LoadingLayout extends FrameLayout {
    protected final ImageView imageView;
    protected final Interpolator interpolator = new LinearInterpolator();
    private final TextView label;
    private boolean pullStarted;

    public LoadingLayout(Context context, Mode mode, Orientation orientation, TypedArray attrs) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        // getDefaultDrawableResId and updatePivot are called from this constructor, before any
        // subclass field initialisers run, so their implementations cannot rely on the subclass's
        // own fields.
        Drawable drawable = context.getResources().getDrawable(getDefaultDrawableResId());
        imageView.setImageDrawable(drawable);
        updatePivot(drawable);
        row.addView(imageView);
        label = new TextView(context);
        label.setText(R.string.pull_to_refresh);
        row.addView(label);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public abstract void updatePivot(Drawable drawable);

    protected abstract int getDefaultDrawableResId();

    protected abstract void onPullProgress(float scaleOfLayout);

    protected abstract void startRotation();

    protected abstract void resetRotation();

    protected abstract void onPullStarted();

    protected abstract void onReleaseStarted();

    /** scale is the pulled height over the height that refreshes (1 and more release a refresh). */
    public final void onPull(float scale) {
        if (!pullStarted) {
            pullStarted = true;
            onPullStarted();
        }
        // The label switches at exactly 1: a scale of 0.99 still shows the pull text, and 1.0
        // shows the release text.
        label.setText(scale < 1f ? R.string.pull_to_refresh : R.string.release_to_refresh);
        onPullProgress(scale);
    }

    public final void refreshing() {
        label.setText(R.string.refreshing);
        // The release hook runs first, then the rotation starts.
        onReleaseStarted();
        startRotation();
    }

    public final void reset() {
        // Clearing the flag lets the next pull call onPullStarted again.
        pullStarted = false;
        label.setText(R.string.pull_to_refresh);
        resetRotation();
    }
}
