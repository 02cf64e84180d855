/*
 * Builds one page of the four-page update pager. It reads the page index from its arguments,
 * inflates that page's layout and, where the layout has them, sets the page's image and title
 * text. The image is resized so it takes the same share of the current display that it would take
 * on a 720x1280 screen.
 */
package net.daum.android.solcalendar.view.update;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class ContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The index comes from UpdatePagerAdapter.getItem and runs from 0 to 3, matching the
        // length of each of the three arrays below.
        final int id = getArguments().getInt(UpdatePagerAdapter.FRAGMENT_INDEX);
        getResources().getStringArray(R.array.updatelayer_labels);
        final int images[] = new int[] { 0,
                R.drawable.update_img_addevent01,
                R.drawable.update_img_addevent02,
                R.drawable.update_img_addevent03 };
        final int text[] = new int[] { R.string.pg1_title,
                R.string.pg2_title,
                R.string.pg3_title,
                R.string.pg4_title };

        // Pages 1 and 2 share one layout, while pages 0 and 3 each have their own.
        final int layouts[] = new int[] {
                R.layout.update_content_layout_pager_1,
                R.layout.update_content_layout_pager_2_3,
                R.layout.update_content_layout_pager_2_3,
                R.layout.update_content_layout_pager_4,
        };

        int resId = layouts[id];
        View v = inflater.inflate(resId, container, false);

        ImageView imgView = (ImageView)v.findViewById(R.id.main_view);
        TextView textView = (TextView)v.findViewById(R.id.update_text);

        if(imgView != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            imgView.setImageResource(images[id]);
            int height = imgView.getDrawable().getIntrinsicHeight();
            int width = imgView.getDrawable().getIntrinsicWidth();

            float DpHeight = CommonUtils.convertPixelToDip(getActivity(), height);
            float DpWidth = CommonUtils.convertPixelToDip(getActivity(), width);

            // scale relative to a 720x1280 reference screen
            height = (int)DpHeight * 2;
            width = (int)DpWidth * 2;
            // The cast binds before the multiply, so the dip size is truncated and then doubled.
            // Example: a 300 dip tall image becomes 600, and on a 1920 pixel tall display it gets
            // 1920 * 600 / 1280 = 900 pixels.
            imgView.getLayoutParams().height = (int)(display.getHeight() * (height/1280.0));
            imgView.getLayoutParams().width = (int)(display.getWidth() * (width/720.0));


        }
        if(textView != null) {
            textView.setText(text[id]);
        }
        return v;
    }

    @Override
    public View getView() {
        return super.getView();
    }

}
