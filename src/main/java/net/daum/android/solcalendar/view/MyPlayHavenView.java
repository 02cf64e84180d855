/*
 * A PlayHavenView subclass with the two standard view constructors; setExitBtnVisible forwards to
 * the parent's setExitButtonVisible.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.util.AttributeSet;

import com.playhaven.android.view.PlayHavenView;

public class MyPlayHavenView extends PlayHavenView {
    public MyPlayHavenView(Context context) {
        super(context);
    }

    public MyPlayHavenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExitBtnVisible(boolean isVisible) {
        super.setExitButtonVisible(isVisible);
    }
}
