/*
 * Tests the share bar on the goal screen and on the holiday guide. Apps are installed through the
 * shadow package manager so that the bar's slots fill with their icons, and the test taps a slot.
 * runShare then plays the ShareActivity that the caller started for a result, hands its result
 * code back to the caller and returns the intent ShareActivity sent on to the target app. The
 * caller's reaction to that result, such as a toast, cleanup of the image's folder or marking the
 * guide done, is checked afterwards.
 */
package net.daum.android.solcalendar.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import net.daum.android.solcalendar.GoalShareActivity;
import net.daum.android.solcalendar.Kor2015.Kor2015GuideActivity;
import net.daum.android.solcalendar.Kor2015.Kor2015Utils;
import net.daum.android.solcalendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareBarTest {

    /**
     * Registers an activity that accepts ACTION_SEND for one MIME type, so the app's lookup of
     * share targets finds it. addActivityIfNotPresent keeps a repeated install from duplicating
     * the activity.
     */
    static void install(String pkg, String activity, String type) throws Exception {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND, type));
    }

    static int icon(Activity screen, int id) {
        // Compares icons by the resource id that the drawable was created from, not by pixels.
        return Shadows.shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the share screen on the intent its caller started; returns what it sent. */
    static Intent runShare(Activity caller) {
        // Takes the start request the tap made; if the tap started nothing, the result is null and
        // the next line throws.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, started.intent).setup();
        // ShareActivity does its work during setup and finishes itself; it is never left showing.
        assertTrue(share.get().isFinishing());
        // Passing its result code back to the caller is what triggers the caller's success or
        // failure handling.
        Shadows.shadowOf(caller).receiveResult(started.intent, Shadows.shadowOf(share.get()).getResultCode(), null);
        return Shadows.shadowOf(share.get()).getNextStartedActivity();
    }

    @Test
    public void theGoalImageGoesToTheTappedAppAndAnAppNotInstalledIsNotOffered() throws Exception {
        install("com.twitter.android", "com.twitter.composer.ComposerActivity", "image/png");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GoalShareActivity.class).putExtra("title", "Run a marathon");
        GoalShareActivity screen = Robolectric.buildActivity(GoalShareActivity.class, start).setup().get();

        // Facebook leads the list but is not installed; SMS sends no photos; mail is always there.
        assertEquals(ShareService.TWITTER.iconResId, icon(screen, R.id.share_button_1));
        // Mail takes the second slot, because it stays offered even with no installed app.
        assertEquals(ShareService.MAIL.iconResId, icon(screen, R.id.share_button_2));
        // Only two services are available, so the third slot is hidden rather than left empty.
        assertEquals(View.GONE, screen.findViewById(R.id.share_button_3).getVisibility());
        assertEquals(ShareService._MORE.iconResId, icon(screen, R.id.share_button_more));

        screen.findViewById(R.id.share_button_1).performClick();
        Intent sent = runShare(screen);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent is pinned to the tapped app's package, so no chooser appears.
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals(screen.getString(R.string.goal_share_image_message), sent.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM points at the image file that was written for the share.
        File image = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("share_image.png", image.getName());
        // The share is done: the screen says so and the image's folder is gone.
        assertEquals(screen.getString(R.string.goal_share_success), ShadowToast.getTextOfLatestToast());
        // The image's folder is deleted once the result arrives.
        assertFalse(image.getParentFile().exists());
    }

    @Test
    public void theHolidayGuideSharesItsLinkToTheTappedAppAndTheShareCompletesTheGuide() throws Exception {
        // A text handler is enough for the guide, which shares a message with a link instead of an
        // image.
        install("com.kakao.talk", "com.kakao.talk.ShareActivity", "text/plain");
        Kor2015GuideActivity guide = Robolectric.buildActivity(Kor2015GuideActivity.class,
                Kor2015GuideActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals(ShareService.KAKAOTALK.iconResId, icon(guide, R.id.share_button_1));

        guide.findViewById(R.id.share_button_1).performClick();
        Intent sent = runShare(guide);
        assertEquals("com.kakao.talk", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        // The message and the link are joined by a newline.
        assertEquals(guide.getString(R.string.korea_2015_holiday_share_message) + "\nhttp://short.example/7vvvos",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // The share result marks the guide as completed.
        assertTrue(Kor2015Utils.hasCompletedGuide(guide));
    }

    @Test
    public void aShareThatNoAppTakesFailsAndAnUnknownServiceIsCancelled() {
        // Makes starting an activity that nothing resolves throw, so the mail send below finds no
        // app.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GoalShareActivity.class).putExtra("title", "Swim");
        GoalShareActivity screen = Robolectric.buildActivity(GoalShareActivity.class, start).setup().get();
        // With no app installed, mail leads the bar; no mail app takes it.
        assertEquals(ShareService.MAIL.iconResId, icon(screen, R.id.share_button_1));
        screen.findViewById(R.id.share_button_1).performClick();
        runShare(screen);
        // The failed send comes back as a result that the screen shows as a failure toast.
        assertEquals(screen.getString(R.string.goal_share_fail), ShadowToast.getTextOfLatestToast());

        // Overwrites the service extra with a name that no service has.
        Intent unknown = ShareActivity.createPhotoIntent(screen, ShareService.MAIL, "x", "file:///x.png").putExtra("service", "FAX");
        // A finish in onCreate ends the screen there (Android runs no further step of its life).
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, unknown).create().get();
        assertTrue(share.isFinishing());
        // An unknown service gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(share).getResultCode());
    }
}
