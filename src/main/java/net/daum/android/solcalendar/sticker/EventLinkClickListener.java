/*
 * Opens the event link in whatever app handles ACTION_VIEW for it, but only when
 * StickerPicker.checkConnection returns true.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Opens the event's page (where its confirmation code is given) in the browser. */
class EventLinkClickListener implements View.OnClickListener {
    private final StickerPicker picker;
    private final String link;
    private final Context context;

    EventLinkClickListener(final StickerPicker picker, final String link, final Context context) {
        this.picker = picker;
        this.link = link;
        this.context = context;
    }

    @Override
    public void onClick(final View v) {
        // When there is no connection, the tap does nothing further here.
        if (picker.checkConnection()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }
}
