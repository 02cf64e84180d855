package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareRowTest {

    /** Installs an app whose activity takes the intents of the filter. */
    static void install(String pkg, String activity, IntentFilter filter) {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    static List<String> tags(Activity screen) {
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.share_update_container);
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < row.getChildCount(); i++) tags.add((String) row.getChildAt(i).getTag());
        return tags;
    }

    /** Taps the service button and returns what it started (the row ignores taps within 300 ms). */
    static Intent tap(Activity screen, String tag) throws InterruptedException {
        Thread.sleep(320);
        ((ViewGroup) screen.findViewById(R.id.share_update_container)).findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachServiceOfTheUpdateScreenSendsItsIntent() throws Exception {
        install("com.twitter.android", "com.twitter.composer.ComposerActivity", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        install("com.facebook.katana", "com.facebook.katana.ShareActivity", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Activity screen = Robolectric.buildActivity(SolUpdateShareActivity.class).setup().get();
        assertEquals(List.of("com.twitter.android", "com.facebook.katana", "mailto:", "apps_with_send_action"), tags(screen));
        String message = SolShareActivity.getShareMessage(screen);

        Intent twitter = tap(screen, "com.twitter.android");
        assertEquals("com.twitter.composer.ComposerActivity", twitter.getComponent().getClassName());
        assertEquals(message, twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) twitter.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("solcalendarToShare.png"));

        assertEquals(SharePreviewFacebookActivity.class.getName(), tap(screen, "com.facebook.katana").getComponent().getClassName());

        Intent mail = tap(screen, "mailto:").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));

        Intent others = tap(screen, "apps_with_send_action").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", others.getType());
        assertEquals(message, others.getStringExtra(Intent.EXTRA_TEXT));
    }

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
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertEquals(message, plus.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = tap(screen, "sms");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(message, sms.getStringExtra("sms_body"));

        Thread.sleep(320);
        screen.findViewById(R.id.close).performClick();
        assertEquals(CalendarActivity.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
