/*
 * Draws one run of text followed by a row of drawables, both centred vertically, in a view sized
 * to the screen width minus a styled right padding and to a styled height. Each added drawable
 * grows a width budget. When the text plus that budget no longer fits, the stored text is cut at
 * the first line of a narrower layout and given an ellipsis. onDraw paints the stored text and the
 * drawables without calling TextView's own drawing.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import net.daum.android.solcalendar.Styleables;
import net.daum.android.solcalendar.util.DisplayUtils;

import java.util.ArrayList;

public class ImageTextView extends TextView {

	private Layout layout;
	private float rightPadding;
	private int maxWidth;
	private float height;
	private ArrayList<Drawable> drawables;
	private String text;
	/**
	 * Width reserved for the drawables: each one's width plus 3dp, and 1dp more for each one added
	 * by resource id.
	 */
	int drawablesWidth = 0;
	private boolean dateMode = true;
	
	public ImageTextView(Context context) {
		this(context, null);
	}

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ImageTextViewStyle, 0, 0);
		height = (int) a.getDimension(0, 0);
		rightPadding = a.getDimension(1, 0);
		a.recycle();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		drawables = new ArrayList<Drawable>();
		maxWidth = displayMetrics.widthPixels - (int) rightPadding;
	}

	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		this.text = getText().toString();
		layout = createLayout(maxWidth);
	}

	public void setDrawable(int id) {
		Drawable draw = getContext().getResources().getDrawable(id);
		drawablesWidth += DisplayUtils.dipToPixel(getContext(), 1.0f);
		setDrawable(draw, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
	}

	public void setDrawable(Drawable d, int w, int h) {
		d.setBounds(0, 0, w, h); 
		drawables.add(d);
		drawablesWidth += w + DisplayUtils.dipToPixel(getContext(), 3.0f);
		// Text and drawables do not fit: cut the text at the first line and add an ellipsis
		if (maxWidth < getPaint().measureText(getText().toString()) + drawablesWidth) {
			layout = createLayout(Math.max(0, maxWidth - drawablesWidth));
			text = text.substring(0, Math.max(0, layout.getLineEnd(0) - 3));
			text = text + "...";
		} else {
			layout = createLayout((int) getPaint().measureText(getText().toString()));
		}
	}
	
	public void setDate(boolean dateMode) {
		this.dateMode = dateMode;
	}

	private Layout createLayout(int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				1.0f, 1.0f, false);
	}

	protected void onDraw(Canvas canvas) {
		canvas.save();
		int y = canvas.getHeight() / 2;
		getPaint().setColor(super.getTextColors().getDefaultColor());
		// Baseline is the centre minus the mean of ascent (negative) and descent: with y 20,
		// ascent -12 and descent 4 it is 24, which centres the glyphs.
		canvas.drawText(text, 0, (int) (y - (getPaint().descent() + getPaint().ascent()) / 2), getPaint());
		
		int w = (int) getPaint().measureText(text) + DisplayUtils.dipToPixel(getContext(), 3.0f);
		canvas.restore();
		if (drawables.size() != 0) {
			for (Drawable d : drawables) {
				canvas.save();
				// Bounds start at the origin, so this translate places each drawable after the
				// text and centres it on y; the next one starts one intrinsic width further on.
				canvas.translate(w, y - (d.getIntrinsicHeight() / 2));
				d.draw(canvas);
				w += d.getIntrinsicWidth();
				canvas.restore();
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The specs are ignored, so the view always asks for maxWidth by the styled height.
		setMeasuredDimension(maxWidth, (int) height);
	}
}
