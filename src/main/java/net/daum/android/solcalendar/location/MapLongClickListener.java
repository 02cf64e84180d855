package net.daum.android.solcalendar.location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * A long press on the map marks that point.
 */
class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
  private final SCMapActivity activity;

  MapLongClickListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onMapLongClick(LatLng point) {
    activity.placeMarkerFor(point, null);
  }
}
