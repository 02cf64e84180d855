/*
 * Builds the calendar screen's action bar from one inflated layout that holds two switchable
 * panels: a general panel with a title, home and edit buttons, and a menu panel with its own
 * title, close and setting buttons. onCreatedView must run before onViewCreated, because
 * onViewCreated registers the view references captured there as action modes 1 and 2. All clicks
 * go through one listener. Home and close switch between the two modes, edit reports ACTION_EDIT
 * through performAction, and setting sends an event through the CalendarController singleton. A
 * title change writes the first string into both panel titles, so whichever panel is showing stays
 * current.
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

public class CalendarActionBar extends ActionBar implements View.OnClickListener {
    TextView mTitleView;

    ImageButton mHomeBtn;

    View mActionView;

    View mActionMenuView;

    TextView mMenuTitieView;

    ImageButton mCloseBtn;

    ImageButton mSettingBtn;

    /**
     * 수정화면 진입
     */
    public static final int ACTION_EDIT = 1;

    public CalendarActionBar(Context activity) {
        super(activity);
    }

    @Override
    public View onCreatedView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with a null parent, so the view is not attached to anything here; it is handed
        // back as the return value.
        final View view = inflater.inflate(R.layout.actionbar_layout_calendar, null);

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

        // The edit button is not kept in a field; only its click listener is needed.
        view.findViewById(R.id.actionbar_edit).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(ViewGroup parent, View view) {
        super.onViewCreated(parent, view);
        // Mode ids here must match those passed to changeMode in onClick. Mode 1 registers the
        // general panel, and mode 2 registers the menu panel plus the controller's menu view.
        addActionMode(1, mActionView);
        addActionMode(2, mActionMenuView, getController().getActionBarMenuView());
    }

    @Override
    public void onTitleChange(String... title) {
        // Title에 표시되는 값을 수정한다.
        if (mTitleView != null && title != null) {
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
                // Home opens mode 2 and close returns to mode 1, so the two buttons form a toggle
                // between the panels.
                changeMode(2, true);
                break;
            case R.id.actionbar_edit:
                performAction(ACTION_EDIT, null);
                break;
            // Action Mode: Menu
            case R.id.actionbar_close:
                changeMode(1, true);
                break;
            case R.id.actionbar_setting:
                // Setting goes through the CalendarController singleton rather than through
                // performAction like the edit button.
                CalendarController.getInstance(mContext).sendEvent(4, 7);
                break;
            default:
                break;
        }
    }
}
