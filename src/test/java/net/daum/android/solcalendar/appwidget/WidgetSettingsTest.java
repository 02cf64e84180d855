/*
 * Exercises the configuration screen of the month calendar and the launcher's home-pack broadcasts
 * for the week widget. The first test saves a theme and transparency and then checks them in the
 * widget's preferences and the corner pixel of the redrawn background. The second test checks that
 * a widget id no provider knows is refused with a toast. The third writes settings, exports them
 * to a file, imports them into a second widget and checks the redraw. It then checks that an
 * unreadable file changes nothing and starts nothing.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.buzz.AbsBuzzConfigDataProvider;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByWeek;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: the configuration screen, and the launcher's export and import of a widget's settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSettingsTest {

    @Test
    public void configurationSavesThemeAndTransparencyForTheNextRender() {
        WidgetHost host = new WidgetHost();
        // A second widget of the same kind shows that saving is keyed by widget id.
        int id = host.place(AppWidgetMonthCalendar4x2.class, R.layout.app_widget_monthcalendar_layout_4x2);
        int other = host.place(AppWidgetMonthCalendar4x2.class, R.layout.app_widget_monthcalendar_layout_4x2);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(AppWidgetConfigurationActivity.class, configure).setup().get();
        screen.findViewById(R.id.theme_3).performClick();
        ((SeekBar) screen.findViewById(R.id.transparency_seekbar)).setProgress(30);
        // OK stores the choices and returns RESULT_OK to the launcher.
        screen.findViewById(R.id.bt_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(host.app, id);
        assertEquals(ThemeInfo.THEME_YELLOW, prefs.getInt("app_widget_theme", -1));
        // The seek bar's 30 is stored as 70, the opacity in percent.
        assertEquals(70, prefs.getInt("app_widget_progress_transparency", -1));
        // The widget that was not configured has no theme key at all.
        assertFalse(PreferenceUtils.getAppWidgetSharedPreference(host.app, other).contains("app_widget_theme"));

        // The screen's broadcast redraws the widget: the yellow background at 70 % opacity.
        ShadowLooper.idleMainLooper();
        Bitmap image = ((BitmapDrawable) ((ImageView) host.view(id).findViewById(R.id.bg)).getDrawable()).getBitmap();
        int corner = image.getPixel(0, 0);
        // An opacity of 70 % maps to alpha 70 × 255 / 100 = 178 under integer division.
        assertEquals(70 * 255 / 100, Color.alpha(corner));
        // The placeholder of the yellow background (250, 220, 80), give or take rounding of the alpha.
        assertEquals(250, Color.red(corner), 2);
        // The tolerance of 2 allows for channel rounding when the colour is drawn with alpha.
        assertEquals(220, Color.green(corner), 2);
        assertEquals(80, Color.blue(corner), 2);
    }

    @Test
    public void configurationOfAWidgetOfNoKnownProviderIsRefused() {
        WidgetHost host = new WidgetHost();
        // Id 99 was never placed, so no provider is known for it.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99);
        // Only create() runs, because the activity finishes in onCreate and start or resume would
        // not be reached.
        Activity screen = Robolectric.buildActivity(AppWidgetConfigurationActivity.class, configure).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The refusal is shown to the user as a toast with this message.
        assertEquals(host.app.getString(R.string.alert_unable_to_enable_widget), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherExportAndImportRoundTripThemeAndTransparency() throws Exception {
        WidgetHost host = new WidgetHost();
        int saved = host.place(AppWidgetByWeek4x2.class, R.layout.app_widget_week_layout);
        int restored = host.place(AppWidgetByWeek4x2.class, R.layout.app_widget_week_layout);
        // commit() writes synchronously, so the export below reads these values.
        PreferenceUtils.getAppWidgetSharedPreference(host.app, saved).edit()
                .putInt("app_widget_theme", ThemeInfo.THEME_BLUE).putInt("app_widget_progress_transparency", 40).commit();
        File homepack = new File(host.app.getFilesDir(), "homepack");

        launcher(host, AbsBuzzConfigDataProvider.ACTION_GET_CONFIG_DATA, saved, homepack);
        // The export writes the two settings to the file as ASCII text separated by a colon, here
        // "3:40".
        assertEquals("3:40", new String(Files.readAllBytes(homepack.toPath()), StandardCharsets.US_ASCII));

        // This drains the service starts left by placing the widgets, so the start read after the
        // import comes from the import alone.
        host.startedService(CalendarAppWidgetSerivceByWeek.class);
        launcher(host, AbsBuzzConfigDataProvider.ACTION_SET_CONFIG_DATA, restored, homepack);
        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(host.app, restored);
        assertEquals(ThemeInfo.THEME_BLUE, prefs.getInt("app_widget_theme", -1));
        assertEquals(40, prefs.getInt("app_widget_progress_transparency", -1));
        // A successful import starts the week service for the restored widget only.
        Intent redraw = host.startedService(CalendarAppWidgetSerivceByWeek.class);
        assertArrayEquals(new int[] {restored}, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // Settings the widget cannot read are refused and change nothing.
        Files.write(homepack.toPath(), "blue:forty".getBytes(StandardCharsets.US_ASCII));
        // The file now holds words instead of numbers, so the import cannot read it.
        launcher(host, AbsBuzzConfigDataProvider.ACTION_SET_CONFIG_DATA, restored, homepack);
        assertEquals(ThemeInfo.THEME_BLUE, prefs.getInt("app_widget_theme", -1));
        // A refused import keeps the stored theme and does not start the redraw service.
        assertEquals(null, host.startedService(CalendarAppWidgetSerivceByWeek.class));
    }

    /** What the launcher sends when it saves or restores a home screen. */
    private static void launcher(WidgetHost host, String action, int appWidgetId, File data) {
        // The broadcast is addressed to the week provider class and carries the file Uri and the
        // target widget id.
        host.app.sendBroadcast(new Intent(action, Uri.fromFile(data)).setClass(host.app, AppWidgetByWeek4x2.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        // Idling delivers the broadcast, so the file or preferences are written before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
    }
}
