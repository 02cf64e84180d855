/*
 * A LinearLayout that detects keyboard visibility and tells the added listeners. Height jumps of
 * 200 px or more seen in onMeasure mean the soft keyboard opened (shrink) or closed (grow).
 * Configuration changes give the hard keyboard state. Every report passes through
 * notifyKeyboardStatus, which forwards a status only when it differs from the last one sent.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.util.DebugUtils;

public class KeyboardDetectorLinearLayout extends LinearLayout {

	private static final String TAG = KeyboardDetectorLinearLayout.class.getSimpleName();

	private static final int MIN_KEYBOARD_HEIGHT_PX = 200;

	public static final int KEYBOARD_TYPE_HARD = -1;
	public static final int KEYBOARD_TYPE_SOFT = -2;

	public static final int STATUS_SHOWN = 1;
	public static final int STATUS_HIDDEN = 2;

	public interface OnKeyboardStatusChangeListener {
		void onKeyboardStatusChange(int keyboardType, int status);
	}

	/**
	 * The starting value -1 is neither status, so the first report always reaches the listeners.
	 */
	private int mCurrentStatus = -1;
	private List<OnKeyboardStatusChangeListener> mKeyboardListener = new ArrayList<OnKeyboardStatusChangeListener>();

	/**
	 * Unlike the frame variant, there is no defStyle constructor, and each constructor calls init
	 * itself.
	 */
	public KeyboardDetectorLinearLayout(Context context) {
		super(context);
		init();
	}

	public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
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

		// If the measure spec size is 700 and the current height is 1000, the 300 px shrink counts
		// as the soft keyboard being shown. An equal height can never reach the threshold.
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
		// Values other than YES and NO, such as undefined, leave the state untouched.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			notifyKeyboardStatus(KEYBOARD_TYPE_HARD, STATUS_SHOWN);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			notifyKeyboardStatus(KEYBOARD_TYPE_HARD, STATUS_HIDDEN);
		}
	}

	private void notifyKeyboardStatus(int type, int status) {
		// Hard and soft share one status field, so a switch between keyboard types with the same
		// status produces no callback.
		if (mCurrentStatus != status) {
			for (OnKeyboardStatusChangeListener listener : mKeyboardListener) {
				listener.onKeyboardStatusChange(type, status);
			}
			mCurrentStatus = status;
			// Any status other than STATUS_SHOWN is logged as hidden.
			DebugUtils.d(TAG, "KeyBoard Type :", type, "Status :", status == STATUS_SHOWN ? "STATUS_SHOWN" : "STATUS_HIDDEN");
		}
	}
}
