/*
 * A LinearLayout whose onDraw draws nothing, so dividers are skipped while background and children
 * still draw.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

public class AnimationLinearLayout extends LinearLayout {
	
	private int offset = 0;
	
	public AnimationLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	}
}
