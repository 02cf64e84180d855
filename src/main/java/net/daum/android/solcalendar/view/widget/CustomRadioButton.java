/*
 * Provides a horizontal radio-style control made of an image followed by a text label. The checked
 * state is stored as the selected state of both children, so selector drawables and color lists in
 * the resources can react to it. isChecked reads back the image's selected state. Clicking does
 * not toggle anything: the listener is a plain click listener, and the caller decides when to call
 * setChecked.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class CustomRadioButton extends LinearLayout {
	private String TAG = CustomRadioButton.class.getSimpleName();
	private ImageView mRadioButton;
	private TextView mTextview;
	private View.OnClickListener mCheckedChangeListener;

	/**
	 * Creates the image and the label with no styled attributes, as the three-argument constructor
	 * does.
	 */
	public CustomRadioButton(Context context) {
		this(context, null, 0);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		mRadioButton = new ImageView(context);
		mTextview = new TextView(context);

		// Reads the CustomRadioButtonField attributes by index, in the order of that styleable.
		// The defaults are black text, size 15, a spacing of 8 and not checked.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomRadioButtonField);

		String title = a.getString(0);
		int textColor = a.getColor(1, 0xFF000000);
		// setTextSize with a plain number uses scaled-pixel units, so the default 15 means 15sp.
		int textSize = a.getInteger(4, 15);
		// Turned into the label's left margin through CommonUtils.convertDipToPixels.
		int radioPadding = a.getInteger(2, 8);
		Drawable radioDrawable = a.getDrawable(3);
		boolean isChecked = a.getBoolean(5, false);

		mTextview.setText(title);
		mTextview.setTextColor(textColor);
		mTextview.setTextSize(textSize);

		if (radioDrawable != null) {
			mRadioButton.setImageDrawable(radioDrawable);
		}

		setChecked(isChecked);

		setOrientation(LinearLayout.HORIZONTAL);

		LayoutParams radioParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		radioParam.gravity = Gravity.CENTER_VERTICAL;
		addView(mRadioButton, radioParam);

		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_VERTICAL;
		param.leftMargin = CommonUtils.convertDipToPixels(context,
				radioPadding);
		addView(mTextview, param);
		// Recycled only after every attribute has been read, as TypedArray requires.
		a.recycle();

	}

	/**
	 * Adds both children with LinearLayout's default params: no vertical centering, no margin, and
	 * no text or image applied.
	 */
	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mRadioButton = new ImageView(context);
		mTextview = new TextView(context);
		addView(mRadioButton);
		addView(mTextview);
	}

	/**
	 * Replaces the view's click listener; it does not change the checked state on its own.
	 */
	public void setOnCheckedChangeListener(View.OnClickListener listener) {
		mCheckedChangeListener = listener;
		this.setOnClickListener(mCheckedChangeListener);
	}

	public void setRadioButton(int resid) {
		mRadioButton.setImageResource(resid);
	}

	public void setChecked(boolean checked) {
		mRadioButton.setSelected(checked);
		mTextview.setSelected(checked);
	}

	public void setTextColor(int color) {
		mTextview.setTextColor(color);
	}

	public void setText(String text) {
		mTextview.setText(text);
	}

	public void setText(int id) {
		mTextview.setText(id);
	}

	/**
	 * Reflects only the image's selected state, which setChecked keeps equal to the label's.
	 */
	public boolean isChecked() {
		return mRadioButton.isSelected();
	}

}
