/*
 * Builds a ViewPager's pages for one pack, and instantiateItem picks one of three layouts. The
 * default pack collects every category's keys from StickerHelper into one scrolling grid. A pack
 * without sticker ids shows one preview image. A pack with ids lays them out eight to a page in
 * rows of four. Each tile's TileClickListener passes its key to the registered listener, and the
 * preview passes null; pages are built fresh and removed in destroyItem.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.widget.HttpImageView;

/**
 * The picker's pages for one pack: the built-in stickers on one scrolling page, a downloaded pack's
 * stickers (images from StickersContentProvider) eight to a page, or, for a pack not downloaded
 * yet, its preview image. A tap hands the sticker's key, or null for the preview, to the listener.
 */
class StickerAdapter extends PagerAdapter {
    interface OnStickerClickListener {
        void onStickerClick(String sticker);
    }

    private static final int COLUMNS = 4;
    private static final int PER_PAGE = 8;

    private final StickerPack pack;
    private final String[] stickerIds;
    private OnStickerClickListener listener;

    StickerAdapter(final StickerPack pack) {
        this(pack, null);
    }

    /** A downloaded pack with its sticker ids. */
    StickerAdapter(final StickerPack pack, final String[] stickerIds) {
        this.pack = pack;
        this.stickerIds = stickerIds;
    }

    void setOnStickerClickListener(final OnStickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // This is a ceiling division. For example, 17 ids give (17+7)/8 = 3 pages and 16 give 2,
        // while null ids or an empty array still give one page.
        return stickerIds == null ? 1 : Math.max(1, (stickerIds.length + PER_PAGE - 1) / PER_PAGE);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Context context = container.getContext();
        final View page;
        // This is an identity test against StickerPicker.defaultPack, made before stickerIds is
        // checked, so that pack always gets the single scrolling page.
        if (pack == StickerPicker.defaultPack) {
            final List<String> keys = new ArrayList<String>();
            final StickerHelper helper = StickerHelper.getInstance(context);
            // Categories are read from index 0 upward until getStickersByCategory returns null.
            // Each index is fetched twice, once for the test and once to add its keys.
            for (int i = 0; helper.getStickersByCategory(i) != null; i++) {
                keys.addAll(helper.getStickersByCategory(i));
            }
            final ScrollView scroll = new ScrollView(context);
            scroll.addView(grid(context, keys));
            page = scroll;

        } else if (stickerIds == null) {
            final ImageView preview = new HttpImageView(context);
            preview.setAdjustViewBounds(true);
            preview.setImageURI(Uri.parse(pack.getPreviewImageUrl()));
            // The null key tells the listener that the preview, not a sticker, was tapped.
            preview.setOnClickListener(new TileClickListener(null));
            page = preview;

        } else {
            final List<String> keys = new ArrayList<String>();
            // Page `position` covers ids from position*8 up to min(length, (position+1)*8). For
            // example, with 17 ids, page 2 holds only index 16.
            for (int i = position * PER_PAGE; i < Math.min(stickerIds.length, (position + 1) * PER_PAGE); i++) {
                keys.add(StickerStore.buildSticker(pack.getPackId(), stickerIds[i]));
            }
            page = grid(context, keys);
        }
        // The page view itself is the returned object, which isViewFromObject matches by identity
        // and destroyItem removes.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

    private LinearLayout grid(final Context context, final List<String> keys) {
        final LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Tiles are square, 64dp converted to pixels.
        final int size = CommonUtils.convertDipToPixels(context, 64);
        final StickerHelper helper = StickerHelper.getInstance(context);
        LinearLayout row = null;
        for (int i = 0; i < keys.size(); i++) {
            // A new row starts at every fourth key: keys 0 to 3 fill the first row and keys 4 to 7
            // the second.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                rows.addView(row);
            }
            final String key = keys.get(i);
            final ImageView tile = new ImageView(context);
            tile.setTag(key);
            tile.setImageBitmap(helper.getStickerBitmapByKey(StickerHelper.IMAGME_TYPE_LARGE, key));
            tile.setOnClickListener(new TileClickListener(key));
            row.addView(tile, new LinearLayout.LayoutParams(size, size));
        }
        return rows;
    }

    private final class TileClickListener implements View.OnClickListener {
        private final String sticker;

        TileClickListener(final String sticker) {
            this.sticker = sticker;
        }

        @Override
        public void onClick(final View v) {
            // The listener is read at tap time, so one set after the pages are built still gets
            // the taps. With none set, taps do nothing.
            if (listener != null) {
                listener.onStickerClick(sticker);
            }
        }
    }
}
