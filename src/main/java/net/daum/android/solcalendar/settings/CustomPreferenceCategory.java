/*
 * A preference category whose header row can be hidden and whose widget button sends clicks to an
 * optional listener. setVisibility stores the value and calls notifyChanged so the row rebinds.
 * onBindView then applies the stored visibility and attaches the click handler on each bind.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import net.daum.android.solcalendar.R;

public class CustomPreferenceCategory extends PreferenceCategory {

    private int mVisibility = View.VISIBLE;
    private OnWidgetClickListener mOnWidgetClickListener;

    public interface OnWidgetClickListener{
        void onClick(View v);
    }

    public void setOnWidgetClickListener(OnWidgetClickListener l){
        mOnWidgetClickListener = l;
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibility(int v){
        mVisibility = v;
        notifyChanged();
    }

    public int getVisibility(){
        return mVisibility;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View btn = view.findViewById(R.id.widget_btn);

        // In layouts without a widget_btn, the whole row becomes the click target.
        if(btn == null) btn = view;

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives
                // clicks, and a null listener makes the click a no-op.
                if(mOnWidgetClickListener != null)
                    mOnWidgetClickListener.onClick(v);
            }
        });

        view.setVisibility(mVisibility);

    }

}
