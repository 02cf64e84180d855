package net.daum.android.solcalendar.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a VerticalViewPager, like the support library's PagerAdapter does for the
 * horizontal one.
 */
public abstract class VerticalPagerAdapter {
	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	/** Adds the page for position to container and returns its key object. */
	public Object instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("instantiateItem must be overridden");
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("destroyItem must be overridden");
	}

	/** Height of the page as a fraction of the pager's height. */
	public float getPageHeight(int position) {
		return 1f;
	}

	/** Called after each change of the pager's pages. */
	public void finishUpdate(ViewGroup container) {
	}
}
