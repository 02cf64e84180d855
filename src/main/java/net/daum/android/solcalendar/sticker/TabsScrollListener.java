package net.daum.android.solcalendar.sticker;

import android.view.View;

import net.daum.android.solcalendar.widget.HorizontalScrollView;

/** Shows the left and right arrows while there are tabs out of sight on that side. */
class TabsScrollListener implements HorizontalScrollView.OnScrollChangeListener {
    private final StickerPicker picker;

    TabsScrollListener(final StickerPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onScrollChanged(final int newX, final int newY, final int oldX, final int oldY) {
        final int hidden = picker.tabs.getWidth() - picker.tabsScroll.getWidth();
        picker.tabLeft.setVisibility(newX > 0 ? View.VISIBLE : View.INVISIBLE);
        picker.tabRight.setVisibility(newX < hidden ? View.VISIBLE : View.INVISIBLE);
    }
}
