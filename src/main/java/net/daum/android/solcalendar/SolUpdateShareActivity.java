/*
 * Shows an update guide screen with a paged list, a row of four index icons that highlights the
 * current page, and a tap-to-toggle row whose selected state decides whether the guide is marked
 * as confirmed. Leaving the screen always goes through nextStep, whether from the screen's own
 * action or the back key. nextStep records the confirmation only when that row is visible and
 * selected, then opens the calendar and finishes this activity.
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
import net.daum.android.solcalendar.util.UpdateHelper;
import net.daum.android.solcalendar.view.update.UpdatePagerAdapter;

public class SolUpdateShareActivity extends SolShareActivity {
    private static final String TAG = SolUpdateShareActivity.class.getSimpleName();
    private LinearLayout mStopView;
    private ViewPager mUpdataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_content_layout);
        initUI();
        Display display = getWindowManager().getDefaultDisplay();

        mStopView = (LinearLayout) findViewById(R.id.stop_view);
        // The layout may lack stop_view; nextStep repeats this null check before reading it.
        if (mStopView != null) {
            mStopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both children always share one selected state; nextStep reads only child 0.
                    if (mStopView.getChildAt(0).isSelected()) {
                        mStopView.getChildAt(0).setSelected(false);
                        mStopView.getChildAt(1).setSelected(false);
                    } else {
                        mStopView.getChildAt(0).setSelected(true);
                        mStopView.getChildAt(1).setSelected(true);
                    }
                }
            });
        }
        mUpdataList = (ViewPager) findViewById(R.id.update_list);
        if (mUpdataList != null) {
            // The pager takes 62.5% of the display height, so a 1280-pixel-tall display gives an
            // 800-pixel pager; the height is set before the adapter is attached, so the first
            // layout already uses it.
            mUpdataList.getLayoutParams().height = (int) (display.getHeight() * 0.625);
            // Neither the icon row nor its first four children are null-checked, so the layout
            // must provide at least four ImageViews there.
            final LinearLayout index = (LinearLayout) findViewById(R.id.update_icon);
            final ImageView icon1 = (ImageView) index.getChildAt(0);
            final ImageView icon2 = (ImageView) index.getChildAt(1);
            final ImageView icon3 = (ImageView) index.getChildAt(2);
            final ImageView icon4 = (ImageView) index.getChildAt(3);
            // Page 0 is shown first, so its icon is highlighted up front; the listener below only
            // repaints icons on later page changes.
            icon1.setImageResource(R.drawable.update_index_icon_select);
            UpdatePagerAdapter pagerAdapter = new UpdatePagerAdapter(getSupportFragmentManager());
            mUpdataList.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int position) {
                    DebugUtils.d(TAG, "onPageSelected=" + position);
                    DebugUtils.d(TAG, "index == null" + (index.getChildAt(position) == null));
                    // Each icon is highlighted only when the position equals its own index, so a
                    // position above 3 leaves all four unhighlighted.
                    icon1.setImageResource(position == 0 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                    icon2.setImageResource(position == 1 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                    icon3.setImageResource(position == 2 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                    icon4.setImageResource(position == 3 ? R.drawable.update_index_icon_select : R.drawable.update_index_icon);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            mUpdataList.setAdapter(pagerAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void nextStep() {
        // Confirmation needs all three conditions, so a hidden or missing stop row never confirms,
        // even if it was left selected.
        if (mStopView != null && mStopView.getVisibility() == View.VISIBLE && mStopView.getChildAt(0).isSelected()) {
            UpdateHelper.getInstance(getApplicationContext()).confirmGuide(1);
        }
        // The extra is added before launch, and finish() follows so this guide does not stay
        // behind the calendar.
        Intent intent = CalendarActivity.newLaunchIntent(this, 1, true);
        intent.putExtra("HISTORY_BACK", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the forward action, so the confirmation check and the
        // calendar launch happen either way.
        nextStep();
    }
}
