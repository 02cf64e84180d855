/*
 * Runs once the map has finished loading, and only logs.
 */
package net.daum.android.solcalendar.location;

import com.google.android.gms.maps.GoogleMap;

import net.daum.android.solcalendar.util.Logger;

/**
 * Notes when the map has loaded.
 */
class MapReadyListener implements GoogleMap.OnMapLoadedCallback {
  private final SCMapActivity activity;

  MapReadyListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onMapLoaded() {
    // Logs the camera target, the point the map is centred on when loading finishes.
    Logger.debug("map loaded at " + activity.map.getCameraPosition().target);
  }
}
