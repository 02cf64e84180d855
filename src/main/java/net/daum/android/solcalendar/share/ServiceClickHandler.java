package net.daum.android.solcalendar.share;

import android.view.View;

/**
 * The click of one ShareBar button: hands its service to the bar's listener.
 */
class ServiceClickHandler implements View.OnClickListener {
    private final ShareBar bar;
    private final ShareService service;

    ServiceClickHandler(ShareBar bar, ShareService service) {
        this.bar = bar;
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        if (bar.listener != null) {
            bar.listener.apply(service);
        }
    }
}
