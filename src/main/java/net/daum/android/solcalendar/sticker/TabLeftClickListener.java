package net.daum.android.solcalendar.sticker;

import android.view.View;

/** Scrolls the tabs one screen to the left. */
class TabLeftClickListener implements View.OnClickListener {
    private final StickerPicker picker;

    TabLeftClickListener(final StickerPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(final View v) {
        picker.tabsScroll.pageScroll(View.FOCUS_LEFT);
    }
}
