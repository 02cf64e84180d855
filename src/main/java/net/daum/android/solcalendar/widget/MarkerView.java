/*
 * Draws a filled, anti-aliased circle in the paint colour and, when selected, the selected image
 * on top. setSelected resizes the view, through new LinearLayout parameters, and the oval bounds
 * to the selected or normal size, and when selected it plays a short scale-up.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.Styleables;
import net.daum.android.solcalendar.util.DisplayUtils;

public class MarkerView extends ImageView {

	public MarkerView(Context context, int color, boolean selected) {
		super(context);
		selectedSize = DisplayUtils.dipToPixel(context, 18.0f);
		normalSize = DisplayUtils.dipToPixel(context, 10.0f);
		setBackgroundResource(android.R.color.transparent);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		bounds = new RectF();
		// Runs last, because it writes to bounds, which must already exist.
		setSelected(selected);
	}

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleables.MarkerViewStyle);
		// These defaults are raw pixels, whereas the first constructor converts 18 and 10 from
		// dip.
		selectedSize = a.getDimensionPixelSize(0, 18);
		normalSize = a.getDimensionPixelSize(1, 10);
		setBackgroundResource(android.R.color.transparent);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// No colour is set here, so the paint keeps its default until setColor is called.
		bounds = new RectF();
		a.recycle();
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public int getSelectedSize() {
		return selectedSize;
	}

	@Override
	public void setSelected(boolean selected) {
		Context context = getContext();
		int size = selected ? selectedSize : normalSize;
		setLayoutParams(new LinearLayout.LayoutParams(size, size));
		bounds.right = size;
		bounds.bottom = size;
		
		if (selected) {
			setImageResource(R.drawable.comm_img_cal_selected);
			// Scales from 60% to 95% about the centre over 200ms with an overshoot.
			ScaleAnimation alphaAnimation = new ScaleAnimation(0.6f, 0.95f, 0.6f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.overshoot_interpolator));
			alphaAnimation.setDuration(200);
			setAnimation(alphaAnimation);
		} else {
			setImageDrawable(null);
			setAnimation(null);
		}
	}

	protected void onDraw(Canvas canvas) {
		// The oval is drawn before the image, so the selected image appears on top.
		canvas.drawOval(bounds, paint);
		super.onDraw(canvas);
	}

	/**
	 * These initialisers run before each constructor body, so the values stand only until a
	 * constructor assigns its own.
	 */
	int selectedSize = 18;
	int normalSize = 10;
	Paint paint;
	RectF bounds;
}
