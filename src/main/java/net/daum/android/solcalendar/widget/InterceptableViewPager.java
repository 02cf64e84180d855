/*
 * Extends ViewPager with a switch. When the switch is off, the pager never intercepts touch
 * events, so they pass on to its child views instead of being taken over by the pager's own
 * intercept logic.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InterceptableViewPager extends ViewPager {
	
	private boolean pagingEnabled = true;
	
	public InterceptableViewPager(Context context) {
		super(context);
	}

	public InterceptableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    if (this.pagingEnabled) {
	        return super.onInterceptTouchEvent(event);
	    }

	    return false;
	}

	public void setPagingEnabled(boolean b) {
	    this.pagingEnabled = b;
	}
}
