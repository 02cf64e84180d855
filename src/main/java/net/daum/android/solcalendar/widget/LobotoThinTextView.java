/*
 * Sets DisplayUtils' thin typeface on a TextView in the three-argument constructor. Both shorter
 * constructors chain into it, and it runs after super, so it overrides any typeface given in XML.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.daum.android.solcalendar.util.DisplayUtils;

public class LobotoThinTextView extends TextView {

	public LobotoThinTextView(Context context) {
		this(context, null);
	}

	public LobotoThinTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LobotoThinTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeface(DisplayUtils.getThinTypeface(context));
	}
}
