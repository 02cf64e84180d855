/*
 * Builds a single-mode popup action bar holding a title and an up button, registered as action
 * mode 1 once onCreatedView has captured the views. Pressing up reports action 5 through
 * performAction. A title change applies only a non-empty first string, so null or empty input
 * keeps the previous title.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import net.daum.android.solcalendar.R;

import org.apache.commons.lang.StringUtils;

public class DefaultPopupActionBar extends ActionBar implements View.OnClickListener {
    TextView mTitleView;

    ImageButton mCloseBtn;

    View mActionView;

    public DefaultPopupActionBar(Context activity) {
        super(activity);
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.actionbar_layout_default_popup, null);

        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mTitleView = (TextView) view.findViewById(R.id.actionbar_title);
        // The field named close holds the layout's up button, and its id is what onClick checks.
        mCloseBtn = (ImageButton) view.findViewById(R.id.actionbar_up);
        mCloseBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        addActionMode(1, mActionView);
    }

    @Override
    public void onTitleChange(String... title) {
        // StringUtils.isEmpty treats null and "" alike, so neither one clears the title.
        if (mTitleView != null && title != null && !StringUtils.isEmpty(title[0])) {
            mTitleView.setText(title[0]);
        }
    }

    /*--------------------------------------------------
     * 
     * Event handler
     * 
     *--------------------------------------------------*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_up:
                performAction(5);
                break;
            default:
                break;
        }
    }
}
