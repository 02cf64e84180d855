/*
 * Keeps one Bubble child per CalendarEvent and flows the bubbles left to right in rows, wrapping
 * before a right margin. Both measuring and layout run refreshLayout, which places the bubbles
 * from the shared cursor and then sizes the view's height from the row the cursor ends on. addItem
 * refuses an item when the child count has reached maxCount or when the subclass's containsItem
 * reports it. Otherwise it hands the new bubble to onBubbleRemoved rather than adding it as a
 * child here. Subclasses also supply the limit, duplicate and click reactions, and bubbleListener
 * hears about each change.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.model.CalendarEvent;
import net.daum.android.solcalendar.util.DisplayUtils;

public abstract class BubbleView extends RelativeLayout implements View.OnClickListener {
	
	protected List<CalendarEvent> items;
	/**
	 * Shared by layoutBubbles and both height calculations: after a layout pass x sits just past
	 * the last bubble plus a gap and y is the top of the last row.
	 */
	protected Point cursor = new Point(0, 0) ;
	protected int bubbleHeight;
	protected int leftPadding;
	protected int horizontalGap;
	protected int verticalGap;
	protected int originX = 0;
	protected int rightMargin = 20;
	protected int originY = 0;
	protected int leftMargin = 0;
	protected int topPadding;
	
	
	protected boolean dirty = false;
	protected BubbleListener bubbleListener;
	
	protected BubbleNameBuilder nameBuilder;
	
	public void setBubbleNameBuilder(BubbleNameBuilder bubbleNameBuilder) {
		nameBuilder = bubbleNameBuilder;
	}
	
	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions();
	}
	
	public BubbleView(Context context) {
		super(context);
		initDimensions();
	}
	
	public void initDimensions() {
		Context context = getContext();
		leftPadding = DisplayUtils.dpToPixel(context, 0f);
		verticalGap = DisplayUtils.dpToPixel(context, 3f);
		bubbleHeight = DisplayUtils.dpToPixel(context, 32f);
		topPadding = DisplayUtils.dpToPixel(context, 11.5f);
		leftMargin = DisplayUtils.dpToPixel(context, 9f);
		rightMargin = DisplayUtils.dpToPixel(context, 50f);
		horizontalGap = DisplayUtils.dpToPixel(context, 5.5f);
		// Calling this again replaces items with an empty list but leaves existing bubble children
		// in place.
		items = new ArrayList<CalendarEvent>();
	}
	
	public void refreshLayout() {
		layoutBubbles();
		setLayoutParamOfBubbleView();
	}

	/**
	 * Places the bubbles in rows, wrapping to the next row when a bubble
	 * would reach the right margin.
	 */
	public void layoutBubbles() {
		int nCount = getChildCount();

		cursor = new Point(leftMargin, topPadding);
		for (int nIndex = 0; nIndex < nCount; nIndex++) {
			// The wrap test uses the measured widths of this view and of each bubble, while the
			// layout call below sizes the bubble by its current width and height.
			int maxLeft = getMeasuredWidth() - rightMargin;
			View childView = getChildAt(nIndex);
			if (!(childView instanceof Bubble)) {
				continue;
			}
			int width = childView.getMeasuredWidth();

			// Example: with maxLeft 350 and leftMargin 9, a 200-px bubble fits at x 9 and moves x
			// to 209 plus the gap, so a following 150-px bubble would reach 359 plus the gap and
			// drops one bubbleHeight plus verticalGap lower. A first bubble that alone reaches
			// maxLeft still wraps, leaving the top row empty.
			if (cursor.x + width >= maxLeft) { // right most of parent view
				cursor.x = leftPadding + leftMargin;
				cursor.y += bubbleHeight + verticalGap;
			}

			int left = cursor.x;
			int top = cursor.y;
			childView.layout(left, top,
							 left + childView.getWidth(), top + childView.getHeight());
			
			cursor.x += width + horizontalGap;
		}
	}// layoutBubbles()

	public void setLayoutParamOfBubbleView() {
		ViewGroup.LayoutParams lp = null;
		try {
			lp = getLayoutParams();
			// Height is the top of the last row plus one bubble and a gap; it is written back only
			// when it differs, since setLayoutParams requests another layout and onLayout would
			// run this again.
			int hViewHeight = cursor.y + bubbleHeight + verticalGap;
			if (hViewHeight != lp.height) {
				lp.height = hViewHeight;
				setLayoutParams(lp);
			}
		} catch (Exception e) {
			LayoutParams rlp = (LayoutParams) getLayoutParams();
			int hViewHeight = cursor.y + bubbleHeight + verticalGap;
			if (hViewHeight != rlp.height) {
				rlp.height = hViewHeight;
				setLayoutParams(rlp);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Running after the parent's layout means the flow positions replace wherever
		// RelativeLayout rules placed the bubbles.
		refreshLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This runs before the parent measures, so the wrap uses widths left from the previous
		// measure pass.
		refreshLayout();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The spec is ignored: width is the screen width less 10dp, and height is cursor.y plus
		// one bubble height, without the trailing gap used for the layout parameters.
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public int measureWidth(int measureSpec) {
		int result = DisplayUtils.getScreenSize(getContext()).x;
		result -= DisplayUtils.dpToPixel(getContext(), 10f); 
		return result;
	}

	public int measureHeight(int measureSpec) {
		int result = cursor.y + bubbleHeight;
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof Bubble) {
			onBubbleClicked((Bubble) v);
		}
	}
	
	/**
	 * Compared against getChildCount in addItem, which counts every child, and against the item
	 * count in isOverflowing.
	 */
	private int maxCount = 20;

	public void setMaxCount(int count) {
		maxCount = count;
	}

	/**
	 * @param item
	 * 
	 *         아이템과 해당 bubble을 제거
	 */
	public void removeItem(CalendarEvent item) {
		// Only the first bubble whose item equals this one is removed, and the listener is told
		// even when nothing matched.
		removeBubbleView(item);
		items.remove(item);
		if (bubbleListener != null) {
			bubbleListener.onBubbleChanged();
		}

	}

	/**
	 * @param bubble
	 * 
	 *         bubble이 제거될 때
	 */
	public void removeBubble(Bubble bubble) {
		CalendarEvent item = bubble.getItem();
		removeItem(item);
	}

	/**
	 * @param items
	 *            추가할 아이템 목록
	 */
	public void addItems(List<? extends CalendarEvent> items) {
		// Each added item already notifies the listener through addItem, and one more notification
		// follows here, even for an empty list.
		for (CalendarEvent item : items) {
			addItem(item);
		}

		if (bubbleListener != null) {
			bubbleListener.onBubbleChanged();
		}
	}

	/**
	 * @param item
	 *            추가할 아이템
	 * @return 추가되었으면 true
	 */
	public boolean addItem(CalendarEvent item) {
		// The limit is checked before the duplicate test, so a full view reports
		// onBubbleLimitReached even for an item it already holds.
		boolean res = true;
		// 중복됬거나 너무 많은 경우에 대한 예외처리
		if (getChildCount() == maxCount) {
			onBubbleLimitReached();
			res = false;
		} else if (containsItem(item)) {
			onDuplicateItem();
			res = false;
		} else {
			items.add(item);
			onBubbleRemoved(createBubble(item));

			if (bubbleListener != null) {
				bubbleListener.onBubbleChanged();
			}
		}
		return res;
	}

	/**
	 * @param item
	 *            items에서는 bubble을 삭제하지 않음.
	 * @return 제거되었으면 true
	 */
	private boolean removeBubbleView(CalendarEvent item) {
		int totalCount = getChildCount();
		for (int i = 0; i < totalCount; i++) {
			View view = getChildAt(i);

			if (view != null) {
				if (view instanceof Bubble) {
					Bubble bubble = (Bubble) view;
					if (bubble.getItem().equals(item)) {
						removeView(bubble);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param item
	 * @return Bubble
	 */
	private Bubble createBubble(CalendarEvent item) {
		Bubble bubble = new Bubble(getContext(), nameBuilder);
		bubble.setItem(item);
		bubble.setClickable(true);
		bubble.setOnClickListener(this);
		return bubble;
	}

	public abstract void onBubbleLimitReached(); // bubble 을 너무 많이 추가하려고 할 때
	
	public abstract void onDuplicateItem(); // 추가하려는 bubble이 이미 존재하는 경우

	public abstract void onBubbleRemoved(Bubble bubble);

	public abstract boolean containsItem(CalendarEvent item);

	public abstract void onBubbleClicked(Bubble bubble);

	public void removeAllBubbles() {
		// Removing from the end keeps the lower indexes valid; non-Bubble children stay, and the
		// listener is not notified.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child instanceof Bubble) {
				removeView(child);
			}
		}
		items.clear();
	}

	public List<CalendarEvent> getItems() {
		// Returns the list itself, so changes made through it bypass the bubbles and the listener.
		return items;
	}
	
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}
	

	public boolean isOverflowing() {
		return getItemCount() > maxCount;
	}
	
	public void setBubbleListener(BubbleListener bubbleListener) {
		this.bubbleListener = bubbleListener;
	}
}
