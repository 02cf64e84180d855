/*
 * A frame that inflates a row of six font size buttons and attaches a FontSizeClickListener to
 * each. All three constructors run setupViews, so the buttons are wired however the view is
 * created. setFontSize records the size and marks the child tagged with that size as selected. The
 * listener registered through setListener is kept in the listener field.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.daum.android.solcalendar.R;

public class FontSizePicker extends FrameLayout{
	FontSizeListener listener;
	private int fontSize;
	static final int[] fontSizeButtonIds = { R.id.font_size_1, R.id.font_size_2
												, R.id.font_size_3, R.id.font_size_4
												, R.id.font_size_5, R.id.font_size_6 };

	public FontSizePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews(context);
	}

	public FontSizePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}

	public FontSizePicker(Context context) {
		super(context);
		setupViews(context);
	}

	private void setupViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.font_size_picker, this, true);
		for (int id : fontSizeButtonIds) {
			View v = findViewById(id);
			// Stops at the first button id missing from the inflated layout, so the buttons after
			// it get no click listener.
			if (v == null) {
				break;
			}
			v.setOnClickListener(new FontSizeClickListener(this));
		}

	}

	public void setFontSize(int font) {
		fontSize = font;
		// Buttons are found by a String tag, so setFontSize(14) selects the child tagged "14"; a
		// size with no matching tag is still stored but selects nothing.
		View v = findViewWithTag(String.valueOf(font));
		if(v!= null){
			v.setSelected(true);
		}
	}
	
	public void setListener(FontSizeListener listener) {
		this.listener = listener;
	}



}
