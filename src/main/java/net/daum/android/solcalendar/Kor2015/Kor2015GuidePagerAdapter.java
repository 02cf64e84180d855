/*
 * Feeds a ViewPager with one centered TextView per string in PAGES. The pager asks instantiateItem
 * for each page and keys it by the view itself, then hands that same view back to destroyItem for
 * removal. Only the pager is kept, for its context.
 */
package net.daum.android.solcalendar.Kor2015;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.daum.android.solcalendar.R;

/**
 * The holiday guide's pages, one text each (the guide opens on the last). They are plain views, so
 * the fragment manager goes unused.
 */
class Kor2015GuidePagerAdapter extends PagerAdapter {
    private static final int[] PAGES = { R.string.korea_2015_guide_page1, R.string.korea_2015_guide_page2,
            R.string.korea_2015_guide_page3 };

    private final ViewPager viewPager;

    Kor2015GuidePagerAdapter(ViewPager viewPager, FragmentManager fragmentManager) {
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        // There are three pages, so positions run from 0 to 2 and index PAGES directly.
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(viewPager.getContext());
        page.setGravity(Gravity.CENTER);
        page.setText(PAGES[position]);
        // The adapter has to add the page to the container itself; the pager only keeps the
        // returned key.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view as its own key.
        return view == object;
    }
}
