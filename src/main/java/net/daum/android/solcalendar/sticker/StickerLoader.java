/*
 * Queries a pack's sticker ids on a background thread and builds the pager for them on the main
 * thread. The result is shown only if the pack is still picker.preselectedPack when the query
 * finishes, so a late result for a pack the user has left is dropped.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Reads a downloaded pack's sticker ids from StickersContentProvider and shows them in the picker. */
class StickerLoader {
    private final StickerPicker picker;

    StickerLoader(final StickerPicker picker) {
        this.picker = picker;
    }

    void load(final StickerPack pack) {
        final Context context = picker.getContext().getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] ids = query(context, pack);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The pack id is checked against preselectedPack when the post runs, not
                        // when the load started.
                        if (pack.getPackId().equals(picker.preselectedPack)) {
                            show(pack, ids);
                        }
                    }
                });
            }
        }, "StickerLoader").start();
    }

    private static String[] query(final Context context, final StickerPack pack) {
        final Cursor cursor = context.getContentResolver().query(
                StickersContentProvider.stickersUri(StickerStore.typeDir(pack.getType()), pack.getPackId()), null, null, null, null);
        // A null cursor yields an empty array, which is still shown: getCount gives max(1, 0) = 1,
        // so there is one empty grid page.
        if (cursor == null) {
            return new String[0];
        }
        final String[] ids = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            // Each row's first column is read. The array is sized from getCount, so i never passes
            // its end.
            ids[i] = cursor.getString(0);
        }
        cursor.close();
        // The sort is by string order, so "10" comes before "2".
        java.util.Arrays.sort(ids);
        return ids;
    }

    private void show(final StickerPack pack, final String[] ids) {
        final StickerAdapter adapter = new StickerAdapter(pack, ids);
        adapter.setOnStickerClickListener(new StickerItemClickListener(picker, pack));
        picker.pager.setAdapter(adapter);
        // The page indicator shows only with more than one page. For example, 9 ids give 2 pages
        // and show it, while 8 give 1 and hide it.
        picker.findViewById(net.daum.android.solcalendar.R.id.indicator)
                .setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }
}
