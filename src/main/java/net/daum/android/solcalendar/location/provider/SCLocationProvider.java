/*
 * A read-only content provider that turns query URIs into location lookups and returns the results
 * as cursors. A static UriMatcher maps each path to an int code, and query dispatches on that
 * code. Some codes go straight to one source: Google, Foursquare or the Android geocoder. Others
 * chain several sources, falling back when the result is null or empty. The inputs "query", "lat",
 * "lng" and "reference" are read from the URI's query parameters, and insert, update, delete and
 * getType do nothing.
 */
package net.daum.android.solcalendar.location.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.HttpUtil;

public class SCLocationProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // 하위 비트는 요청 종류, 상위 비트(0x100 구글, 0x200 foursquare, 0x300 안드로이드)는 위치 소스
    static {
        // Worked codes: "search/google" gives 0x100 + 1 = 257, and "inverseGeocode/android" gives
        // 0x300 + 17 = 785. Paths written with the source first or last share one code, so
        // "google/search" and "search/google" both reach case 257.
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "search", 1);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "search/google", 257);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "search/foursquare", 513);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "autocomplete", 2);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "autocomplete/google", 258);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "autocomplete/foursquare", 514);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "nearby", 3);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "nearby/google", 259);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "details", 4);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "details/google", 260);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "inverseGeocode", 17);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "inverseGeocode/android", 785);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "inverseGeocode/google", 273);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "android/search", 769);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "android/inverseGeocode", 785);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "google/search", 257);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "google/autocomplete", 258);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "google/nearby", 259);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "google/details", 260);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "google/inverseGeocode", 273);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "foursquare/search", 513);
        uriMatcher.addURI("net.daum.android.solcalendar.location.provider", "foursquare/autocomplete", 514);

    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        // The query text is read once here for the log line and for the branches that take only a
        // string (257, 769, 513). The other branches read their parameters from the URI
        // themselves.
        String query = uri.getQueryParameter("query");
        int type = uriMatcher.match(uri);
        Logger.debug("query uri=" + uri.toString() + ", type=" + type + ", query=" + query);
        // An unregistered path matches UriMatcher.NO_MATCH, falls to default and returns null.
        switch (type) {
        case 1:
            result = querySearch(uri);
            break;
        case 2:
            result = queryAutocomplete(uri);
            break;
        case 3:
            result = queryNearby(uri);
            break;
        case 17:
            result = queryInverseGeocode(uri);
            break;
        case 257:
            result = queryGoogleSearch(query);
            break;
        case 769:
            result = AndroidGeocoderHelper.search(getContext(), query);
            break;
        case 513:
            result = queryFoursquareSearch(query);
            break;
        case 258:
            result = queryGoogleAutocomplete(uri);
            break;
        case 514:
            result = queryFoursquareAutocomplete(uri);
            break;
        case 259:
            result = queryGoogleNearby(uri);
            break;
        case 4:
        // The generic details code 4 and the Google one 260 share this branch, and both need a
        // "reference" parameter.
        case 260:
            String reference = uri.getQueryParameter("reference");
            result = queryGoogleDetails(reference);
            break;
        case 273:
            result = queryGoogleGeocode(uri);
            break;
        case 785:
            result = queryAndroidGeocode(uri);
            break;
        default:
            Logger.warn("Invalid Uri return null");
        }

        return result;
    }

    /**
     * Nearby, 구글 검색, Foursquare 검색 순으로 결과를 찾는다.
     */
    private Cursor querySearch(Uri uri) {
        String query = uri.getQueryParameter("query");

        // Each later source is tried only when the earlier one returned null or zero rows. For
        // example, an empty nearby result leads to a Google text search, and if that is also
        // empty, to Foursquare.
        Cursor result = queryNearby(uri);

        // 구글 Text search로 검색한다.
        if (result == null || result.getCount() == 0) {
            result = queryGoogleSearch(query);
        }

        // FourSqure Search로 검색할 수 있도록
        if (result == null || result.getCount() == 0) {
            result = queryFoursquareSearch(query);
        }

        return result;
    }

    private static Cursor queryGoogleSearch(String query) {
        String queryUrl = GoogleLocationApi.buildSearchUrl(query);

        Cursor result = null;
        // Only MalformedURLException is caught here, so any other exception from the fetch or the
        // parse leaves query.
        try {
            String response = HttpUtil.fetch(new URL(queryUrl));
            result = GoogleLocationApi.parseSearch(response);
        } catch (MalformedURLException e) {
        }

        return result;
    }

    private static Cursor queryFoursquareSearch(String query) {
        String queryUrl = FoursquareLocationApi.buildSearchUrl(query);

        Cursor result = null;
        try {
            String response = HttpUtil.fetch(new URL(queryUrl));
            result = FoursquareLocationApi.parseSearch(response);
        } catch (MalformedURLException e) {
        }

        return result;
    }

    private Cursor queryAutocomplete(Uri uri) {
        Cursor result = queryGoogleAutocomplete(uri);
        // Foursquare is tried only when Google's autocomplete gives null or an empty cursor.
        if (result == null || result.getCount() == 0) {
            result = queryFoursquareAutocomplete(uri);
        }
        return result;
    }

    private Cursor queryGoogleAutocomplete(Uri uri) {
        String query = uri.getQueryParameter("query");
        String queryUrl = GoogleLocationApi.buildAutocompleteUrl(query);

        // Unlike the search and details helpers, any exception here yields null.
        try {
            String response = HttpUtil.fetch(new URL(queryUrl));
            Logger.debug(response);
            Cursor result = GoogleLocationApi.parseAutocomplete(response);
            return result;
        } catch (MalformedURLException e) {
        } catch (Exception e) {
        }
        return null;
    }

    private Cursor queryFoursquareAutocomplete(Uri uri) {
        Cursor cursor = null;
        String query = uri.getQueryParameter("query");
        String lat = uri.getQueryParameter("lat");
        String lng = uri.getQueryParameter("lng");

        // A missing query, or one shorter than three characters such as "ab", returns null without
        // a network call. So a combined autocomplete for "ab" with no Google rows ends with null.
        if (query == null || query.length() < 3) {
            // foursquare 자동완성은 3글자 이상 넣어야 한다.
            Logger.debug(" At least, Foursquare Autocomplete API needs 3 character, return null");
        } else {
            String queryUrl = FoursquareLocationApi.buildAutocompleteUrl(query, lat, lng);

            try {
                String response = HttpUtil.fetch(new URL(queryUrl));
                Logger.debug(response);

                cursor = FoursquareLocationApi.parseAutocomplete(response);

            } catch (MalformedURLException e) {
            } catch (Exception e) {
            }

        }
        return cursor;
    }

    private Cursor queryNearby(Uri uri) {
        // Nearby uses only Google; there is no fallback source.
        return queryGoogleNearby(uri);
    }

    private Cursor queryGoogleNearby(Uri uri) {
        String query = uri.getQueryParameter("query");
        String lat = uri.getQueryParameter("lat");
        String lng = uri.getQueryParameter("lng");

        // lat and lng are passed through as read, even when null.
        String queryUrl = GoogleLocationApi.buildNearbyUrl(query, lat, lng);

        try {
            String response = HttpUtil.fetch(new URL(queryUrl));
            Logger.debug(response);

            Cursor result = GoogleLocationApi.parseNearby(response);
            return result;
        } catch (MalformedURLException e) {
        } catch (Exception e) {
        }

        return null;
    }

    private Cursor queryGoogleDetails(String reference) {
        Cursor result = null;
        try {
            // Building the URL sits inside the try, but only MalformedURLException is caught.
            String queryUrl = GoogleLocationApi.buildDetailsUrl(reference);
            String response = HttpUtil.fetch(new URL(queryUrl));
            Logger.debug(response);
            result = GoogleLocationApi.parseDetails(response);
        } catch (MalformedURLException e) {
        }
        return result;
    }

    private Cursor queryInverseGeocode(Uri uri) {
        // The device geocoder is asked first, and the Google geocoder only when it gives null or
        // no rows.
        Cursor result = queryAndroidGeocode(uri);
        // 안드로이드 지오코더 결과가 없으면 구글로 조회한다.
        if (result == null || result.getCount() == 0) {
            result = queryGoogleGeocode(uri);
        }
        return result;
    }

    private Cursor queryAndroidGeocode(Uri uri) {
        String latStr = uri.getQueryParameter("lat");
        String lonStr = uri.getQueryParameter("lng");
        // Double.parseDouble throws a NullPointerException when the parameter is missing and a
        // NumberFormatException when it is not numeric. Neither is caught here, so the exception
        // leaves query.
        Double lat = Double.parseDouble(latStr);
        Double lng = Double.parseDouble(lonStr);

        return AndroidGeocoderHelper.reverseGeocode(getContext(), lat, lng);
    }

    private static Cursor queryGoogleGeocode(Uri uri) {
        String latStr = uri.getQueryParameter("lat");
        String lonStr = uri.getQueryParameter("lng");

        // The coordinates are joined as "lat,lng", for example "37.5,127.0". A missing parameter
        // becomes the text "null" in the URL.
        String queryUrl = GoogleLocationApi.buildGeocodeUrl(latStr + "," + lonStr);

        Cursor result = null;
        try {
            String response = HttpUtil.fetch(new URL(queryUrl));
            result = GoogleLocationApi.parseGeocode(response);
        } catch (MalformedURLException e) {
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported, and the write methods below change nothing: insert returns
        // null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
