/*
 * Update notice screen on top of SolShareActivity: a ViewPager of update pages fills part of the
 * screen height, with a row of four indicator icons that highlight the selected page. Both
 * nextStep and the back key open the calendar and close this screen.
 */
package net.daum.android.solcalendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.view.update.UpdatePagerAdapter;

public class SolNewShareActivity extends SolShareActivity {
    private static final String TAG = SolNewShareActivity.class.getSimpleName();

    private ViewPager mUpdataList;
    private LinearLayout mStopView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.newest_content_layout);
        initUI();

        Display display = getWindowManager().getDefaultDisplay();

        mStopView = (LinearLayout) findViewById(R.id.stop_view);
        // The stop view is optional in the layout and hidden when present.
        if (mStopView != null) {
            mStopView.setVisibility(View.GONE);
        }

        mUpdataList = (ViewPager) findViewById(R.id.update_list);
        if (mUpdataList != null) {
            // The pager gets 62.5% of the display height; on a 1920-pixel-tall screen that is 1200
            // pixels.
            mUpdataList.getLayoutParams().height = (int) (display.getHeight() * 0.625);

            final LinearLayout index = (LinearLayout) findViewById(R.id.update_icon);
            // Exactly four indicator images are expected as the first four children of the
            // update_icon row.
            final ImageView icon1 = (ImageView) index.getChildAt(0);
            final ImageView icon2 = (ImageView) index.getChildAt(1);
            final ImageView icon3 = (ImageView) index.getChildAt(2);
            final ImageView icon4 = (ImageView) index.getChildAt(3);

            // The first icon starts selected to match the pager's initial page 0.
            icon1.setImageResource(R.drawable.update_index_icon_select);

            UpdatePagerAdapter updatePagerAdapter = new UpdatePagerAdapter(getSupportFragmentManager());
            mUpdataList.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    DebugUtils.d(TAG, "onPageSelected=" + position);
                    DebugUtils.d(TAG, "index == null" + (index.getChildAt(position) == null));
                    icon1.setImageResource(position == 0 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                    icon2.setImageResource(position == 1 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                    icon3.setImageResource(position == 2 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                    icon4.setImageResource(position == 3 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // The adapter is set after the listener, so later page changes update the icons.
            mUpdataList.setAdapter(updatePagerAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void nextStep() {
        Intent intent = CalendarActivity.newLaunchIntent(this, 1, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through nextStep, so leaving always opens the calendar.
        nextStep();
    }
}
