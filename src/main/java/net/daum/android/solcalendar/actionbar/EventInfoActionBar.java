/*
 * Builds the event detail screen's single-mode action bar with an up button and an edit button and
 * no title text. Clicks map to the public codes ACTION_UP and ACTION_EDIT through performAction,
 * and getEditButton hands out the edit button.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.daum.android.solcalendar.R;

public class EventInfoActionBar extends ActionBar implements View.OnClickListener {
    /**
     * 이전 화면으로 이동
     */
    public static final int ACTION_UP = 1;
    /**
     * Edit 모드로 전환
     */
    public static final int ACTION_EDIT = 2;

    private ImageButton mEditButton;

    private ImageButton mUpButton;

    View mActionView;

    public EventInfoActionBar(Context activity) {
        super(activity);
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.actionbar_layout_eventinfo, null);
        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mUpButton = (ImageButton) view.findViewById(R.id.actionbar_up);
        mEditButton = (ImageButton) view.findViewById(R.id.actionbar_edit);
        mUpButton.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        addActionMode(1, mActionView);
    }

    /**
     * This bar has no title view, so title changes are ignored.
     */
    @Override
    public void onTitleChange(String... title) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_edit:
                performAction(ACTION_EDIT);
                break;
            case R.id.actionbar_up:
                performAction(ACTION_UP);
                break;
            default:
                break;
        }
    }

    public ImageButton getEditButton() {
        // Null until onCreatedView has run.
        return mEditButton;
    }
}
