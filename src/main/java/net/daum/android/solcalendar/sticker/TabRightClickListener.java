package net.daum.android.solcalendar.sticker;

import android.view.View;

/** Scrolls the tabs one screen to the right. */
class TabRightClickListener implements View.OnClickListener {
    private final StickerPicker picker;

    TabRightClickListener(final StickerPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(final View v) {
        picker.tabsScroll.pageScroll(View.FOCUS_RIGHT);
    }
}
