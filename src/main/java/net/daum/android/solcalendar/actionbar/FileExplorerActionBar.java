/*
 * Builds the file explorer's single-mode action bar with a home button, a done button and a title
 * set from a load label resource. Done reports ACTION_DONE and home reports action 4, both through
 * performAction. Title changes are ignored, so the label set in onCreatedView stays.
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

public class FileExplorerActionBar extends ActionBar implements View.OnClickListener {

    /**
     * SAVE or LOAD 언급 없이 DONE으로 동일하게 동작한다.
     */
    public static final int ACTION_DONE = 1;

    private ImageButton mDoneButton;

    private ImageButton mPrevButton;

    private Context mContext;

    private TextView mTitleView;

    private View mActionView;

    public FileExplorerActionBar(Context activity) {
        super(activity);
        mContext = activity;
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.actionbar_layout_file_explorer, null);
        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mDoneButton = (ImageButton) view.findViewById(R.id.actionbar_done);
        // The previous button is the layout's home button, so onClick matches it by
        // R.id.actionbar_home.
        mPrevButton = (ImageButton) view.findViewById(R.id.actionbar_home);
        mTitleView = (TextView) view.findViewById(R.id.actionbar_title);
        // Nothing later replaces this title, because onTitleChange does nothing.
        String title = mContext.getResources().getString(R.string.preference_data_btn_label_load);
        CommonUtils.setText(mTitleView, title);
        mDoneButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        addActionMode(1, mActionView);
    }

    @Override
    public void onTitleChange(String... title) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_home:
                // Home reports action 4, a code not declared in this class, while done below uses
                // the public ACTION_DONE.
                performAction(4);
                break;
            case R.id.actionbar_done:
                performAction(ACTION_DONE);
                break;
            default:
                break;
        }
    }
}
