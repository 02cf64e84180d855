/*
 * Acts as a Checkable row that mirrors its checked state onto descendants: setChecked passes the
 * state to every Checkable found under it and sets the selected state on itself and on every other
 * found view. The descendants are gathered once, after inflation, so views added later are not
 * updated.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked;
	private List<Checkable> checkables;
	private List<View> plainViews;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLists(attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLists(attrs);
	}

	public CheckableRelativeLayout(Context context, int defStyle) {
		super(context);
		initLists(null);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		
		for (Checkable c : checkables) {
			c.setChecked(checked);
		}
		
		setSelected(checked);
		
		for (View v : plainViews) {
			v.setSelected(checked);
		}

	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			collectViews(getChildAt(i));
		}
	}
	
	private void initLists(AttributeSet attrs) {
		checked = false;
		checkables = new ArrayList<Checkable>(5);
		plainViews = new ArrayList<View>(5);
	}


	private void collectViews(View v) {
		
		// A Checkable ViewGroup is still walked, so Checkables nested inside it are collected as
		// well.
		if (v instanceof Checkable) {
			checkables.add((Checkable) v);
		} else {
			plainViews.add(v);
		}
		
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				collectViews(vg.getChildAt(i));
			}
		}
	}
	
}
