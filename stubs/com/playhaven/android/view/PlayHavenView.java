// Stand-in for PlayHaven's ad view (an ad SDK no registry serves): an empty frame that loads and
// shows no ad, so it has no exit button to show or hide.
package com.playhaven.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayHavenView extends FrameLayout {
    public PlayHavenView(Context context) {
        super(context);
    }

    public PlayHavenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExitButtonVisible(boolean visible) {
        // nothing is drawn
    }
}
