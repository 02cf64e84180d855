/*
 * Builds a generic action bar from one layout holding two switchable panels: a general panel with
 * a title and a home button, and a menu panel with a title, close and setting buttons.
 * onCreatedView captures the views and must run before onViewCreated, which registers them as
 * action modes 1 and 2; mode 2 also includes the controller's menu view. Home and close switch
 * between the two modes, and setting sends an event through the CalendarController singleton. A
 * title change copies the first string into both panel titles.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.R;

public class DefaultActionBar extends ActionBar implements View.OnClickListener {
    TextView mTitleView;

    ImageButton mHomeBtn;

    View mActionView;

    View mActionMenuView;

    TextView mMenuTitieView;

    ImageButton mCloseBtn;

    ImageButton mSettingBtn;

    public DefaultActionBar(Context activity) {
        super(activity);
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with a null parent, so the view is attached nowhere here and is returned to the
        // caller.
        final View view = inflater.inflate(R.layout.actionbar_layout_default, null);

        mActionView = view.findViewById(R.id.actionbar_general_wrap);
        mTitleView = (TextView) view.findViewById(R.id.actionbar_title);
        mHomeBtn = (ImageButton) view.findViewById(R.id.actionbar_home);
        mHomeBtn.setOnClickListener(this);

        mActionMenuView = view.findViewById(R.id.actionbar_menu_wrap);
        mMenuTitieView = (TextView) view.findViewById(R.id.actionbar_title_menu);
        mCloseBtn = (ImageButton) view.findViewById(R.id.actionbar_close);
        mSettingBtn = (ImageButton) view.findViewById(R.id.actionbar_setting);

        mCloseBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        addActionMode(1, mActionView);
        // The ids 1 and 2 must match the ones passed to changeMode in onClick.
        addActionMode(2, mActionMenuView, getController().getActionBarMenuView());
    }

    @Override
    public void onTitleChange(String... title) {
        // Title에 표시되는 값을 수정한다.
        if (mTitleView != null && title != null) {
            // Both titles get the same text, so the menu panel already shows the current title
            // when home switches to it.
            mTitleView.setText(title[0]);
        }

        // 메뉴 선택시 Title에 표시되는 값을 수정한다.
        if (mMenuTitieView != null && title != null) {
            mMenuTitieView.setText(title[0]);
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
            // Action Mode: General
            case R.id.actionbar_home:
                // Home moves to mode 2 and close moves back to mode 1; any other id falls through
                // to default and does nothing.
                changeMode(2, true);
                break;
            // Action Mode: Menu
            case R.id.actionbar_close:
                changeMode(1, true);
                break;
            case R.id.actionbar_setting:
                CalendarController.getInstance(mContext).sendEvent(4, 7);
                break;
            default:
                break;
        }
    }
}
