/*
 * Lets the user pick a location on a Google map. A tap, a long press, a search result or a
 * location passed in the intent places a single pin marker. That marker's position is
 * reverse-geocoded into locationHistory and locationAddress and shown in its info window. onCreate
 * binds the views and calls initMap, which wires the map listeners, positions the camera and
 * applies any preset or intent location. Foursquare searches and place-detail lookups run as
 * tasks, and results come back through showSearchResults, showPlaceDetail or showSearchError. The
 * fromSearch flag is set before each updateMarker call and decides whether the marker title
 * becomes locationName.
 */
package net.daum.android.solcalendar.location.map.google;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.app.BaseCalendarActivity;
import net.daum.android.solcalendar.location.LocationStore;
import net.daum.android.solcalendar.location.LocationProviderCallback;
import net.daum.android.solcalendar.location.history.model.LocationHistory;
import net.daum.android.solcalendar.location.map.adapter.DropdownAdapter;
import net.daum.android.solcalendar.location.map.adapter.SearchResultAdapter;
import net.daum.android.solcalendar.location.map.model.Place;
import net.daum.android.solcalendar.location.map.model.PlaceDetail;
import net.daum.android.solcalendar.location.map.model.SavedPlace;
import net.daum.android.solcalendar.location.map.model.SearchResult;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.util.SettingsUtil;
import net.daum.android.solcalendar.util.ViewUtils;
import net.daum.android.solcalendar.widget.AlertDialogBuilder;

