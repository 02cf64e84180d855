/*
 * Update screen that reads an UpdateData from the launching intent's "json_data" extra and uses it
 * to set visibilities, size a pager and build index dots for the images. It reuses the parent's
 * share icons and click dispatch through initViews. It also replaces close so that, when the stop
 * option is visible and its first child is selected, the update is marked as stopped before the
 * screen finishes.
 */
package net.daum.android.solcalendar.updatelayer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.updatelayer.adapter.UpdatePagerAdapter;
import net.daum.android.solcalendar.updatelayer.model.UpdateData;
import net.daum.android.solcalendar.util.DensityUtil;
import net.daum.android.solcalendar.util.ShareStateStore;

public class SolUpdateShareActivity extends SolShareActivity {
    private static final String TAG2 = SolUpdateShareActivity.class.getSimpleName();
    LinearLayout stopView;

    private LinearLayout shareContainerLayout;
    private ViewPager updatePager;
    private UpdateData jsonData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_content_layout);

        // The extra is required, because every later use of jsonData assumes it is non-null.
        jsonData = (UpdateData)getIntent().getSerializableExtra("json_data");

        initViews();

        stopView = (LinearLayout) findViewById(R.id.stop_view);
        if(stopView != null) {
            stopView.setVisibility(jsonData.stopViewVisibility);
            stopView.setOnClickListener(new StopClickListener(this));
        }

        shareContainerLayout = (LinearLayout) findViewById(R.id.share_update_container_layout);
        shareContainerLayout.setVisibility(jsonData.shareVisibility);

        updatePager = (ViewPager) findViewById(R.id.update_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(updatePager != null) {
            Display display = getWindowManager().getDefaultDisplay();
            // Recomputed on every resume; for example, a 1600 px tall display gives a pager 1000
            // px high.
            updatePager.getLayoutParams().height = (int) (display.getHeight() * 0.625);

            LinearLayout indexIconView = (LinearLayout) findViewById(R.id.update_icon);
            indexIconView.removeAllViews();

            // Dots appear only for two or more images. The first dot added is selected because the
            // container is empty at that point, and later dots are not.
            if(jsonData.images.size()  > 1) {
                boolean isSelected;
                for(int idx = 0; idx < jsonData.images.size(); idx++) {
                    isSelected = (indexIconView.getChildCount() == 0);
                    addIndexIcon(indexIconView, isSelected);
                }
            }

            UpdatePagerAdapter adapter = new UpdatePagerAdapter(e(), getApplicationContext(), jsonData.images, jsonData.pageInfo, jsonData.id);
            //표시할 페이지가 없는 경우 닫는다 (방어코드)
            if(adapter.getValidCount() == 0) {
                // The id is marked as seen before close is called.
                ShareStateStore.getInstance(getApplicationContext()).markAsSeen(jsonData.id);
                close();
            }
            updatePager.setOnPageChangeListener(new PageChangeListener(this, indexIconView));
            updatePager.setAdapter(adapter);
        }
    }

    @Override
    public void close() {
        if(stopView != null) {
            if(stopView.getVisibility() == View.VISIBLE) {
                // The stop option's selected state is read from its first child, not from the
                // layout itself.
                if(stopView.getChildAt(0).isSelected()) {
                    ShareStateStore.getInstance(getApplicationContext()).markAsStopped(this.jsonData);
                }
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * add icon which indicate how many images
     * @param indexIconView
     * @param isSelected
     */
    private void addIndexIcon(LinearLayout indexIconView, boolean isSelected) {
        ImageView indexIcon = new ImageView(getApplicationContext());
        indexIcon.setImageResource(R.drawable.update_index_icon);
        indexIcon.setSelected(isSelected);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first, selected dot has no left padding; every later dot is spaced 13 dp from
        // the one before.
        indexIcon.setPadding((isSelected? 0 : DensityUtil.dpToPx(getApplicationContext(), 13.0F)),0, 0, 0);
        indexIcon.setLayoutParams(params);
        indexIconView.addView(indexIcon);
    }
}
