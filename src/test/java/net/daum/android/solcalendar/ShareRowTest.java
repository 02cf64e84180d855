/*
 * Robolectric tests of the share screens and the Facebook preview. The update and language share
 * screens build a row of service buttons, each tagged with a package name or keyword. A tap on
 * each button must start an intent that carries the message from SolShareActivity.getShareMessage.
 * install registers receiving apps in Robolectric's package manager before a screen is built. tags
 * reads the row in layout order, and tap clicks a button by its tag and pops the next start the
 * application recorded. The preview tests post with an open test session, or find nothing posted
 * without one.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.update.AppInfoModel;
import net.daum.android.solcalendar.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareRowTest {

    /** Installs an app whose activity takes the intents of the filter. */
    static void install(String pkg, String activity, IntentFilter filter) {
        // Adds the component only if absent, so installing the same app twice keeps one entry; the
        // filter is then attached so an intent matching it resolves to this activity.
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    static List<String> tags(Activity screen) {
        // Each child's tag is cast to String, so a child with a non-String tag fails here and an
        // untagged child adds null.
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.share_update_container);
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < row.getChildCount(); i++) tags.add((String) row.getChildAt(i).getTag());
        return tags;
    }

    /** Taps the service button and returns what it started (the row ignores taps within 300 ms). */
    static Intent tap(Activity screen, String tag) throws InterruptedException {
        // Waiting past the row's window keeps this tap from being swallowed after the previous
        // helper call's tap; without it nothing new would start and getNextStartedActivity would
        // return null.
        Thread.sleep(320);
        ((ViewGroup) screen.findViewById(R.id.share_update_container)).findViewWithTag(tag).performClick();
        // Runs work posted to the main looper, so a start the click schedules has happened before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        // Pops one recorded start, so each tap consumes exactly one entry from the application's
        // queue.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Twitter and Facebook are installed with a text/plain send filter and must come first, in
     * install order, then mail and the catch-all; the message must end with the store link on its
     * own line.
     */
    @Test
    public void eachServiceOfTheUpdateScreenSendsItsIntent() throws Exception {
        install("com.twitter.android", "com.twitter.composer.ComposerActivity", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        install("com.facebook.katana", "com.facebook.katana.ShareActivity", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Activity screen = Robolectric.buildActivity(SolUpdateShareActivity.class).setup().get();
        assertEquals(List.of("com.twitter.android", "com.facebook.katana", "mailto:", "apps_with_send_action"), tags(screen));
        String message = SolShareActivity.getShareMessage(screen);
        assertTrue(message.endsWith("\nhttps://play.google.com/store/apps/details?id=net.daum.android.solcalendar"));

        Intent twitter = tap(screen, "com.twitter.android");
        // Twitter is addressed by component and gets the message as text plus a stream whose file
        // ends in solcalendarToShare.png.
        assertEquals("com.twitter.composer.ComposerActivity", twitter.getComponent().getClassName());
        assertEquals(message, twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) twitter.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("solcalendarToShare.png"));

        // The Facebook button opens the app's own preview activity instead of the installed
        // Facebook app.
        assertEquals(SharePreviewFacebookActivity.class.getName(), tap(screen, "com.facebook.katana").getComponent().getClassName());

        // Mail's start wraps the real send intent in EXTRA_INTENT, which is unwrapped before its
        // action, text and stream are checked.
        Intent mail = tap(screen, "mailto:").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));

        // The catch-all wraps its send intent the same way, and that intent is typed image/png.
        Intent others = tap(screen, "apps_with_send_action").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", others.getType());
        assertEquals(message, others.getStringExtra(Intent.EXTRA_TEXT));

        // The update tile opens the store page the app info names; the join button the community.
        AppInfoModel info = new AppInfoModel();
        // The app info is set before the clicks, so the update tile reads this URL when tapped.
        info.versionInfo.updateWebUrl = "https://store.example/solcalendar";
        UpdateManager.getInstance().setAppInfoModel(info);
        // Each click waits out the row's window too, so both starts are recorded, the update
        // tile's first.
        for (int id : new int[] {R.id.update_fighting, R.id.join}) {
            Thread.sleep(320);
            screen.findViewById(id).performClick();
        }
        // The latest start comes first.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("plus.google.com"));
        // The second read must be the update tile's start, with exactly the URL set above as its
        // data.
        assertEquals("https://store.example/solcalendar", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /**
     * Google+ is installed with an image/png send filter and the messaging app through an mmsto
     * VIEW filter; the row must show Google+, then sms, mail and the catch-all.
     */
    @Test
    public void theLanguageScreenSendsToGooglePlusAndSmsAndClosesToTheCalendar() throws Exception {
        install("com.google.android.apps.plus", "com.google.android.apps.plus.ShareActivity", new IntentFilter(Intent.ACTION_SEND, "image/png"));
        IntentFilter mms = new IntentFilter(Intent.ACTION_VIEW);
        mms.addDataScheme("mmsto");
        install("com.android.mms", "com.android.mms.ComposeActivity", mms);
        Activity screen = Robolectric.buildActivity(SolLangaugeShareActivity.class).setup().get();
        assertEquals(List.of("com.google.android.apps.plus", "sms", "mailto:", "apps_with_send_action"), tags(screen));
        String message = SolShareActivity.getShareMessage(screen);

        Intent plus = tap(screen, "com.google.android.apps.plus");
        // Google+ is targeted by package rather than by component.
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertEquals(message, plus.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = tap(screen, "sms");
        // The sms intent carries the message in the sms_body extra with the mms-sms type, not in
        // EXTRA_TEXT.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(message, sms.getStringExtra("sms_body"));

        Thread.sleep(320);
        // Close must start CalendarActivity and finish the share screen.
        screen.findViewById(R.id.close).performClick();
        assertEquals(CalendarActivity.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
    /**
     * With an open test session granting publish_actions, the edited caption and a Bitmap go to
     * me/photos and the preview finishes; a second preview with its photo deleted posts the share
     * URL to me/links.
     */
    @Test
    public void aSignedInFacebookPreviewPostsThePhotoOrTheLinkWithTheEditedText() throws Exception {
        Session session = Session.openForTest("100", "Kim", "publish_actions");
        try {
            SharePreviewFacebookActivity preview = Robolectric.buildActivity(SharePreviewFacebookActivity.class).setup().get();
            // Lets the new preview finish work it posted to the main looper before its text is
            // edited.
            ShadowLooper.idleMainLooper();
            ((EditText) preview.findViewById(R.id.share_text)).setText("Trying the new calendar");
            preview.findViewById(R.id.postPhoto).performClick();
            ShadowLooper.idleMainLooper();
            // getPosted keeps requests in send order, so index 0 is this first post and index 1
            // the second preview's.
            Request photo = session.getPosted().get(0);
            assertEquals("me/photos", photo.getGraphPath());
            assertEquals("Trying the new calendar", photo.getParameters().getString("caption"));
            assertTrue(photo.getParameters().getParcelable("picture") instanceof Bitmap);
            assertTrue(preview.isFinishing());

            preview = Robolectric.buildActivity(SharePreviewFacebookActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            // Deleting the photo before posting switches the request from me/photos to me/links.
            preview.findViewById(R.id.share_delete).performClick();
            preview.findViewById(R.id.postPhoto).performClick();
            ShadowLooper.idleMainLooper();
            Request link = session.getPosted().get(1);
            assertEquals("me/links", link.getGraphPath());
            assertEquals(preview.getString(R.string.update_share_url), link.getParameters().getString("link"));
        } finally {
            // Closing in finally leaves no active session for later tests, which the no-sign-in
            // test relies on.
            session.closeAndClearTokenInformation();
        }
    }

    /** A text toast as an app targeting API 22 gets it: with its view (the host's toasts have none). */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        /**
         * Builds the toast with ShadowToast's own makeText, then gives it a TextView with id
         * android.R.id.message holding the same text.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setId(android.R.id.message);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    /**
     * Without a session the preview shows the log-in button, and a post shows the share-problem
     * toast, opens no session and leaves the screen open.
     */
    @Test
    @Config(shadows = ToastWithView.class)
    public void withoutSignInTheFacebookPreviewPostsNothing() throws Exception {
        SharePreviewFacebookActivity preview = Robolectric.buildActivity(SharePreviewFacebookActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(preview.getString(R.string.com_facebook_loginview_log_in_button),
                ((TextView) preview.findViewById(R.id.login_button)).getText().toString());
        preview.findViewById(R.id.postPhoto).performClick();
        assertEquals(preview.getString(R.string.facebook_share_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Session.getActiveSession());
        assertFalse(preview.isFinishing());
    }
}