public class GoogleMapActivity extends BaseCalendarActivity implements
		ActionBar.OnActionBarEventListener {
	/**
	 * A dialog that is non-null and showing marks a search in flight: search refuses to start
	 * another, and dismissProgress closes it when results or errors arrive.
	 */
	protected ProgressDialog progressDialog;

	private SupportMapFragment mapFragment;
	/**
	 * Holds the marker most recently created by addMarker. The info-window helpers compare their
	 * argument against this field, so updates for a marker that has since been replaced are
	 * ignored.
	 */
	private Marker marker;

	/**
	 * When this is non-null at initMap, showSelectedLocation puts the first marker here, titled
	 * from defaultName or else defaultAddress.
	 */
	protected LatLng latLng;

	DropdownAdapter suggestAdapter;

	protected String defaultAddress;
	protected String defaultName;

	/**
	 * Combined with the geocoded address by joinAddress. It keeps the place name after a search
	 * and is cleared for plain map picks.
	 */
	String locationName;
	String locationAddress;
	LocationHistory locationHistory;

	protected AutoCompleteTextView searchText;
	protected View clearButton;

	/**
	 * True only while the current marker came from a search result or place detail; moveToLatLng
	 * resets it to false.
	 */
	boolean fromSearch;

	protected GoogleMap map;

	/**
	 * Created in onCreate before initMap, because moveToInitialPosition reads the stored latitude,
	 * longitude and zoom from it.
	 */
	LocationStore locationStore = null;


	/**
	 * Checks run in this order: a search already in progress, then network, then an empty query.
	 * Each earlier failure stops the search before a request is sent.
	 */
	void search() {
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}

		if (!NetworkConnectionUtil.getInstance().isNetworkConnected()) {
			Toast.makeText(this, R.string.lost_connection, Toast.LENGTH_SHORT).show();
		} else {
			String queryStr = searchText.getText().toString();
			Logger.debug(GoogleMapActivity.class.getSimpleName(), "queryStr=" + queryStr);
			if (TextUtils.isEmpty(queryStr)) {
				Toast.makeText(this, R.string.write_location_map_search_hint, Toast.LENGTH_SHORT).show();
			} else {
				hideKeyboard();
				showSearchProgress();
				searchFoursquare(queryStr);
			}
		}
	}

	void showSearchProgress() {
		searchText.dismissDropDown();
		progressDialog = ProgressDialog.show(this, getString(R.string.loading),
				getString(R.string.write_location_search_ing), true, true);
	}

	void hideKeyboard() {
		ViewUtils.hideKeyboard(this);
	}

	public void initMap() {
		fromSearch = false;
		map = mapFragment.getMap();

		// With no map instance, a nonzero Play services status shows the recoverable-error dialog
		// or finishes the activity. A zero status leaves the screen without any map setup.
		if (map == null) {
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (errorCode != 0) {
				if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
					// 9000 is the request code of the Play Services error dialog
					GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000).show();

				} else {
					finish();
				}
			}
		} else {
			map.setMyLocationEnabled(true);
			setupMapClick();
			setupMapLongClick();
			setupMapCallbacks();
			setupMarkerClick();

			// The order matters: the camera goes to the stored or default position first, and
			// showSelectedLocation may then move it to latLng. handleIntentLocation runs last, so
			// its marker replaces any earlier one, because addMarker clears the map.
			moveToInitialPosition();
			setupEditorAction();
			setupSearchAdapter();
			if (latLng != null) {
				showSelectedLocation();
			}

			if (!SettingsUtil.isMyLocationConfirmed(getApplicationContext())) {
				showMyLocationDialog();
			}

			handleIntentLocation();
		}
	}

	private void handleIntentLocation() {
		Intent intent = getIntent();
		LocationHistory locationHistory = intent
				.getParcelableExtra("location");

		if (locationHistory != null) {
			searchText.setText(locationHistory.getLocation());
			// Saved coordinates are pinned directly. Because fromSearch is false here, the name is
			// dropped and the title becomes the geocoded address when one is found. Without
			// coordinates, the location text is sent to the Foursquare search instead.
			if (locationHistory.isSavedLatLng()) {
				try {
					final Marker marker = addMarker(locationHistory
							.getLatLngFromLocation());
					marker.setTitle(locationHistory.getLocation());
					updateMarker(marker);
				} catch (Exception e) {
					Logger.error(e.getMessage());
				}
			} else {
				hideKeyboard();
				showSearchProgress();
				searchFoursquare(locationHistory.getLocation());
			}
		}
	}

	public void showSelectedLocation() {
		map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

		Marker marker = addMarker(latLng);
		this.locationName = defaultName;
		this.locationAddress = defaultAddress;
		if (!TextUtils.isEmpty(locationName)) {
			marker.setTitle(locationName);
		} else {
			marker.setTitle(locationAddress);
		}

		// The marker was just added and is therefore the current one, so its info window is shown.
		hideInfoWindowIfCurrent(marker);
	}

	public void setupSearchAdapter() {
		searchText.setAdapter(suggestAdapter);
		searchText.setOnItemClickListener(new SuggestionItemClickListener(this));
		searchText.getViewTreeObserver().addOnGlobalLayoutListener(new SearchTextLayoutListener(this));
	}

	void searchPlaceDetails(String placeId) {
		try {
			PlaceDetailTask task = new PlaceDetailTask(
					this,
					"https://maps.googleapis.com/maps/api/place/details/json?reference=%s&language=%s&sensor=true&key=YOUR_GOOGLE_API_KEY");
			task.execute(new String[]{placeId, Locale.getDefault()
					.getLanguage()});
		} catch (Exception e) {
			showSearchError(e.getMessage());
		}
	}

	void showPlaceDetail(PlaceDetail placeDetail) {
		dismissProgress();
		if (placeDetail == null) {
			Toast.makeText(this, R.string.write_location_search_no_result,
					Toast.LENGTH_SHORT).show();
		} else {
			// Setting fromSearch before updateMarker makes the place name the locationName and the
			// search text.
			fromSearch = true;
			map.clear();
			Marker marker;
			marker = addMarker(new LatLng(placeDetail.location.latitude,
					placeDetail.location.longitude));
			String name = placeDetail.name;
			marker.setTitle(name);
			updateMarker(marker);
			searchText.setText(name);
			searchText.dismissDropDown();
		}
	}

	public void showMyLocationDialog() {
		AlertDialogBuilder dialog = new AlertDialogBuilder(this);
		dialog.setTitle(R.string.event_location).setMessage(
				R.string.write_location_confirm_my_location);
		dialog.setPositiveButton(R.string.ok).setNegativeButton(R.string.cancel);
		dialog.setListener(new MyLocationDialogListener(this));
		dialog.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_google_map_activity);
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapFragment);

		searchText = (AutoCompleteTextView) findViewById(R.id.attachMapSearchQueryEditText);
		suggestAdapter = new DropdownAdapter(this.getApplicationContext(),
				R.layout.location_map_dropdown);

		clearButton = findViewById(R.id.attachMapClearButton);
		clearButton.setOnClickListener(new ClearButtonClickListener(this));

		this.locationStore = new LocationStore(getApplicationContext());

		initMap();
		LocationProviderCallback.register(this, new MapActionBarCallback(this, getApplicationContext()));
	}

	public void setupMapLongClick() {
		map
				.setOnMapLongClickListener(new MapLongClickListener(this));
	}

	public void setupMapClick() {
		map.setOnMapClickListener(new MapClickListener(this));
	}

	public void setupMarkerClick() {
		map.setOnMarkerClickListener(new MarkerClickListener(this));
	}

	public void setupMapCallbacks() {
		map.setOnMarkerDragListener(new MarkerDragListener(this));

		map.setOnInfoWindowClickListener(new InfoWindowClickListener(this));
	}

	public void setupEditorAction() {
		searchText
				.setOnEditorActionListener(new SearchEditorActionListener(this));
	}

	public void moveToInitialPosition() {
		double latitude = getDefaultLatitude();
		double longitude = getDefaultLongitude();
		// The zoom always comes from the store, while latitude and longitude may fall back as
		// shown below.
		float zoom = this.locationStore.getZoomLevel();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
				longitude), zoom));
	}

	private double getDefaultLatitude() {
		double lat = this.locationStore.getLatitude();
		// A stored value of exactly zero counts as "not stored". The fallback order is the store,
		// then a saved place whose country code matches the device, then a fixed coordinate.
		if (lat == 0) {
			SavedPlace place = findDefaultPlace();
			if (place != null && place.latitude != null) {
				lat = place.latitude;
			} else {
				lat = 37.537163341572644;
			}
		}
		return lat;
	}

	private double getDefaultLongitude() {
		double lon = this.locationStore.getLongitude();
		if (lon == 0) {
			SavedPlace place = findDefaultPlace();
			if (place != null && place.longitude != null) {
				lon = place.longitude;
			} else {
				lon = 127.00552603699535;
			}
		}
		return lon;
	}

	/**
	 * Returns the first saved place whose country code equals the device's, or null when none
	 * matches.
	 */
	private SavedPlace findDefaultPlace() {
		String countryCode = DeviceUtils.getCountryCode(getApplicationContext());
		for (SavedPlace place : SavedPlace.loadAll(this)) {
			if (place.countryCode.equals(countryCode)) {
				return place;
			}
		}
		return null;
	}

	/**
	 * Examples: ("A", "B") gives "A(B)", ("A", "") gives "A", (null, "B") gives "B", and two empty
	 * or null inputs give null.
	 */
	public static String joinAddress(final String placeName, final String placeAddress) {
		String foundAddress = null;
		if (!TextUtils.isEmpty(placeName) && !TextUtils.isEmpty(placeAddress)) {
			foundAddress = placeName + "(" + placeAddress + ")";
		} else if (!TextUtils.isEmpty(placeName)) {
			foundAddress = placeName;
		} else if (!TextUtils.isEmpty(placeAddress)) {
			foundAddress = placeAddress;
		}
		return foundAddress;
	}

	/**
	 * A failure while geocoding or saving clears locationAddress, but the finally block still
	 * shows the info window when this marker is current.
	 */
	void updateLocationOnSuccess(Marker marker, double latitude, double longitude) {
		try {
			saveLocationFromLatLng(latitude, longitude);
		} catch (Exception e) {
			locationAddress = null;
		} finally {
			hideInfoWindowIfCurrent(marker);
		}
	}

	void hideInfoWindowIfCurrent(Marker marker) {
		if (marker == this.marker) {
			marker.showInfoWindow();
		}
	}

	/**
	 * The finally block always runs finishMarkerUpdate, so the current marker's title becomes the
	 * address whenever one is known, even if saving failed.
	 */
	void updateLocationOnError(Marker marker, double latitude, double longitude) {
		try {
			saveLocationFromLatLng(latitude, longitude);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finishMarkerUpdate(marker);
		}
	}

	/**
	 * Replaces locationHistory on every call. Its text joins the current locationName with the
	 * address, and an empty address is kept as a null locationAddress.
	 */
	private void saveLocationFromLatLng(double latitude, double longitude) {
		String address = reverseGeocode(latitude, longitude);
		locationHistory = new LocationHistory();
		locationHistory.location = joinAddress(this.locationName, address);
		locationHistory.setLat(latitude);
		locationHistory.setLng(longitude);

		this.locationAddress = TextUtils.isEmpty(address) ? null : address;
	}

	/**
	 * Uses only the first Geocoder match and joins all its address lines with commas, so lines "X"
	 * and "Y" give "X,Y". A null line is skipped, but a later line still gets its comma.
	 */
	private String reverseGeocode(double latitude, double longitude) {
		Geocoder geocoder = new Geocoder(this);
		String address = "";

		try {
			List<Address> addresses = geocoder.getFromLocation(latitude,
					longitude, 1);
			if ((addresses != null) && (addresses.size() > 0)) {
				Address addressObj = addresses.get(0);
				for (int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
					String addressStr = addressObj.getAddressLine(i);
					if (addressStr != null) {
						if (i > 0) {
							address += ",";
						}
                        address += addressStr;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

			// On IOException the remote lookup is started, but this method still returns the empty
			// string at once, because the task's result is not part of its return value.
			reverseGeocodeRemote(latitude, longitude);
		}

		return address;
	}

	private void reverseGeocodeRemote(double latitude, double longitude) {
		try {
			ReverseGeocodeTask task = new ReverseGeocodeTask(
					this,
					"https://maps.google.com/maps/api/geocode/json?latlng=%s,%s&language=%s&sensor=false",
					latitude, longitude);
			// The arguments fill the URL's three placeholders in order: latitude, longitude, then
			// the device language code.
			task.execute(new String[]{Double.toString(latitude),
					Double.toString(longitude), Locale.getDefault()
					.getLanguage()});
		} catch (Exception e) {
			showSearchError(e.getMessage());
		}
	}

	void finishMarkerUpdate(Marker marker) {
		// A null argument is treated like the current marker, so the call acts on this.marker.
		if (marker == this.marker || marker == null) {
			if (locationAddress != null) {
				SpannableStringBuilder sb = new SpannableStringBuilder(
						locationAddress);

				ForegroundColorSpan fcs = new ForegroundColorSpan(0xff999999);
				sb.setSpan(fcs, 0, (locationAddress)
						.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				this.marker.setTitle(locationAddress);
			}
			this.marker.showInfoWindow();
		}
	}

	void searchFoursquare(String query) {

		String fourSquareUri = buildFoursquareUri(query);

		try {
			FoursquareSearchTask task = new FoursquareSearchTask(this,
					fourSquareUri);
			task.execute();
		} catch (Exception e) {
			showSearchError(e.getMessage());
		}
	}

	/**
	 * The v parameter is today's date as eight digits, year then month then day. intent=global
	 * asks for a search that is not tied to a given position.
	 */
	private String buildFoursquareUri(String query) {
		String foursquareUriBuilder = "https://api.foursquare.com/v2/venues/search";
		Uri.Builder builder = Uri.parse(foursquareUriBuilder).buildUpon();
		builder.appendQueryParameter("intent", "global");
		Logger.info("getFoursquareUri = " + query);
		builder.appendQueryParameter("query", query)
				.appendQueryParameter("v", todayDateString())
				.appendQueryParameter("client_id",
						"YOUR_FOURSQUARE_CLIENT_ID")
				.appendQueryParameter("client_secret",
						"YOUR_FOURSQUARE_CLIENT_SECRET");

		return builder.build()
				.toString();
	}

	private String todayDateString() {
		// Locale.US keeps the date digits ASCII whatever the device locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return dateFormat.format(Calendar.getInstance().getTime());
	}

	void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	void showSearchResults(ArrayList<Place> lp) {
		dismissProgress();
		// A null list and an empty list both give the same no-result toast.
		if (lp == null || lp.size() == 0) {
			Toast.makeText(this, R.string.write_location_search_no_result,
					Toast.LENGTH_SHORT).show();
		} else {

			SearchResultAdapter adapter = new SearchResultAdapter(
					getApplicationContext(), R.layout.location_search_result_item);
			adapter.setQuery(searchText.getText().toString());
			// The raw Collection cast lets the Place list pass to an adapter typed for
			// SearchResult; no element is checked at this point.
			adapter.addAll((Collection<? extends SearchResult>) (Collection) lp);
			AlertDialogBuilder dialog = new AlertDialogBuilder(this);
			dialog.setTitle(R.string.location_search_result);
			dialog.setAdapter(adapter);
			dialog.setListener(new SearchResultDialogListener(this, lp));
			dialog.create()
					.show();
		}
	}

	public void selectSearchResult(SearchResult result) {
		// A result without a location cannot be pinned, so it is treated the same as no result.
		if (result == null || result.location == null) {
			Toast.makeText(this, R.string.write_location_search_no_result,
					Toast.LENGTH_SHORT).show();
		} else {
			fromSearch = true;
			map.clear();
			Marker marker = addMarker(new LatLng(result.location.latitude, result.location.longitude));
			marker.setTitle(result.name);
			updateMarker(marker);
		}
	}

	void showSearchError(String errmsg) {
		dismissProgress();
		Toast.makeText(this, getString(R.string.write_location_search_fail),
				Toast.LENGTH_SHORT).show();
	}

    void moveToLatLng(final LatLng position) {
		// Positions whose latitude is above 85 or below -85 are rejected with a toast.
		if (!(position.latitude > 85.0) && !(position.latitude < -85.0)) {
			// A direct map pick is not a search, so updateMarker will clear locationName and title
			// the marker with the address.
			fromSearch = false;
			map.clear();
            map.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(position, 16.0F));
			final Marker marker = addMarker(position);
			updateMarker(marker);
		} else {
			Toast.makeText(this, R.string.write_location_map_invalid_location, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Every call replaces this.marker, which the hide and finish checks compare against. The snippet
	 * is a prompt string; the caller sets the title.
	 */
	private Marker addMarker(LatLng position) {
    	// Clearing first guarantees that at most one marker is on the map.
    	map.clear();
		String title = getString(R.string.write_location_map_induction_click);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.comm_ico_map_pin);

		this.marker = map.addMarker(new MarkerOptions().position(
				position).snippet(title).icon(icon));
		return this.marker;
	}

	void updateMarker(Marker marker) {
		// The camera pan takes 500 ms and has no completion callback. Reverse geocoding below runs
		// directly on the calling thread without waiting for the pan.
		map.animateCamera(CameraUpdateFactory
				.newLatLng(marker.getPosition()),
				500,
				null);
		double latitude = marker.getPosition().latitude;
		double longitude = marker.getPosition().longitude;
		if (fromSearch) {
			// from search result
			this.locationName = marker.getTitle();
			searchText.setText(locationName);
			updateLocationOnSuccess(marker, latitude, longitude);
		} else {

			// Clearing the name means joinAddress yields just the geocoded address for taps and
			// long presses.
			this.locationName = null;
			updateLocationOnError(marker, latitude, longitude);
		}
	}

	/**
	 * Action bar events are received but ignored.
	 */
	@Override
	public void onAction(int id, Object... args) {
	}
}
