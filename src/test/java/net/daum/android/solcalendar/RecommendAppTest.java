/*
 * Covers two screens. The share list shows a row for an installed package that accepts plain-text
 * sends, then a mail row and a generic send row. Tapping a row starts a send intent carrying a
 * message and a store link. The notice page loads the URL from its start intent and records a
 * never-show flag under a key built from the int passed with it. Each test builds the activity
 * from its own intent, checks what it shows or starts, and then checks that the close or
 * never-again control finishes the screen.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.settings.AppShareActivity;
import net.daum.android.solcalendar.updatelayer.SolWebViewActivity;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.UpdateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppTest {

    /**
     * Application context used to build the start intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theShareListOffersTheInstalledServicesAndSendsTheMessage() throws Exception {
        // Registers a package with a text/plain send activity so that the share list has an
        // installed app to offer.
        ShareRowTest.install("com.kakao.talk", "com.kakao.talk.ShareActivity", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Activity screen = Robolectric.buildActivity(AppShareActivity.class, new Intent(app, AppShareActivity.class)).setup().get();
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.app_share_layout);
        List<Object> tags = new ArrayList<Object>();
        // Row children are identified by their tags, read in child order.
        for (int i = 0; i < row.getChildCount(); i++) tags.add(row.getChildAt(i).getTag());
        // Expected order: the installed package name first, then mailto:, then
        // apps_with_send_action.
        assertEquals(List.of("com.kakao.talk", "mailto:", "apps_with_send_action"), tags);

        row.findViewWithTag("com.kakao.talk").performClick();
        Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send intent is limited to the package of the tapped row.
        assertEquals("com.kakao.talk", sent.getPackage());
        // the link is the app's store page
        assertEquals(screen.getString(R.string.i_love_solcalendar) + "\n\n"
                + "https://play.google.com/store/apps/details?id=" + screen.getPackageName(),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.app_share_prev).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theNoticePageLoadsItsUrlAndClosesForGood() {
        // The int given with the URL becomes the suffix of the preference key, here
        // update_layer_never_show_7.
        Intent start = SolWebViewActivity.createIntent(app, "https://notice.example/layer/7", 7);
        Activity notice = Robolectric.buildActivity(SolWebViewActivity.class, start).setup().get();
        WebView page = (WebView) notice.findViewById(R.id.webView);
        assertEquals("https://notice.example/layer/7", Shadows.shadowOf(page).getLastLoadedUrl());
        // JavaScript is enabled on the page's settings.
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertFalse(notice.isFinishing());

        notice.findViewById(R.id.bt_never_again).performClick();
        assertTrue(notice.isFinishing());
        // The flag lands in the shared preferences file named by UpdateHelper.SHARED_PREFS_NAME.
        assertTrue(PreferenceUtils.getBooleanSharedPreference(app, UpdateHelper.SHARED_PREFS_NAME, "update_layer_never_show_7", false));

        // With an empty URL the screen finishes right after setup.
        Activity withoutUrl = Robolectric.buildActivity(SolWebViewActivity.class, SolWebViewActivity.createIntent(app, "", 8)).setup().get();
        assertTrue(withoutUrl.isFinishing());
    }
}
