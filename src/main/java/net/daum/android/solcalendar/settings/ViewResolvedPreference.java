/*
 * Preference that applies a stored visibility to its row view each time the row is bound.
 * setVisibility records the value and calls notifyChanged so the row is bound again and onBindView
 * applies it; the default is VISIBLE.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class ViewResolvedPreference extends Preference {
	private int mVisibility = View.VISIBLE;

    public ViewResolvedPreference(Context context) {
        super(context);
    }

    public ViewResolvedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewResolvedPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        view.setVisibility(mVisibility);
    }
    
    /**
     * Takes View constants such as VISIBLE, INVISIBLE or GONE; the change shows only once the row
     * is rebound.
     */
    public void setVisibility(int visibility){
    	mVisibility = visibility;
    	notifyChanged();
    }
    
    public int getVisibility(){
    	return mVisibility;
    }
}
