/*
 * Robolectric tests of sticker pack syncing and the sticker picker. Before each test a local HTTP
 * server is filled with two packs, and the pack sync service is driven through its binder as a
 * sync manager would. The tests check the pack rows in the stickers provider, the folders
 * installed under files/stickers/normal, the picker's tabs and tiles, and a picked sticker in the
 * agenda. setUp clears the StickerHelper singleton and trySync clears the service's cached
 * adapter, so no test reuses objects left by another. EventRows supplies provider reads and
 * polling waits, and StartCalendar.launch opens the calendar for the agenda check.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.sticker.StickerPicker;
import net.daum.android.solcalendar.sticker.StickersSyncService;
import net.daum.android.solcalendar.widget.HttpImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import standin.HostServer;
import standin.StickerPackServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPackTest {
    /**
     * The sync authority handed to startSync; PACKS is the pack table under the same authority.
     */
    static final String AUTHORITY = "net.daum.android.solcalendar.stickers";
    static final Uri PACKS = Uri.parse("content://" + AUTHORITY + "/stickerpacks");
    /**
     * Opaque ARGB colours; each sticker is one solid colour, so reading a single pixel tells which
     * image is shown.
     */
    static final int RED = 0xFFE53935, BLUE = 0xFF1E88E5, GREEN = 0xFF43A047;

    /**
     * Tests add or remove packs here before syncing to change what the server lists.
     */
    final StickerPackServer packs = new StickerPackServer();
    HostServer server;
    /**
     * Kept so the installed cat_2 file can be compared byte for byte.
     */
    byte[] catTwo;

    @Before
    public void setUp() throws Exception {
        server = HostServer.start(80, packs);
        catTwo = png(BLUE);
        StartCalendar.forget(StickerHelper.class);
        StickerPackServer.Pack cats = packs.put("cats", "Cats");
        cats.stickers.put("cat_1", png(RED));
        cats.stickers.put("cat_2", catTwo);
        // zip_updated is 100 for both packs; a row whose zip_downloaded is below it counts as
        // outdated in syncWithPacksInstalled.
        cats.columns.put("zip_updated", 100L);
        StickerPackServer.Pack dogs = packs.put("dogs", "Dogs");
        dogs.stickers.put("dog_1", png(GREEN));
        dogs.columns.put("zip_updated", 100L);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so the next setUp can start a new one on the same port.
        server.stop();
    }

    static byte[] png(int argb) throws Exception {
        // A 78 by 78 image where every pixel is argb, encoded as PNG with the desktop ImageIO
        // rather than Android's Bitmap.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(78, 78, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 78; y++) {
            for (int x = 0; x < 78; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Runs the pack sync as the system's sync manager does: through the sync service's binder. */
    static SyncResult sync() throws Exception {
        SyncResult result = trySync();
        // Passes the result's text as the failure message, so a failing sync shows its stats.
        assertFalse(result.toString(), result.hasError());
        return result;
    }

    static SyncResult trySync() throws Exception {
        // The service holds its adapter in a static field; it is cleared so the service built
        // below doesn't reuse one from an earlier test.
        java.lang.reflect.Field adapter = StickersSyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        // Binding with the SyncAdapter action returns the service's binder, which asInterface
        // wraps as an ISyncAdapter.
        ISyncAdapter binder = ISyncAdapter.Stub.asInterface(Robolectric.buildService(StickersSyncService.class).create().get()
                .onBind(new android.content.Intent("android.content.SyncAdapter")));
        SyncResult[] result = new SyncResult[1];
        // Makes the binder call appear to come from the system uid, as the sync manager's calls
        // do.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // startSync returns before the sync ends; the result arrives through onFinished, stored in
        // a one-element array because the anonymous class can't assign a local.
        binder.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, AUTHORITY, new Account("me@example.com", "net.daum.android.solcalendar"), new Bundle());
        // Polls until onFinished has stored a result, then returns it even if it holds errors;
        // sync is the caller that rejects errors.
        EventRows.waitFor(() -> result[0] != null);
        return result[0];
    }

    static byte[] read(Uri uri) throws Exception {
        // Reads the whole stream through the content resolver and closes it, even when reading
        // fails.
        try (InputStream in = EventRows.app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Syncs, then has both packs count as downloaded before the server's zips and syncs again. */
    static void syncWithPacksInstalled() throws Exception {
        // The first sync creates both rows with zip_downloaded empty; setting every row's
        // zip_downloaded to 1 (below zip_updated 100) makes the second sync treat both zips as
        // newer and install them.
        sync();
        ContentValues earlier = new ContentValues();
        earlier.put("zip_downloaded", 1L);
        EventRows.app().getContentResolver().update(PACKS, earlier, null, null);
        sync();
    }

    static File installed(String pack) {
        // The folder a pack's stickers are unpacked into, named by its pack id.
        return new File(EventRows.app().getFilesDir(), "stickers/normal/" + pack);
    }

    @Test
    public void theServersPacksBecomeRowsAndAnUpdatedZipOfADownloadedPackIsInstalled() throws Exception {
        sync();
        // Nulls become empty strings, so the empty zip_downloaded after the first sync compares as
        // "".
        assertEquals(List.of(List.of("cats", "Cats", "100", ""), List.of("dogs", "Dogs", "100", "")),
                fill(EventRows.rows(PACKS, null, null, "pack_id", "name", "zip_updated", "zip_downloaded")));

        syncWithPacksInstalled();
        // After installing, zip_downloaded must hold a value above the server's 100.
        assertTrue(Long.parseLong(EventRows.rows(PACKS, "pack_id = 'cats'", null, "zip_downloaded").get(0).get(0)) > 100);
        // Each pack replaces the folder of its type; the one installed before it stays.
        assertEquals(List.of("cat_1.png", "cat_2.png"), List.of(sorted(installed("cats").list())));
        assertEquals(List.of("dog_1.png"), List.of(installed("dogs").list()));
        // The installed sticker is read back through a provider of another authority, and its
        // bytes must equal what the server served.
        assertArrayEquals(catTwo,
                read(Uri.parse("content://net.daum.android.solcalendar.sticker/normal/cats/cat_2")));
    }

    /**
     * Replaces nulls in place, so the row lists must be modifiable.
     */
    static List<List<String>> fill(List<List<String>> rows) {
        for (List<String> row : rows) {
            row.replaceAll(value -> value == null ? "" : value);
        }
        return rows;
    }

    static String[] sorted(String[] names) {
        // File.list gives no set order; names are sorted in place before comparing.
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void aPackNoLongerListedIsRemovedWithItsStickersButAFailedListRemovesNothing() throws Exception {
        syncWithPacksInstalled();
        // With the server down, the sync must count one IO exception and keep both rows instead of
        // deleting them.
        server.stop();
        assertEquals(1, trySync().stats.numIoExceptions);
        assertEquals(List.of(List.of("cats"), List.of("dogs")), EventRows.rows(PACKS, null, null, "pack_id"));

        // After the restart cats is no longer listed, so the sync drops its row and folder while
        // dogs keeps both.
        server = HostServer.start(80, packs);
        packs.remove("cats");
        sync();
        assertEquals(List.of(List.of("dogs")), EventRows.rows(PACKS, null, null, "pack_id"));
        assertFalse(installed("cats").exists());
        assertTrue(installed("dogs").isDirectory());
    }

    /** The picker's tabs: the tab views (they carry their pack id as tag), separators left out. */
    static List<View> tabs(StickerPicker picker) {
        List<View> tabs = new ArrayList<View>();
        ViewGroup row = (ViewGroup) picker.findViewById(R.id.tabs);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Only children with a tag are tabs; untagged children are left out.
            if (row.getChildAt(i).getTag() != null) {
                tabs.add(row.getChildAt(i));
            }
        }
        return tabs;
    }

    static View tile(StickerPicker picker, String key) {
        // Searches only the pager, so a tile is found by its sticker key only while its page
        // exists.
        return picker.findViewById(R.id.pager).findViewWithTag(key);
    }

    @Test
    public void thePickerOffersTheBuiltStickersAndEachPackAndAPickedPackStickerShowsInTheAgenda() throws Exception {
        sync();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StickerPicker picker = new StickerPicker(host);
        List<String> picked = new ArrayList<String>();
        picker.setOnStickerSelectListener(picked::add);
        host.setContentView(picker);
        // Waits for three tabs, the built-in set and the two packs, and for the built-in tile
        // default_1.
        EventRows.waitFor(() -> tabs(picker).size() == 3 && tile(picker, "default_1") != null);
        List<String> labels = new ArrayList<String>();
        for (View tab : tabs(picker)) {
            labels.add(((TextView) tab.findViewById(R.id.label)).getText().toString());
        }
        assertEquals(List.of("Basic", "Cats", "Dogs"), labels);

        // Index 1 is the Cats tab, per the label order asserted above.
        tabs(picker).get(1).performClick();
        EventRows.waitFor(() -> !EventRows.descendants(picker.findViewById(R.id.pager), HttpImageView.class).isEmpty());
        // Clicks the first pack image in the pager and confirms the dialog it opens; the tile
        // keyed cats__cat_1 must then appear and report its key to the listener when clicked.
        EventRows.descendants(picker.findViewById(R.id.pager), HttpImageView.class).get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        EventRows.waitFor(() -> tile(picker, "cats__cat_1") != null);
        tile(picker, "cats__cat_1").performClick();
        assertEquals(List.of("cats__cat_1"), picked);

        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        long start = EventRows.today(0, 12, 0);
        long id = EventRows.addEvent(calendar, "Picnic", start, start + 3600000L, null, null);
        ContentValues sticker = new ContentValues();
        // The description is built by generateTitleWithSticker from an empty title and the picked
        // key, then written to the event row.
        sticker.put(Events.DESCRIPTION, StickerHelper.getInstance(main).generateTitleWithSticker("", picked.get(0)));
        EventRows.app().getContentResolver().update(Uri.withAppendedPath(Events.CONTENT_URI, String.valueOf(id)), sticker, null, null);
        CalendarController.getInstance(main).sendEvent(4, 3, System.currentTimeMillis());
        // Waits until the agenda list exists and has more than one entry before looking for the
        // event's row.
        EventRows.waitFor(() -> main.findViewById(R.id.agenda_list) != null
                && ((ListView) main.findViewById(R.id.agenda_list)).getAdapter().getCount() > 1);
        ImageView inAgenda = StickerTest.stickerOfRow((ListView) main.findViewById(R.id.agenda_list), "Picnic");
        assertEquals(View.VISIBLE, inAgenda.getVisibility());
        Bitmap shown = ((BitmapDrawable) inAgenda.getDrawable()).getBitmap();
        assertNotNull(shown);
        // The centre pixel must be RED, the colour of cat_1, so the agenda shows the picked pack
        // sticker.
        assertEquals(RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void anEventPackAsksForItsCodeAndOffersTheDownloadOnlyForTheRightOne() throws Exception {
        // Adds a third pack marked as an event pack with the code Hello.
        StickerPackServer.Pack party = packs.put("party", "Party");
        party.stickers.put("cake", png(RED));
        party.columns.put("event", 1);
        party.columns.put("event_code", "Hello");
        sync();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StickerPicker picker = new StickerPicker(host);
        host.setContentView(picker);
        // Four tabs: the built-in set and the three packs.
        EventRows.waitFor(() -> tabs(picker).size() == 4);
        // An event pack is preferred over the built-in stickers.
        EventRows.waitFor(() -> !EventRows.descendants(picker.findViewById(R.id.pager), HttpImageView.class).isEmpty());
        EventRows.descendants(picker.findViewById(R.id.pager), HttpImageView.class).get(0).performClick();

        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        android.widget.EditText code = (android.widget.EditText) confirm.findViewById(R.id.confirmation_code_edit);
        // A wrong code keeps the dialog open, shows the error text and clears the field.
        code.setText("Goodbye");
        confirm.findViewById(R.id.positive_button).performClick();
        assertTrue(confirm.isShowing());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.invalid_confirm_code_text).getVisibility());
        assertEquals("", code.getText().toString());

        // Lowercase hello is accepted although the pack's code is Hello, so the check ignores
        // case; the dialog closes and one with a preview opens.
        code.setText("hello");
        confirm.findViewById(R.id.positive_button).performClick();
        assertFalse(confirm.isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.preview));
    }
}
