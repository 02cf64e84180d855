/*
 * Tap handler for the map picker.
 */
package net.daum.android.solcalendar.location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * A tap on the map marks that point.
 */
class MapClickListener implements GoogleMap.OnMapClickListener {
  private final SCMapActivity activity;

  MapClickListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onMapClick(LatLng point) {
    activity.hideKeyboard();
    // The keyboard is hidden first, then the tapped point is marked with a null title.
    activity.placeMarkerFor(point, null);
  }
}
