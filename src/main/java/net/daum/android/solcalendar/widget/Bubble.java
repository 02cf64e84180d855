/*
 * Draws one calendar event as a label view that sets its own size. The constructor runs init for
 * fixed sizes, the close icon and the paint. setItem then formats and measures the event's name,
 * ellipsizes it to the text area and applies mode 1. setMode stores the mode and, once an item is
 * set, recolors, resizes and requests layout. Mode 3 draws left-aligned text with a close icon;
 * every other mode draws centered text.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.model.CalendarEvent;

public class Bubble extends View {

	private BubbleNameBuilder formatter;
	private String          text    = "";
	private int             textWidth;
	private TextPaint       textPaint;
	private Rect            textBounds  = new Rect();
	private CalendarEvent   item;
	private int             mode    = 1;
	private Bitmap closeIcon = null;
	private int             maxWidth;
	private int             minHeight;
	private int             width;
	private int             height;
	private int             textPadding;
	private int             textAreaWidth;
	private int             paddingLeft;
	private int             paddingRight;
	private int     iconGap;

	public Bubble(Context context, BubbleNameBuilder formatter) {
		super(context);
		this.formatter = formatter;
		init();
	}

	public void init() {
		maxWidth = DisplayUtils.dpToPx(getContext(), 160);
		minHeight = DisplayUtils.dpToPx(getContext(), 30);
		height = DisplayUtils.dpToPx(getContext(), 25);
		textPadding = DisplayUtils.dpToPx(getContext(), 20);

		closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.comm_ico_close);

		textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG |
				TextPaint.LINEAR_TEXT_FLAG);
		textPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 15));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
	}

	public void setItem(CalendarEvent item) {
		this.item = item;
		CharSequence itemText = formatter.buildName(item);
		iconGap = DisplayUtils.dpToPx(getContext(), item.getBubbleIconGap());
		paddingLeft = DisplayUtils.dpToPx(getContext(), item.getBubblePaddingLeft());
		paddingRight = DisplayUtils.dpToPx(getContext(), item.getBubblePaddingRight());
		textWidth = (int) (textPaint.measureText(itemText.toString()) + 0.5);
		textWidth = Math.max(textWidth, minHeight);
		// The text area is the measured text plus textPadding, clamped between minHeight and
		// maxWidth; at one pixel per dp, text measuring 100 gives min(120, 160) = 120, while 150
		// gives 160, and the ellipsize below cuts the text to fit.
		textAreaWidth = Math.min((int) textPaint.measureText(itemText.toString()) +
				textPadding, maxWidth);

		textAreaWidth = Math.max(textAreaWidth, minHeight);

		text = TextUtils.ellipsize(
				itemText, textPaint, textAreaWidth, TextUtils.TruncateAt.END).toString();

		// Bounds of the possibly shortened text set the mode-3 width and the close icon's x
		// position.
		textPaint.getTextBounds(text, 0, text.length(), textBounds);

		// Any mode set before setItem is overwritten here.
		setMode(1);
	}

	public void setMode(int mode) {
		this.mode = mode;
		// Without an item only the field changes, and the next setItem resets it to 1.
		if (item != null) {
			applyMode();
			updateSize();
			requestLayout();
		}
	}

	// Mode 3 shows the text left-aligned followed by a close icon
	private void applyMode() {
		textPaint.setColor(item.getBubbleTextColor(mode));
		setBackgroundResource(item.getBubbleBackground(mode));

		// With padding 10, text 80, gap 5, icon 24 and padding 10, mode 3 gives a width of 129;
		// other modes take textAreaWidth.
		width = mode == 3 ?
				paddingLeft + textBounds.width() + iconGap + closeIcon.getWidth() + paddingRight :
				textAreaWidth;
	}

	public int getMode() {
		return mode;
	}

	public CalendarEvent getItem() {
		return item;
	}

	public void updateSize() {
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The fixed width and height from applyMode and init replace whatever the parent's measure
		// specs allowed.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateSize();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if(mode == 3){
			// Both branches share one paint, so its alignment is reset on every draw.
			textPaint.setTextAlign(Paint.Align.LEFT);
			// The baseline is half the canvas height minus the mean of descent and ascent; ascent
			// -14 and descent 4 give height/2 + 5, which centers the glyphs vertically.
			canvas.drawText(text, paddingLeft,
					(int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f),
					textPaint);

			// The icon's x matches the width sum in applyMode, and its y centers it in the fixed
			// height.
			canvas.drawBitmap(closeIcon, paddingLeft + textBounds.width() + iconGap, (height - closeIcon.getHeight()) / 2, null);
		} else {
			textPaint.setTextAlign( Paint.Align.CENTER );
			canvas.drawText(text, canvas.getWidth() / 2,
					(int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f),
					textPaint);
		}
	}
}
