package net.daum.android.solcalendar.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The last map centre the map picker stored (coordinates as strings; 0 when none), and the zoom
 * a map opens at.
 */
public class LocationStore {
  static final String PREFS_NAME = "net.daum.android.solcalendar.preference_app_widget.location";
  private static final float ZOOM = 15f;

  private final SharedPreferences prefs;

  public LocationStore(Context context) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public float getZoomLevel() {
    return ZOOM;
  }

  public double getLatitude() {
    return read("lat");
  }

  public double getLongitude() {
    return read("lng");
  }

  private double read(String key) {
    String value = prefs.getString(key, "");
    return TextUtils.isEmpty(value) ? 0d : Double.parseDouble(value);
  }
}
