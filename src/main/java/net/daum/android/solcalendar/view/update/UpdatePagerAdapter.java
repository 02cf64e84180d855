/*
 * Supplies the update pager with a fixed four pages, each a new ContentFragment that learns its
 * position through the FRAGMENT_INDEX argument.
 */
package net.daum.android.solcalendar.view.update;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class UpdatePagerAdapter extends FragmentPagerAdapter {

    public static final String FRAGMENT_INDEX = "f_idx";

    public UpdatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
        Bundle bundle = new Bundle();
        ContentFragment fragment = new ContentFragment();
        bundle.putInt(FRAGMENT_INDEX, pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay equal to the length of ContentFragment's image, text and layout arrays, which
        // are indexed by position.
        return 4;
    }

}
