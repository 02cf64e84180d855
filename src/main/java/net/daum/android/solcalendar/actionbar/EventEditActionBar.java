/*
 * Builds the event editing screen's single-mode action bar, with done and cancel buttons and a
 * title preset from a string resource. The done button starts hidden and can be reached from
 * outside only through getDoneButton. Its click reports action 5, and cancel reports action 3,
 * both through performAction.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class EventEditActionBar extends ActionBar implements View.OnClickListener {

    private ImageButton mDoneButton;

    private ImageButton mCancelButton;

    private Context mContext;

    private TextView mTitleView;

    private View mActionView;

    public EventEditActionBar(Context activity) {
        super(activity);
        mContext = activity;
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.actionbar_layout_event_edit, null);
        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mDoneButton = (ImageButton) view.findViewById(R.id.actionbar_done);
        // Hidden at creation, but its listener is still attached below, so it reports a click once
        // it is made visible.
        mDoneButton.setVisibility(View.GONE);
        mCancelButton = (ImageButton) view.findViewById(R.id.actionbar_cancel);
        mTitleView = (TextView) view.findViewById(R.id.actionbar_title);
        String title = mContext.getResources().getString(R.string.gnb_btn_write_des);
        // This preset title stays until onTitleChange receives at least one string.
        CommonUtils.setText(mTitleView, title);
        mDoneButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        return view;
    }

    public ImageButton getDoneButton() {
        // Returns null until onCreatedView has run.
        return mDoneButton;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        addActionMode(1, mActionView);
    }

    @Override
    public void onTitleChange(String... title) {
        // Ignores null or empty input, so the preset title stays in place.
        if (title != null && mTitleView != null && title.length > 0) {
            mTitleView.setText(title[0]);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_done:
                performAction(5);
                break;
            case R.id.actionbar_cancel:
                performAction(3);
                break;
            default:
                break;
        }
    }
}
