/*
 * A FrameLayout that tells registered listeners when a keyboard appears or disappears. onMeasure
 * infers the soft keyboard from a jump of at least 200 px in height. onConfigurationChanged reads
 * the hard keyboard flag. Both paths go through notifyKeyboardStatus, which remembers the last
 * status it reported and drops repeats, so listeners hear only transitions.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.util.DebugUtils;

public class KeyboardDetectorFrameLayout extends FrameLayout {

	private static final String TAG = KeyboardDetectorLinearLayout.class.getSimpleName();

	/**
	 * This is the minimum height change that counts as a keyboard, so that smaller resizes do not
	 * fire.
	 */
	private static final int MIN_KEYBOARD_HEIGHT_PX = 200;

	public static final int KEYBOARD_TYPE_HARD = -1;
	public static final int KEYBOARD_TYPE_SOFT = -2;

	public static final int STATUS_SHOWN = 1;
	public static final int STATUS_HIDDEN = 2;

	public interface OnKeyboardStatusChangeListener {
		void onKeyboardStatusChange(int keyboardType, int status);
	}

	/**
	 * -1 matches neither STATUS_SHOWN nor STATUS_HIDDEN, so the first notification is never
	 * suppressed.
	 */
	private int mCurrentStatus = -1;
	private List<OnKeyboardStatusChangeListener> mKeyboardListener = new ArrayList<OnKeyboardStatusChangeListener>();

	public KeyboardDetectorFrameLayout(Context context) {
		// Both shorter constructors chain to the three-argument one, so init runs exactly once.
		this(context, null);
	}

	public KeyboardDetectorFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyboardDetectorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	void init() {

	}

	public void addOnKeyboardStatusChangeListener(OnKeyboardStatusChangeListener lis) {
		mKeyboardListener.add(lis);
	}

	public void removeOnKeyboardStatusChangeListener(OnKeyboardStatusChangeListener lis) {
		mKeyboardListener.remove(lis);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The proposed height is what the parent offers now, and getHeight is the size from the
		// last layout. For example, going from 1200 to 800 is a 400 drop, which is reported as
		// shown. Going from 800 back to 1200 is reported as hidden. A change of 150 is ignored.
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		int actualHeight = getHeight();

		if (Math.abs(proposedheight - actualHeight) >= MIN_KEYBOARD_HEIGHT_PX) {
			DebugUtils.d(TAG, "proposedheight :", proposedheight, "actualHeight :", actualHeight);
			if (actualHeight > proposedheight) {
				notifyKeyboardStatus(KEYBOARD_TYPE_SOFT, STATUS_SHOWN);
			} else if (actualHeight < proposedheight) {
				notifyKeyboardStatus(KEYBOARD_TYPE_SOFT, STATUS_HIDDEN);
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any other hardKeyboardHidden value reports nothing.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			notifyKeyboardStatus(KEYBOARD_TYPE_HARD, STATUS_SHOWN);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			notifyKeyboardStatus(KEYBOARD_TYPE_HARD, STATUS_HIDDEN);
		}
	}

	private void notifyKeyboardStatus(int type, int status) {
		// Only the status is compared, not the type. So a soft SHOWN that follows a hard SHOWN is
		// suppressed.
		if (mCurrentStatus != status) {
			for (OnKeyboardStatusChangeListener listener : mKeyboardListener) {
				listener.onKeyboardStatusChange(type, status);
			}
			// The status is stored after the listeners run, and it is stored even if the list is
			// empty.
			mCurrentStatus = status;
			DebugUtils.d(TAG, "KeyBoard Type :", type, "Status :", status == STATUS_SHOWN ? "STATUS_SHOWN" : "STATUS_HIDDEN");
		}
	}
}
