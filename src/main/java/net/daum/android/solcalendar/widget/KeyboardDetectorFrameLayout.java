/*
 * Tells registered listeners whether a keyboard is shown or hidden, using two sources. A large gap
 * between the height the parent offers and the current height is reported with type -2. The
 * hard-keyboard field of a configuration change is reported with type -1. A status equal to the
 * last one reported is dropped.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.daum.android.solcalendar.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class KeyboardDetectorFrameLayout extends FrameLayout{

	private static final String TAG = KeyboardDetectorLinearLayout.class.getSimpleName();
	
	private List<FrameKeyboardListener> listeners; 
	private int keyboardStatus = -1;
	
	public KeyboardDetectorFrameLayout(Context context) {
		this(context, null);
	}

	public KeyboardDetectorFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyboardDetectorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		listeners = new ArrayList<FrameKeyboardListener>();
		init();
	}
	
	void init() {
	}

	public void addKeyboardListener(FrameKeyboardListener listener) {
		listeners.add(listener);
	}
	
	// Status 1 means shown, 2 means hidden
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int actualHeight = getHeight();
		// Gaps under 200px are ignored. Example: current 1000 and proposed 700 means the view is
		// shrinking, so status 1. Before the first layout getHeight is 0, so a first pass offering
		// 200px or more reports 2.
		if (Math.abs(proposedHeight - actualHeight) >= 200) {
			Logger.d(TAG, "proposedheight :", proposedHeight, "actualHeight :", actualHeight);
			if (actualHeight > proposedHeight) {
				notifyKeyboardStatus(-2, 1);
			} else if(actualHeight < proposedHeight) {
				notifyKeyboardStatus(-2, 2);
			}
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 1 and 2 are Configuration.HARDKEYBOARDHIDDEN_NO and HARDKEYBOARDHIDDEN_YES, so "not
		// hidden" maps to shown.
		if (newConfig.hardKeyboardHidden == 1) {
			notifyKeyboardStatus(-1, 1);
		} else if (newConfig.hardKeyboardHidden == 2) {
			notifyKeyboardStatus(-1, 2);
		}
	}
	
	private void notifyKeyboardStatus(int type, int status) {
		// keyboardStatus starts at -1, so the first report always passes. Listeners run before the
		// new status is stored, and a listener added twice is called twice.
		if (keyboardStatus != status) {
			for (FrameKeyboardListener listener : listeners) {
				listener.onKeyboardStatusChanged(type, status);
			}
			keyboardStatus = status;
			Logger.d(TAG, "KeyBoard Type :", type, "Status :" , status == 1 ? "STATUS_SHOWN" : "STATUS_HIDDEN");
		}
	}
}
