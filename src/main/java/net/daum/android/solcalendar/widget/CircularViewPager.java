/*
 * Turns a ViewPager into an endless loop by mapping large pager positions onto a smaller real page
 * count with modulo. setAdapter starts the pager at the real count times 100, whose real position
 * is 0, and fixes the offscreen limit at half the real count; outside callers cannot change it.
 * Page change listeners are wrapped in CircularPageChangeListener.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CircularViewPager extends InterceptableViewPager {

    public CircularViewPager(Context context) {
        super(context);
    }

    public CircularViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        
        int initItem = getInitialItem();
        setCurrentItem(initItem);
        super.setOffscreenPageLimit(getRealCount() / 2);
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        // nothing to do. CircularViewPager set offscreen page limit automatically.
    }
    
    public int getRealCurrentItem() {
        return getRealPosition(getCurrentItem());
    }

    // 더 짧은 거리로 이동할 수 있게 조절
    public void setCurrentCircularItem(int item) {
        
        // Picks the shorter way round. Example with 7 pages: going from real 1 to 6 gives diff 5,
        // which is over 3, so diff becomes -2 and the pager steps back two. Going from 6 to 0, -6
        // becomes 1.
        int diff = item - getRealCurrentItem();
        int count = getRealCount();
        
        if (diff > 0 && diff > (count / 2)) {
            diff -= count;
        } else if (diff < 0 && diff < (count / 2 * -1)) {
            diff += count;
        }

        int nextItem = diff + getCurrentItem();
        
        setCurrentItem(nextItem);
    }
    
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        
        // pass the new position on to the adapter
        getAdapter().b(null, item, null);
    }
    
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(new CircularPageChangeListener(this, listener));
    }

    private int getInitialItem() {
        int initPos = 0;
        
        if (getAdapter() instanceof CircularPagerAdapter) {
            int pageCount = ((CircularPagerAdapter) getAdapter()).getRealCount() * 100;
            initPos = pageCount;
        }
        
        return initPos;
    }
    
    public int getRealPosition(int position) {
        int realPosition = position % getRealCount();
        return realPosition;
    }

    /**
     * The real count comes from a CircularPagerAdapter when there is one, otherwise from the
     * adapter's plain page count.
     */
    private int getRealCount() {
        if (getAdapter() instanceof CircularPagerAdapter) {
            return ((CircularPagerAdapter) getAdapter()).getRealCount();
        } else {
            return getAdapter().getCount();
        }
    }

}
