/*
 * A two-button preference that stores one of two string values taken from its XML attributes and
 * persists the chosen one as a string. Binding puts the values as tags on the toggle_1 and
 * toggle_2 buttons. When enabled, it selects the button matching the stored value, or the first
 * one, and fires that button's click. The button click handler is what marks the selection, asks
 * the change listener and persists the value. Tapping the row instead flips whichever button is
 * selected and saves the other button's value.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import net.daum.android.solcalendar.R;

public class TogglePreference extends Preference implements View.OnClickListener{
	private Button mToggleOne;
	private Button mToggleTwo;
	private String mValueOne;
	private String mValueTwo;

	private String mValue;

    public TogglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TogglePreference);
        // Indexes 0 and 1 are read as the first and second choice values; either is null if its
        // attribute is absent.
        mValueOne = a.getString(0);
        mValueTwo = a.getString(1);
        a.recycle();
    }
    
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	
    	mToggleOne = (Button)view.findViewById(R.id.toggle_1);
    	// Each button carries its value as its tag, which both click handlers read back to know
    	// what to persist.
    	mToggleOne.setTag(mValueOne);
    	mToggleTwo = (Button)view.findViewById(R.id.toggle_2);
    	mToggleTwo.setTag(mValueTwo);
    	
    	if(mToggleOne == null || mToggleTwo == null){
    		throw new IllegalArgumentException("TogglePreference has to have both toggle_1 and toggle_2 as view Id");
    	}
    	
    	if(isEnabled()){
    		mToggleOne.setOnClickListener(this);
    		mToggleTwo.setOnClickListener(this);
    		
    		Button selectedOne = null;
    		// With no stored value, an existing selection is kept; otherwise the first button is
    		// selected and clicked so its value goes through the listener and gets persisted.
    		if(mValue == null){
    			if(mToggleOne.isSelected() || mToggleTwo.isSelected()){
    			}else{
    				mToggleOne.setSelected(true);
    				mToggleOne.performClick(); // programmatically perform click
    			}
    		}else{
    			// Any stored value not matching the first choice, ignoring case, selects the
    			// second button; e.g. stored "b" with choices "A"/"B" picks the second.
    			if(mValueOne.equalsIgnoreCase(mValue)){
    				selectedOne = mToggleOne;
    			}else{
    				selectedOne = mToggleTwo;
    			}
    			selectedOne.setSelected(true);
    			selectedOne.performClick();
    		}
    	}else{
    		// If preference is disabled, both should be not selected
    		mToggleOne.setSelected(false);
    		mToggleTwo.setSelected(false);
    	}
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current mValue is the fallback if nothing was persisted.
        setValue(restorePersistedValue ? getPersistedString(mValue) : (String)defaultValue);
    }

    public void setValue(String value) {
        mValue = value;
        persistString(value);
    }
    
    public String getValue(){
    	return mValue;
    }

    // Called when preference container is clicked
    @Override
    protected void onClick() {
    	super.onClick();
    	
    	Button selectedToggle;
		Button unselectedToggle;
    	
    	// Flips the selection: e.g. with the first button selected, the second becomes selected
    	// and its tag is the value offered to the listener.
    	if(mToggleOne.isSelected()){
    		selectedToggle = mToggleOne;
    		unselectedToggle = mToggleTwo;
    	}else{
    		selectedToggle = mToggleTwo;
    		unselectedToggle = mToggleOne;
    	}
    	unselectedToggle.setSelected(true);
    	selectedToggle.setSelected(false);

    	String value = (String)unselectedToggle.getTag();
    	// The value is saved only if the change listener accepts it; the buttons are already
    	// flipped either way.
    	if(callChangeListener(value)){
    		setValue(value);
    	}
    }
    
    // Called when one of two is clicked
    @Override
	public void onClick(View v) {
    	// Any view other than the first button is treated as the second.
    	if(v == mToggleOne){
    		mToggleOne.setSelected(true);
    		mToggleTwo.setSelected(false);
    	}else{
    		mToggleOne.setSelected(false);
    		mToggleTwo.setSelected(true);
    	}
    	
    	Button currentToggle = (Button)v;
    	String value = (String)currentToggle.getTag();
    	if(callChangeListener(value)){
    		setValue(value);
    	}
	}
}
