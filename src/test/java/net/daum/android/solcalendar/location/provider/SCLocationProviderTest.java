/*
 * Queries the place-search content providers with query, lat and lng parameters and compares the
 * rows they return. An in-process HTTPS server answers from three bakeries added in setUp. rows
 * flattens each cursor row to name|address|lat|lng and closes the cursor, so the tests compare
 * plain strings. The second test chains two providers: a typed-ahead suggestion's reference goes
 * into a details query that returns the place's position.
 */
package net.daum.android.solcalendar.location.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HostServer;
import standin.PlacesApi;

/** The place provider as the map picker queries it, over the places web APIs' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SCLocationProviderTest {
    HostServer server;
    final PlacesApi places = new PlacesApi();

    @Before
    public void setUp() throws Exception {
        server = HostServer.startHttps(443, places);
        // Two bakeries in one city and one far away, so a search near a city can be told apart
        // from a search anywhere.
        places.add("Tartine Bakery", "600 Guerrero St, San Francisco", 37.7614, -122.4241);
        places.add("Arsicault Bakery", "397 Arguello Blvd, San Francisco", 37.7835, -122.4590);
        places.add("Zingerman's Bakehouse Bakery", "3711 Plaza Dr, Ann Arbor", 42.2465, -83.7419);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSearchGivesThePlacesNearbyElseThoseFoundAnywhereAndAnEmptyCursorWhenNothingMatches() {
        // Near Ann Arbor only the bakery there is nearby.
        assertEquals(List.of("Zingerman's Bakehouse Bakery|3711 Plaza Dr, Ann Arbor|42.2465|-83.7419"),
                rows(LocationContract.CONTENT_URI, "bakery", 42.25, -83.74));
        // Near San Francisco both of its bakeries, nearest first.
        assertEquals(List.of("Tartine Bakery|600 Guerrero St, San Francisco|37.7614|-122.4241",
                "Arsicault Bakery|397 Arguello Blvd, San Francisco|37.7835|-122.459"),
                rows(LocationContract.CONTENT_URI, "bakery", 37.76, -122.42));
        // Far from all of them the text search finds every one that matches.
        assertEquals(3, rows(LocationContract.CONTENT_URI, "bakery", 0, 0).size());
        // With both words, only one place matches when the search is made far from all three.
        assertEquals(List.of("Arsicault Bakery|397 Arguello Blvd, San Francisco|37.7835|-122.459"),
                rows(LocationContract.CONTENT_URI, "arguello bakery", 0, 0));

        Cursor none = query(LocationContract.CONTENT_URI, "library", 37.76, -122.42);
        // No match gives an empty cursor, not null.
        assertEquals(0, none.getCount());
    }

    @Test
    public void typedAheadPlacesHaveNoPositionUntilTheirReferenceFindsTheDetails() {
        Cursor suggestions = query(TextSearchContract.CONTENT_URI, "tar", 37.76, -122.42);
        assertTrue(suggestions.moveToFirst());
        assertEquals(1, suggestions.getCount());
        // Column 2 holds the name. Column 4 is null, since a suggestion has no position yet.
        assertEquals("Tartine Bakery", suggestions.getString(2));
        assertTrue(suggestions.isNull(4));

        // Column 1 is the reference. Passing it to the reference search returns the full row with
        // its position.
        Uri details = ReferenceSearchContract.CONTENT_URI.buildUpon()
                .appendQueryParameter("reference", suggestions.getString(1)).build();
        assertEquals(List.of("Tartine Bakery|600 Guerrero St, San Francisco|37.7614|-122.4241"), rows(query(details)));
    }

    static Cursor query(Uri contract, String text, double lat, double lng) {
        // lat and lng are sent through String.valueOf, so 0 is sent as 0.0.
        return query(contract.buildUpon().appendQueryParameter("query", text).appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng)).build());
    }

    static Cursor query(Uri uri) {
        // Passes no projection, selection or sort, so the provider chooses the columns and order.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    static List<String> rows(Uri contract, String text, double lat, double lng) {
        return rows(query(contract, text, lat, lng));
    }

    /** name|address|lat|lng of each row. */
    static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Doubles are joined through Double.toString, so -122.4590 prints as -122.459. That is
            // why the expected strings drop trailing zeros.
            rows.add(cursor.getString(cursor.getColumnIndex("name")) + "|" + cursor.getString(cursor.getColumnIndex("address"))
                    + "|" + cursor.getDouble(cursor.getColumnIndex("lat")) + "|" + cursor.getDouble(cursor.getColumnIndex("lng")));
        }
        // Closes the cursor once it is read; callers must not use it afterwards.
        cursor.close();
        return rows;
    }
}
