/*
 * Fills a container with share image buttons built from parallel arrays of schemes and icons, set
 * by setPack, which must run before makeShareIcon. Each button carries its scheme as its tag so
 * one shared click listener can tell which was tapped.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ScheduleShareHelper {

    /**
     * Left padding in pixels, truncated to int, placed before every button but the first; 19 until
     * setPack replaces it.
     */
    private float mMargin = (float) 19;
    private String[] mSchemePack;
    private int[] mSchemePackImg;

    /**
     * The arrays are parallel: image i belongs to scheme i, so both need the same length.
     */
    public void setPack(String[] schemePack, int[] schemePackImg, float margin) {
        this.mSchemePack = schemePack;
        this.mSchemePackImg = schemePackImg;
        this.mMargin = margin;
    }

    /**
     * Clears old buttons first so repeated calls don't stack. "sms" needs an SMS app, "mailto:"
     * always shows, other schemes need their app installed. The cap is checked with == after each
     * scheme, e.g. maxNum 3 with five installed apps gives three buttons.
     */
    public void makeShareIcon(Context ctx, ViewGroup mShareEventContainer, View.OnClickListener clickListener, int maxNum) {
        mShareEventContainer.removeAllViews();
        for (int i = 0; i < mSchemePack.length; i++) {
            if (mSchemePack[i].equals("sms")) {
                // isFirst comes from the child count, so the first button actually added gets no
                // padding even when earlier schemes were skipped.
                buildShareItem(ctx, mShareEventContainer, clickListener, mSchemePack[i], mSchemePackImg[i], CommonUtils.existAppWithSMSPackageName(ctx), mShareEventContainer.getChildCount() == 0);
            } else if (mSchemePack[i].equals("mailto:")) {
                buildShareItem(ctx, mShareEventContainer, clickListener, mSchemePack[i], mSchemePackImg[i], true, mShareEventContainer.getChildCount() == 0);
            } else {
                buildShareItem(ctx, mShareEventContainer, clickListener, mSchemePack[i], mSchemePackImg[i], false, mShareEventContainer.getChildCount() == 0);
            }
            if (mShareEventContainer.getChildCount() == maxNum) {
                break;
            }
        }
    }

    /**
     * isEssential skips the installed-app check; otherwise packName must name an installed app for
     * any button to be added.
     */
    public void buildShareItem(Context ctx, ViewGroup mShareEventContainer, View.OnClickListener clickListener, String packName, int imgRes, boolean isEssential, boolean isFirst) {
        if (isEssential || CommonUtils.existAppWithPackageName(ctx, packName)) {
            int paddingLeft = isFirst ? 0 : (int) mMargin;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ImageButton imgButton = new ImageButton(ctx);
            imgButton.setPadding(paddingLeft, 0, 0, 0);
            imgButton.setLayoutParams(lp);
            imgButton.setBackgroundColor(Color.TRANSPARENT);
            imgButton.setImageResource(imgRes);
            imgButton.setTag(packName);
            imgButton.setOnClickListener(clickListener);
            mShareEventContainer.addView(imgButton);
        }
    }
}
