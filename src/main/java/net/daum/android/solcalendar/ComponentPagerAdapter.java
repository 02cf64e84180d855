package net.daum.android.solcalendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The pages of ComponentActivity: the event page and the task page, or only the page of the
 * activity's mode in exclusive mode. Every page gets the activity's extras as its arguments.
 */
class ComponentPagerAdapter extends FragmentPagerAdapter {
    private final ComponentActivity activity;
    private final Bundle extras;

    ComponentPagerAdapter(ComponentActivity activity, FragmentManager manager, Bundle extras) {
        super(manager);
        this.activity = activity;
        this.extras = extras;
    }

    @Override
    public Fragment getItem(int position) {
        return activity.createFragment(position, extras);
    }

    @Override
    public int getCount() {
        return activity.exclusiveMode ? 1 : 2;
    }

    /**
     * The pager names its first current page here (a page listener only hears later changes), so
     * the activity's mode follows the shown page from the start.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != activity.currentFragment) {
            activity.setMode(activity.exclusiveMode ? activity.mode : position);
        }
    }
}
