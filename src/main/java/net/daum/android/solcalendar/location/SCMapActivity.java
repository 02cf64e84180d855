/*
 * Lets the user pick a place on a Google map, either from coordinates or a title passed in the
 * intent, from a marker placed through placeMarkerFor, or from a text search, and keeps the map's
 * camera target between visits in shared preferences. searchLocation fills the auto-complete
 * drop-down: its results reach onSearchResult, which caches one cursor per query text and shows a
 * result only if the text still matches. searchByQuery feeds showSearchResults, which shows a list
 * dialog backed by currentCursor, and selectSearchResult then reads the chosen row. Queries run on
 * the AsyncQueryHandler with token 0 for full searches, 1 for typed searches and 2 for reference
 * lookups. The activity owns the cursors it keeps and closes them when they are replaced or in
 * onDestroy.
 */
package net.daum.android.solcalendar.location;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.app.BaseCalendarActivity;
import net.daum.android.solcalendar.location.provider.LocationContract;
import net.daum.android.solcalendar.location.provider.ReferenceSearchContract;
import net.daum.android.solcalendar.location.provider.TextSearchContract;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.ViewUtils;
import net.daum.android.solcalendar.widget.AlertDialogBuilder;

public class SCMapActivity extends BaseCalendarActivity implements ActionBar.OnActionBarEventListener {

  /**
   * When true, both search URIs get an extra "foursquare" path segment; while false, the plain
   * provider paths are queried.
   */
  static final Boolean useFoursquare = false;

  GoogleMap map;
  /** The marked place, which done returns. */
  Marker marker;
  AsyncQueryHandler queryHandler;
  /**
   * Cursor the auto-complete adapter currently shows; it is also a cursorCache entry, so the cache
   * is what closes it.
   */
  Cursor searchResults;
  /**
   * Cursor behind the search-result dialog, read by selectSearchResult; it is closed when a newer
   * non-empty result replaces it or in onDestroy.
   */
  Cursor currentCursor;
  /**
   * Maps each query text to its result cursor. Cached cursors are closed in onDestroy, or when a
   * later result for the same query replaces them, so they stay usable while the screen lives.
   */
  HashMap<String, Cursor> cursorCache = new HashMap<String, Cursor>(8);
  /**
   * Non-null only while a dialog is showing, which stops showProgress from stacking a second one.
   */
  ProgressDialog progressDialog;

