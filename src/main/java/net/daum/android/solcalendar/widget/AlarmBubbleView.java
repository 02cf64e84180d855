/*
 * A BubbleView holding at most five alarm bubbles: initDimensions sets that cap, reaching it shows
 * a short toast, and clicking a bubble removes it. Duplicates are found by items.contains and get
 * no reaction in this class. A removed bubble is switched to mode 3, the text-plus-close-icon
 * style, and added back as a child view. Bubbles are laid out again whenever the view is attached.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CalendarEvent;

public class AlarmBubbleView extends BubbleView {

	private final int maxCount = 5;

	public AlarmBubbleView(Context context) {
		super(context);
	}

	public AlarmBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initDimensions() {
		super.initDimensions();
		setMaxCount(maxCount);
	}

	@Override
	public boolean containsItem(CalendarEvent item) {
		return items.contains(item);
	}

	@Override
	public void onBubbleLimitReached() {
		Toast.makeText(getContext(), R.string.event_alarm_exceed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDuplicateItem() {

	}

	@Override
	public void onBubbleClicked(Bubble bubble) {
		removeBubble(bubble);
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		layoutBubbles();
	}

	@Override
	public void onBubbleRemoved(Bubble bubble) {
		bubble.setMode(3);
		addView(bubble);
	}
}
