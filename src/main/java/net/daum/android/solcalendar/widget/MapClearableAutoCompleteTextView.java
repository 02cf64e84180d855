/*
 * Sends an auto-complete field's clear behaviour through one ClearHelper. Touches reach the helper
 * first and fall back to normal dispatch if it doesn't consume them. Text changes go to the helper
 * in place of the superclass handler.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MapClearableAutoCompleteTextView extends ClearableAutoCompleteTextView {

	private ClearHelper clearHelper;

	public MapClearableAutoCompleteTextView(Context context) {
		super(context);
	}

	public MapClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnClearClickListener(OnClearClickListener onClearClickListener) {
		((ClearHelper)getHelper()).setOnClearClickListener(onClearClickListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return ((ClearHelper)getHelper()).dispatchTouch(this, event) || super.dispatchTouchEvent(event);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		((ClearHelper)getHelper()).onTextChanged(this, text);
	}
	
	private ClearHelper getHelper() {
		// Created on first use, so the helper exists even if these overrides run before this
		// class's constructor body.
		if (clearHelper == null) {
			clearHelper = new ClearHelper(this);
		}
		return clearHelper;
	}
}
