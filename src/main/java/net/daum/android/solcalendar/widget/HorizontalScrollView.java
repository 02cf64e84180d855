/*
 * A HorizontalScrollView that forwards each scroll position change to one optional listener set
 * through setOnScrollChangeListener.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    /** Declared here, as the inherited View.OnScrollChangeListener would otherwise take the name. */
    public interface OnScrollChangeListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    /**
     * A single listener slot: setting a new listener replaces the old one, and null stops
     * forwarding.
     */
    private OnScrollChangeListener scrollListener;
    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.scrollListener = listener;
    }


    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        // Runs after the superclass has handled the change, and passes the new and previous
        // offsets through unchanged.
        if(scrollListener != null) {
            scrollListener.onScrollChanged(newX, newY, oldX, oldY);
        }
    }
}
