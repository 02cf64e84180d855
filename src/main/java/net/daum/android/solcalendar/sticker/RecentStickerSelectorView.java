/*
 * Shows a horizontal bar of up to four sticker buttons followed by a "more" button, each centered
 * in an equal-width cell. When the view is built, and again on each notifyChangeStickrs call, it
 * asks the shared StickerHelper for recently used keys topped up from the first category, drops
 * every child and rebuilds the row. Taps go to one OnStickerItemClickListener: a sticker button
 * passes the key stored in its tag, and the last button calls onMoreClick.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import net.daum.android.solcalendar.R;

public class RecentStickerSelectorView extends LinearLayout {
    private static final int MAX_RECENT_STICKERS_SIZE = 4;
    Animation mAnimation;
    OnStickerItemClickListener mOnStickerItemClickListener;
    List<String> mRecentStickers;

    View.OnClickListener mStickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the sticker key set in createRecentStickerButtons, so each button
            // reports its own key.
            String sticker = (String) v.getTag();

            if (mOnStickerItemClickListener != null) {
                mOnStickerItemClickListener.onStickerItemClick(sticker);
            }
        }
    };

    View.OnClickListener mMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnStickerItemClickListener != null) {
                mOnStickerItemClickListener.onMoreClick();
            }
        }
    };

    /**
     * Field initializers run after super(context, attrs), so getContext() is already set here, and
     * mHelper exists before the constructor body calls notifyChangeStickrs.
     */
    final StickerHelper mHelper = StickerHelper.getInstance(getContext());

    public RecentStickerSelectorView(Context context) {
        this(context, null);
    }

    public RecentStickerSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);

        notifyChangeStickrs();
    }

    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);

        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
    }

    /**
     * Rebuilds from scratch; removeAllViews comes first so repeated calls do not stack extra
     * buttons.
     */
    public void notifyChangeStickrs() {
        mRecentStickers = mHelper.getRecentlyAndDefaultStickers();
        removeAllViews();
        createRecentStickerButtons();
    }

    public void show() {
        setVisibility(View.VISIBLE);

        // Restarts the loaded slide_up animation on every call, even if the bar is already
        // visible.
        startAnimation(mAnimation);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setOnStickerItemClickListener(OnStickerItemClickListener lis) {
        mOnStickerItemClickListener = lis;
    }

    void createRecentStickerButtons() {
        // The helper's list can hold more than four keys (with no recents it appends up to five
        // defaults), so only the first four become buttons.
        final int size = Math.min(mRecentStickers.size(), MAX_RECENT_STICKERS_SIZE);
        for (int i = 0; i < size; i++) {

            String sticker = mRecentStickers.get(i);
            LinearLayout wrap = new LinearLayout(getContext());
            wrap.setGravity(Gravity.CENTER);
            ImageButton btn = new ImageButton(getContext());
            btn.setTag(sticker);
            btn.setContentDescription(sticker);
            btn.setImageBitmap(mHelper.getStickerBitmapByKey(StickerHelper.IMAGME_TYPE_LARGE, sticker));
            btn.setBackgroundResource(R.drawable.comm_btn_sticker_background);
            btn.setOnClickListener(mStickerClickListener);
            wrap.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Width 0 with weight 1 splits the bar evenly; with four stickers, each of the five
            // cells gets a fifth of the width.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            addView(wrap, params);
        }

        // The more button is added after the loop in every case, even when the sticker list is
        // empty.
        ImageButton moreBtn = new ImageButton(getContext());
        moreBtn.setContentDescription(getContext().getString(R.string.agenda_more));
        moreBtn.setImageResource(R.drawable.comm_btn_sticker_more);
        moreBtn.setBackgroundResource(R.drawable.transparent);
        moreBtn.setOnClickListener(mMoreClickListener);
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setGravity(Gravity.CENTER);
        wrap.addView(moreBtn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        addView(wrap, params);
    }

    public interface OnStickerItemClickListener {
        public void onStickerItemClick(String key);

        public void onMoreClick();
    }
}
