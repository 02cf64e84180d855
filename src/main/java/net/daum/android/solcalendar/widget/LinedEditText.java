/*
 * A memo field that, on each draw, paints two faint vertical margin rules and a horizontal rule
 * under each line, then lets EditText draw the text over them. Rules continue below the text down
 * to the setMinLines count, spaced one line height apart. Links are auto-detected, and while the
 * field has no focus a tap on a link goes to LinkMovementMethod, so the link opens without
 * starting an edit.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DisplayUtils;

public class LinedEditText extends EditText {

	private Paint linePaint;
	private Paint marginPaint;
	private Rect lineBounds;
	private int minLines;

	public LinedEditText(Context context) {
		super(context);
		initView();
	}

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		Context context = getContext();
		setGravity(Gravity.TOP);
		setLineSpacing(DisplayUtils.spToPixel(context, 10.0f), 1);
		setBackgroundResource(R.drawable.comm_bg_memo);
		setPadding(
				DisplayUtils.dipToPixel(context, 19.0f), 
				DisplayUtils.dipToPixel(context, 5.0f), 
				DisplayUtils.dipToPixel(context, 10.0f), 
				0
		);
		
		lineBounds = new Rect();
		float strokeWith = DisplayUtils.spToPixel(context, 0.5f);

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0x3380A0C7);
		linePaint.setStrokeWidth(strokeWith);

		marginPaint = new Paint();
		marginPaint.setStyle(Paint.Style.STROKE);
		marginPaint.setColor(0x19FF0000);
		marginPaint.setStrokeWidth(strokeWith);

		setLinksClickable(true);
		setAutoLinkMask(Linkify.ALL);

		addTextChangedListener(new LinedTextWatcher(this));
	}

	@Override
	public void setMinLines(int minLines) {
		super.setMinLines(minLines);
		// Kept because onDraw needs the minimum to know how many rules to draw past the text.
		this.minLines = minLines;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Context context = getContext();
		int count = getLineCount();
		// One rule fewer than lines: with minLines 5 and 2 text lines, maxLine is 4. Rules 0 and 1
		// sit 10sp under their baselines, and rules 2 and 3 each step one line height further.
		int maxLine = Math.max(minLines, count) - 1;
		Paint paint = marginPaint;

		float marginLeft = DisplayUtils.spToPixel(context, 10.0f); 
		float marginRight = marginLeft + DisplayUtils.spToPixel(context, 1.5f);

		float height = getHeight();
		canvas.drawLine(marginLeft, 0, marginLeft, height, paint);
		canvas.drawLine(marginRight, 0, marginRight, height, paint);

		float y = 0;
		paint = linePaint;
		Rect r = lineBounds;
		getLineBounds(0, r);

		// Taking away the left padding and adding the right padding stretches the rules across the
		// padded area.
		float startX = r.left - getPaddingLeft();
		float margin = DisplayUtils.spToPixel(getContext(), 10.0f);
		float stopX = r.right + getPaddingRight();
		float lh = getLineHeight();
		// Lines past the text continue at the line height
		for (int i = 0; i < maxLine; i++) {
			if (i < count) {
				y = getLineBounds(i, r) + margin;
			} else {
				y += lh;
			}
			canvas.drawLine(startX, y, stopX, y, paint);
		}
		super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!hasFocus() && isLinkTouch(event)) {
			LinkMovementMethod.getInstance().onTouchEvent(this, getText(), event);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private boolean isLinkTouch(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Moves the touch into layout coordinates: relative to the padded text origin, then
			// shifted by the scroll.
			x -= getTotalPaddingLeft();
			y -= getTotalPaddingTop();
			x += getScrollX();
			y += getScrollY();

			Layout layout = getLayout();

			int line = findLineAt(layout, y);
			if (line >= 0) {
				int offset = layout.getOffsetForHorizontal(line, x);
				// An offset at the line end means the touch fell past that line's text, which
				// never counts as a link.
				if (layout.getLineEnd(line) > offset) {
					ClickableSpan[] links = getText().getSpans(offset, offset, ClickableSpan.class);
					return links != null && links.length > 0;
				}
			}
		}
		return false;
	}

	// Binary search for the line containing y, -1 if y is below the last line
	private int findLineAt(Layout layout, int y) {
		int high = layout.getLineCount();
		int low = -1;
		while (high - low > 1) {
			int guess = (high + low) / 2;
			if (layout.getLineTop(guess) > y) {
				high = guess;
			} else {
				low = guess;
			}
		}
		if (low < 0) {
			low = 0;
		} else if (layout.getLineBottom(low) <= y) {
			low = -1;
		}
		return low;
	}
}
