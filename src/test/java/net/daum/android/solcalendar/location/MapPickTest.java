/*
 * Starts the two place pickers, SCMapActivity and GoogleMapActivity, with and without a place
 * name, and checks what each returns through its result. Searches by name go to an in-process
 * HTTPS server filled with three places in setUp. Results appear in a list dialog, which
 * resultsDialog waits for and checks row by row before a row is clicked. Picks by tap or long
 * press go through the map fragment's GoogleMap, and the action bar's done button finishes the
 * pick. question finds the dialog the map screen opens first, which each test answers before using
 * the map.
 */
package net.daum.android.solcalendar.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TestCalendar;
import net.daum.android.solcalendar.location.history.model.LocationHistory;
import net.daum.android.solcalendar.location.map.google.GoogleMapActivity;
import net.daum.android.solcalendar.provider.LocationColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.HostServer;
import standin.PlacesApi;

/** The two map pickers as another screen would start them: search a place by name, or long-press the map. */
@RunWith(RobolectricTestRunner.class)
public class MapPickTest {
    HostServer server;
    /**
     * Holds the places the server answers with. Entries are added after the server starts but
     * before any activity searches.
     */
    final PlacesApi places = new PlacesApi();

    @Before
    public void setUp() throws Exception {
        server = HostServer.startHttps(443, places);
        places.add("Blue Bottle Coffee", "1 Ferry Building, San Francisco", 37.7955, -122.3937);
        places.add("Blue Bottle Cafe", "300 Broadway, Oakland", 37.7990, -122.2730);
        places.add("Tartine Bakery", "600 Guerrero St, San Francisco", 37.7614, -122.4241);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePlacePickerSearchesTheGivenNameAndReturnsThePickedPlace() {
        // The title extra seeds the search, so the picker queries blue bottle as it opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCMapActivity.class).putExtra("title", "blue bottle");
        SCMapActivity activity = Robolectric.buildActivity(SCMapActivity.class, intent).setup().get();

        // Both Blue Bottle places match, in the order they were added; the bakery does not.
        ListView results = resultsDialog("Blue Bottle Coffee", "Blue Bottle Cafe");
        // Position 1 picks the second row. The picker then shows one marker titled with that
        // place.
        results.performItemClick(null, 1, 1);
        assertEquals("Blue Bottle Cafe", markers(activity).get(0).getTitle());

        activity.findViewById(R.id.actionbar_done).performClick();
        Intent result = result(activity);
        assertEquals("Blue Bottle Cafe", result.getStringExtra("title"));
        // Coordinates come back as doubles, so they are compared with a tolerance of 1e-9.
        assertEquals(37.7990, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-122.2730, result.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void aLongPressOnThePlacePickersMapPicksThatPoint() {
        SCMapActivity activity = Robolectric.buildActivity(SCMapActivity.class).setup().get();
        // A tap marks a point; a long press then picks another.
        map(activity).performClick(new LatLng(37.7, -122.4));
        assertEquals(new LatLng(37.7, -122.4).toString(), markers(activity).get(0).getPosition().toString());
        // The long press replaces the tapped point with a second one. The result carries only that
        // point and no title.
        map(activity).performLongClick(new LatLng(37.75, -122.45));

        activity.findViewById(R.id.actionbar_done).performClick();
        Intent result = result(activity);
        assertNull(result.getStringExtra("title"));
        assertEquals(37.75, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-122.45, result.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void theMapScreenSearchesTheGivenPlaceAndReturnsItWithItsPosition() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class)
                .putExtra("location", new LocationHistory("Tartine", Double.MIN_VALUE, Double.MIN_VALUE));
        GoogleMapActivity activity = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
        // First it asks whether to show where the device is.
        question().findViewById(R.id.positive_button).performClick();

        // Rows on this screen read name(address); the single match is picked.
        resultsDialog("Tartine Bakery(600 Guerrero St, San Francisco)").performItemClick(null, 0, 0);
        activity.findViewById(R.id.actionbar_done).performClick();

        // This screen returns one LocationHistory parcel under locationHistory instead of separate
        // extras.
        LocationHistory picked = result(activity).getParcelableExtra("locationHistory");
        assertEquals("Tartine Bakery", picked.getLocation());
        assertEquals(37.7614, picked.getLat(), 1e-9);
        assertEquals(-122.4241, picked.getLng(), 1e-9);
    }

    @Test
    public void theMapScreenOpensAtASavedPlaceOfTheCountryAndALongPressPicksAPoint() {
        // A saved place marked with country us. Once the question is declined, the camera starts
        // here.
        ContentValues saved = new ContentValues();
        saved.put(LocationColumns.LOCATION, "Home");
        saved.put(LocationColumns.LATITUDE, 40.7128);
        saved.put(LocationColumns.LONGITUDE, -74.006);
        saved.put(LocationColumns.COUNTRY, "us");
        RuntimeEnvironment.getApplication().getContentResolver().insert(LocationColumns.CONTENT_URI, saved);
        GoogleMapActivity activity = Robolectric.buildActivity(GoogleMapActivity.class).setup().get();
        // Declining keeps the camera at the saved place instead of the device's position.
        question().findViewById(R.id.negative_button).performClick();
        assertEquals(new LatLng(40.7128, -74.006).toString(), map(activity).getCameraPosition().target.toString());

        // The device's geocoder knows no address there.

        map(activity).performLongClick(new LatLng(37.7596, -122.4269));
        // The long press also moves the camera to the picked point.
        assertEquals(new LatLng(37.7596, -122.4269).toString(), map(activity).getCameraPosition().target.toString());
        activity.findViewById(R.id.actionbar_done).performClick();

        LocationHistory picked = result(activity).getParcelableExtra("locationHistory");
        // With no address found, the returned location has no name but keeps the long-pressed
        // point.
        assertNull(picked.getLocation());
        assertEquals(37.7596, picked.getLat(), 1e-9);
        assertEquals(-122.4269, picked.getLng(), 1e-9);
    }

    /** The shown "show where you are?" dialog. */
    static Dialog question() {
        // Scans every dialog shown so far, skipping closed ones, and returns the first whose text
        // matches; if none matches, the test fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(R.id.dialog_text) : null;
            if (text != null && text.getText().toString().equals("Show where you are on the map?")) {
                return dialog;
            }
        }
        throw new AssertionError("no question");
    }

    /** Waits for the search results dialog with these rows; returns its list. */
    static ListView resultsDialog(String... rows) {
        // A one-slot array, so the lambda can store the list it finds.
        ListView[] list = {null};
        TestCalendar.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                ListView found = dialog.isShowing() ? (ListView) dialog.findViewById(R.id.dialog_listview) : null;
                // Only a showing dialog whose list already has an adapter counts. When several
                // qualify, the last one scanned wins.
                if (found != null && found.getAdapter() != null) {
                    list[0] = found;
                }
            }
            return list[0] != null;
        });
        // The row count must match exactly; then each row's text is checked in order.
        assertEquals(rows.length, list[0].getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list[0].getAdapter().getView(i, null, list[0]);
            // A row is either a TextView itself or holds one under text1.
            TextView text = (TextView) (row instanceof TextView ? row : row.findViewById(android.R.id.text1));
            assertEquals(rows[i], text.getText().toString());
        }
        return list[0];
    }

    static GoogleMap map(FragmentActivity activity) {
        // Returns the map whose markers and camera the tests read and drive.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
    }

    static List<com.google.android.gms.maps.model.Marker> markers(FragmentActivity activity) {
        return map(activity).getMarkers();
    }

    static Intent result(Activity activity) {
        // Fails unless the activity set RESULT_OK, so the intent is only read after a completed
        // pick.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
