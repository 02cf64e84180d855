package net.daum.android.solcalendar.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.SolShareActivity;

/**
 * Shares for ShareActivity to one service, the way the built share row does: an ACTION_SEND to the
 * service's app, SMS through SolShareActivity.shareToSMS, mail to the mail apps and "more" through
 * the chooser. A started share counts as done: the agent sets RESULT_OK and closes ShareActivity
 * (which would share again on its next post-resume). A failure throws, and ShareActivity answers 2.
 */
public abstract class ShareServiceAgent {
    protected final Activity activity;

    protected ShareServiceAgent(Activity activity) {
        this.activity = activity;
    }

    /** The agent of the named service, or null for a missing or unknown name. */
    public static ShareServiceAgent create(Activity activity, String serviceName) {
        ShareService service;
        try {
            service = ShareService.valueOf(serviceName);
        } catch (RuntimeException e) {
            return null;
        }
        switch (service) {
            case SMS:
                return new SmsAgent(activity);
            case MAIL:
                return new MailAgent(activity);
            case _MORE:
                return new ChooserAgent(activity);
            default:
                return new AppAgent(activity, service.packageName);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The message and the link as text; the label is the subject (the photo is a link preview only). */
    public void shareLink(String message, String linkUrl, String linkLabel, String photoUrl) {
        String text = TextUtils.isEmpty(linkUrl) ? message : message + "\n" + linkUrl;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_SUBJECT, linkLabel);
        share(send, text);
    }

    /** The image of the photo url with the message. */
    public void sharePhoto(String message, String photoUrl) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_TEXT, message);
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUrl));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share(send, message);
    }

    private void share(Intent send, String text) {
        send(send, text);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /** Starts the share; throws when nothing takes it. */
    protected abstract void send(Intent send, String text);

    /** The service's own app. */
    static class AppAgent extends ShareServiceAgent {
        private final String packageName;

        AppAgent(Activity activity, String packageName) {
            super(activity);
            this.packageName = packageName;
        }

        @Override
        protected void send(Intent send, String text) {
            send.setPackage(packageName);
            activity.startActivity(send);
        }
    }

    /** The SMS app, text only. */
    static class SmsAgent extends ShareServiceAgent {
        SmsAgent(Activity activity) {
            super(activity);
        }

        @Override
        protected void send(Intent send, String text) {
            SolShareActivity.shareToSMS(activity, text);
        }
    }

    /** The apps that take mailto:. */
    static class MailAgent extends ShareServiceAgent {
        MailAgent(Activity activity) {
            super(activity);
        }

        @Override
        protected void send(Intent send, String text) {
            send.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
            activity.startActivity(send);
        }
    }

    /** Every app that takes the share, through the chooser. */
    static class ChooserAgent extends ShareServiceAgent {
        ChooserAgent(Activity activity) {
            super(activity);
        }

        @Override
        protected void send(Intent send, String text) {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.update_introduce)));
        }
    }
}