  // lastLatLng
  private final String prefsName = "net.daum.android.solcalendar.preference_app_widget" + "." + "location";
  private final String latKey = "lat";
  private final String lngKey = "lng";
  private final double defaultCoord = 0.0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.location_google_map_activity);

    // The query handler and the map must exist before the intent extras are handled below, because
    // both showLocation and searchByQuery use them.
    initQueryHandler();

    LocationProviderCallback.register(this, new LocationProviderCallback(this, getApplicationContext()));

    // ClearButton
    findViewById(R.id.attachMapClearButton).setVisibility(View.GONE);
    findViewById(R.id.attachMapClearButton).setOnClickListener(new ClearClickListener(this));

    initSearchView();
    initMap();

    // Set up front, so leaving the screen without a later setResult reports a cancel.
    setResult(RESULT_CANCELED);

    // handle intent
    Double lat = getIntent().getDoubleExtra("lat", Double.MIN_VALUE);
    // Double.MIN_VALUE is the fallback for a missing extra and isValidLocation rejects it, so an
    // intent with only a title falls through to the search by title.
    Double lng = getIntent().getDoubleExtra("lng", Double.MIN_VALUE);
    String title = getIntent().getStringExtra("title");
    Logger.debug("lat=" + lat + ", lng=" + lng + ", title=" + title);

    if (isValidLocation(lat, lng)) {
      // 바로 보여준다.
      showLocation(lat, lng, title);
    } else {
      // 주어진 타이틀로 검색을 한다.
      if (!TextUtils.isEmpty(title)) {
        searchByQuery(title);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // The camera target is stored first; the cursors this screen owns are closed afterwards.
    storeLastCamera();
    super.onDestroy();

    clearCursorCache();

    if (currentCursor != null) {
      currentCursor.close();
    }
  }

  /**
   * Closes each cached cursor, including the one the drop-down may still show, then empties the
   * map.
   */
  private void clearCursorCache() {
    if (cursorCache.size() > 0) {
      for (String key : cursorCache.keySet()) {
        Cursor cursor = cursorCache.get(key);
        cursor.close();
      }
      cursorCache.clear();
    }
  }

  private void initSearchView() {
    AutoCompleteTextView acTextView = (AutoCompleteTextView) findViewById(R.id.attachMapSearchQueryEditText);

    // searchResults is still null here, so the drop-down stays empty until onSearchResult swaps a
    // cursor in.
    SearchAdapter adapter =
        new SearchAdapter(this, this, R.layout.map_listview_item, searchResults, new String[] { "name",
            "address" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
    acTextView.setAdapter(adapter);
    acTextView.setOnItemClickListener(new ItemClickListener(this));
    acTextView.setOnEditorActionListener(new EditorActionListener(this));
    acTextView.addTextChangedListener(new SearchTextWatcher(this));
  }

  private void initMap() {
    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMap();

    // Removes any markers before the listeners are attached and the camera is restored.
    map.clear();
    map.setMyLocationEnabled(true);
    map.setOnMapClickListener(new MapClickListener(this));
    map.setOnMapLongClickListener(new MapLongClickListener(this));

    // With nothing stored this targets 0,0, which is invalid, so the map's minimum zoom is used
    // instead of 15.
    restoreLastCamera();

    map.setOnMapLoadedCallback(new MapReadyListener(this));
  }

  private void initQueryHandler() {
    queryHandler = new SearchQueryHandler(this, getContentResolver());
  }

  /**
   * The search is centred on getCurrentLatLng; for example "cafe" at 37.5, 127.0 gives
   * query=cafe&lat=37.5&lng=127.0. It runs with token 0, and the query text is passed as the
   * cookie.
   */
  void searchByQuery(String query) {
    Uri uri = null;
    LatLng currentLatLng = getCurrentLatLng();
    uri =
        LocationContract.CONTENT_URI.buildUpon()
            .appendQueryParameter("query", query)
            .appendQueryParameter("lat", String.valueOf(currentLatLng.latitude))
            .appendQueryParameter("lng", String.valueOf(currentLatLng.longitude)).build();

    if (useFoursquare) {
      uri = uri.buildUpon().appendPath("foursquare").build();
    }

    queryHandler.startQuery(0, query, uri, null, null, null, null);
  }

  /**
   * Only a LatLng places a marker; any other object is ignored.
   */
  void placeMarkerFor(Object point, String title) {
    if (point instanceof LatLng) {
      LatLng latLng = (LatLng) point;
      addMarker(latLng.latitude, latLng.longitude, title);
    }
  }

  /**
   * An empty result is closed at once and only a toast appears; a non-empty one becomes
   * currentCursor, closing the previous one, and is listed in a dialog.
   */
  void showSearchResults(Object token, Cursor result) {
    if (result == null || result.getCount() == 0) {
      if (result != null) {
        result.close();
      }
      Toast.makeText(this, R.string.write_location_search_no_result, Toast.LENGTH_SHORT).show();
    } else if (result != null) {
      if (currentCursor != null) {
        currentCursor.close();
      }
      currentCursor = result;

      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(R.string.location_search_result);
      builder.setListener(new DialogCancelListener(SCMapActivity.this));
      builder.setAdapter(new SimpleCursorAdapter(SCMapActivity.this, R.layout.map_listview_item, result, new String[] { "name",
          "address" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
      builder.create().show();
    }
  }

  /**
   * Columns are read by index: 1 reference, 2 title, 4 latitude, 5 longitude. A position outside
   * the cursor is not checked here.
   */
  void selectSearchResult(int position) {
    if (currentCursor != null) {
      currentCursor.moveToPosition(position);

      AutoCompleteTextView acTextView = (AutoCompleteTextView) findViewById(R.id.attachMapSearchQueryEditText);
      acTextView.setText("");
      acTextView.dismissDropDown();

      String title = currentCursor.getString(2);
      Double lat = currentCursor.getDouble(4);
      Double lng = currentCursor.getDouble(5);

      if (isValidLocation(lat, lng)) {
        showLocation(lat, lng, title);
      } else {
        // With no usable coordinates the map is cleared and the place is looked up by its
        // reference with token 2.
        map.clear();

        String reference = currentCursor.getString(1);
        Uri uri =
            ReferenceSearchContract.CONTENT_URI.buildUpon()
                .appendQueryParameter("reference", reference).build();
        queryHandler.startQuery(2, reference, uri, null, null, null, null);
      }

      hideKeyboard();
    }
  }

  /**
   * 현재 위치기반 검색
   */
  final void searchLocation(String query) {
    // A cache hit swaps the stored cursor in without a new query; swapCursor does not close the
    // cursor it replaces, and that cursor stays owned by the cache.
    if (cursorCache.containsKey(query)) {
      Cursor cursor = cursorCache.get(query);
      AutoCompleteTextView acTextView = (AutoCompleteTextView) findViewById(R.id.attachMapSearchQueryEditText);
      SimpleCursorAdapter adapter = (SimpleCursorAdapter) acTextView.getAdapter();
      adapter.swapCursor(cursor);
    } else {
      Uri uri = null;
      LatLng currentLatLng = getCurrentLatLng();
      uri =
          TextSearchContract.CONTENT_URI.buildUpon().appendQueryParameter("query", query)
              .appendQueryParameter("lat", String.valueOf(currentLatLng.latitude))
              .appendQueryParameter("lng", String.valueOf(currentLatLng.longitude)).build();

      if (useFoursquare) {
        uri = uri.buildUpon().appendPath("foursquare").build();
      }

      queryHandler.startQuery(1, query, uri, null, null, null, null);
    }
  }

  /**
   * Prefers the map's own location fix, then the stored camera target, and falls back to 0.0, 0.0
   * when nothing is stored.
   */
  private LatLng getCurrentLatLng() {
    Double lat = 0.0d;
    Double lng = 0.0d;

    if (map != null) {
      Location location = map.getMyLocation();
      if (location != null) {
        Logger.debug("getMyLocation : " + location.getLatitude() + ", " + location.getLongitude());
        lat = location.getLatitude();
        lng = location.getLongitude();

        if (isValidLocation(lat, lng)) {
          return new LatLng(lat, lng);
        }
      }
    }
    Logger.debug("getMyLocation : Failed!");
    lat = getLastLat();
    lng = getLastLng();
    Logger.debug("getMyLocation : getLastLocation! " + "lat=" + lat + ", lng=" + lng);

    return new LatLng(lat, lng);
  }

  /**
   * The token is expected to be the query String that was passed to startQuery.
   */
  void onSearchResult(Object token, Cursor result) {
    AutoCompleteTextView acTextView = (AutoCompleteTextView) findViewById(R.id.attachMapSearchQueryEditText);
    SimpleCursorAdapter adapter = (SimpleCursorAdapter) acTextView.getAdapter();

    if (result != null) {
      String searched = (String) token;
      Logger.debug("cursor!=null + count=" + result.getCount() + ", searched=" + searched);

      // Activity 가 종료된 이후에 Cache 를 닫는다.
      Cursor previous = cursorCache.put(searched, result);
      // Skipping the close when the same cursor is stored again keeps the cached cursor open.
      if (previous != null && previous != result) {
        previous.close();
      }
      // 결과 요청 직후 텍스트가 바뀌었으면 cache 는 하되 화면에 나타나면 안된다.
      if (acTextView.getText().toString().equals(searched)) {
        searchResults = result;
        adapter.swapCursor(searchResults);
        acTextView.showDropDown();
        return;
      }
    }
    // Reached for a null result or for a stale query; detaching the cursor empties the drop-down
    // without closing the cached one.
    adapter.swapCursor(null);
  }

  final void showProgress() {
    if (progressDialog == null) {
      // Indeterminate and cancelable by the user.
      progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.write_location_search_ing), true, true);
    }
  }

  final void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // Reset even when no dialog existed, so the next showProgress creates a fresh one.
    progressDialog = null;
  }

  final void hideKeyboard() {
    ViewUtils.hideKeyboard(this);
  }

  // show point with title
  void showLocation(Double lat, Double lng, String name) {
    addMarker(lat, lng, name);
    moveCamera(lat, lng);
  }

  // add marker with title
  private void addMarker(Double lat, Double lng, String name) {
    // Clearing first keeps at most one marker on the map, and marker always holds the latest one.
    map.clear();

    String snippet = getString(R.string.write_location_map_induction_click);
    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.comm_ico_map_pin);
    LatLng latLng = new LatLng(lat, lng);
    MarkerOptions m = new MarkerOptions().position(latLng).snippet(snippet).icon(bitmapDescriptor);
    marker = map.addMarker(m);
    marker.setTitle(name);
    marker.showInfoWindow();
  }

  // move camera to point
  private void moveCamera(Double lat, Double lng) {
    moveCamera(new LatLng(lat, lng));
  }

  private void moveCamera(LatLng latLng) {
    // Valid targets get zoom 15; moveCameraToLocation switches invalid ones to the minimum zoom.
    float zoom = 15f;
    moveCameraToLocation(latLng, zoom);
  }

  private void moveCameraToLocation(LatLng latLng, float zoom) {
    Logger.debug("moveCameraToLocation : " + latLng.toString());

    // An invalid target replaces the requested zoom with the map's minimum zoom.
    if (!isValidLatLng(latLng)) {
      zoom = map.getMinZoomLevel();
    }

    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
  }

  private SharedPreferences getPreferences() {
    return SCMapActivity.this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  private Double getLastLat() {
    SharedPreferences prefs = getPreferences();
    // An empty string means nothing was stored; it yields 0.0, which isValidLocation rejects.
    String latStr = prefs.getString(latKey, "");
    if (TextUtils.isEmpty(latStr)) {
      return 0.0d;
    } else {
      return Double.parseDouble(latStr);
    }
  }

  private Double getLastLng() {
    SharedPreferences prefs = getPreferences();
    String lngStr = prefs.getString(lngKey, "");
    if (TextUtils.isEmpty(lngStr)) {
      return 0.0d;
    } else {
      return Double.parseDouble(lngStr);
    }
  }

  private void restoreLastCamera() {
    Double lat = getLastLat();
    Double lng = getLastLng();
    moveCamera(lat, lng);
  }

  private void storeLastCamera() {
    boolean s = false;
    if (map != null) {
      LatLng latLng = map.getCameraPosition().target;
      // Only valid targets are written, so a 0,0 camera never overwrites a position stored
      // earlier.
      if (isValidLatLng(latLng)) {
        // commit writes the change synchronously before onDestroy goes on.
        getPreferences().edit().putString(latKey, String.valueOf(latLng.latitude)).putString(lngKey, String.valueOf(latLng.longitude)).commit();
        Logger.debug("LastLatLng stored " + latLng.latitude + ", " + latLng.longitude);
        s = true;
      }
    }

    if (!s) {
      Logger.debug("storeLastCamera failed!");
    }
  }

  private boolean isValidLatLng(LatLng latLng) {
    return isValidLocation(latLng.latitude, latLng.longitude);
  }

  private boolean isValidLocation(Double lat, Double lng) {
    // Both coordinates must be non-null, non-zero, not NaN and not Double.MIN_VALUE; for example
    // 37.5, 0.0 fails because its longitude is zero.
    return (lat != null) && (lat != 0.0d) && !lat.isNaN() && (lat != Double.MIN_VALUE) && lng != null && (lng != 0.0d)
        && !lng.isNaN() && (lng != Double.MIN_VALUE);
  }

  @Override
  public void onAction(int viewId, Object... args) {

  }

}
