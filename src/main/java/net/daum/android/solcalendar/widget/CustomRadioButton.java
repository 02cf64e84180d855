/*
 * Custom radio button built as a horizontal row of an icon and a label, configured from the
 * CustomRadioButtonField styleable attributes. The checked state is the selected state of both
 * children, so selector drawables and color state lists can show it, and isChecked reads it back
 * from the icon. A RadioClickListener is attached as the click listener and is attached again
 * whenever setChecked runs.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import net.daum.android.solcalendar.Styleables;
import net.daum.android.solcalendar.util.DisplayUtils;

public class CustomRadioButton extends LinearLayout {

    private String tag = CustomRadioButton.class.getSimpleName();
    private ImageView icon;
    private TextView label;
    OnRadioCheckedChangeListener checkedListener;

    public CustomRadioButton(Context context) {
        super(context);
    }
    
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        icon = new ImageView(context);
        label = new TextView(context);
        
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CustomRadioButtonField);
        
        // Attribute indices used: 0 is the label text, 1 the text color, 2 the gap in dp between
        // icon and label (default 8), 3 the icon drawable, 4 the font size (default 15, in scaled
        // pixels as setTextSize takes it), and 5 whether the button starts checked (default
        // false).
        String labelString = a.getString(0);
        ColorStateList textColor = a.getColorStateList(1);
        int fontSize = a.getInteger(4, 15);
        int dp = a.getInteger(2, 8);
        Drawable drawable = a.getDrawable(3);
        boolean isSelected = a.getBoolean(5, false);
        
        label.setText(labelString);
        
        if (textColor == null) {
            label.setTextColor(Color.BLACK);
        } else {
            label.setTextColor(textColor);
        }
        label.setTextSize(fontSize);
        
        if(drawable != null) {
            icon.setImageDrawable(drawable);
        }
        
        setChecked(isSelected);
        
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams imageViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imageViewLayoutParam.gravity = Gravity.CENTER_VERTICAL;
        addView(icon, imageViewLayoutParam);
        LayoutParams textViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textViewLayoutParam.gravity = Gravity.CENTER_VERTICAL;
        // The dp gap becomes a pixel left margin on the label, which sets how far the text sits
        // from the icon.
        textViewLayoutParam.leftMargin = DisplayUtils.dpToPx(context, (float) dp);
        addView(label, textViewLayoutParam);
        
        setOnClickListener(clickListener);
        a.recycle();
    }

    public void setOnCheckedChangeListener(OnRadioCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    public void setRadioButton(int id) {
        icon.setImageResource(id);
    }

    /**
     * The click listener is detached while the selected state changes and then attached again.
     * This also puts the RadioClickListener back if another listener had replaced it.
     */
    public void setChecked(boolean isChecked) {
        setOnClickListener(null);
        icon.setSelected(isChecked);
        label.setSelected(isChecked);
        setOnClickListener(clickListener);
    }
    
    /**
     * Makes the same state change as setChecked but leaves the click listener untouched.
     */
    final void applySelected(boolean isSelected) {
        icon.setSelected(isSelected);
        label.setSelected(isSelected);
    }

    public void setTextColor(int id) {
       label.setTextColor(id);
    }

    public void setText(String labelString) {
        label.setText(labelString);
    }
    
    public void setText(int resId) {
        label.setText(resId);
    }

    public boolean isChecked() {
        return icon.isSelected();
    }

    /**
     * Field initializers run before constructor bodies, so this is already set when the
     * constructor calls setChecked and setOnClickListener.
     */
    private View.OnClickListener clickListener = new RadioClickListener(this);

}
