/*
 * Action-bar listener for the map picker. The static register method builds and installs the bar,
 * and onAction reads the activity's current marker when the bar reports an event. Done with no
 * marker only shows a hint toast and keeps the screen open. Done with a marker sets RESULT_OK with
 * the marker's title and coordinates, then finishes.
 */
package net.daum.android.solcalendar.location;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.EventEditActionBar;
import net.daum.android.solcalendar.app.BaseCalendarActivity;

/**
 * The map picker's bar: done returns the marked place (extras title, lat, lng) as the result;
 * cancel leaves with the result cancelled.
 */
public class LocationProviderCallback implements ActionBar.OnActionBarEventListener {
  private final SCMapActivity activity;
  private final Context context;

  LocationProviderCallback(SCMapActivity activity, Context context) {
    this.activity = activity;
    this.context = context;
  }

  /** Puts a done-and-cancel bar titled "Location" on the screen, reporting to the listener. */
  public static void register(BaseCalendarActivity activity, ActionBar.OnActionBarEventListener listener) {
    EventEditActionBar actionBar = new EventEditActionBar(activity);
    actionBar.setOnActionBarEventListener(listener);
    activity.getActionBarController().registActionBar(actionBar);
    actionBar.setTitle(activity.getString(R.string.event_location));
    // The done button is made visible here, after the bar has been registered and titled.
    actionBar.getDoneButton().setVisibility(View.VISIBLE);
  }

  @Override
  public void onAction(int actionType, Object... objects) {
    if (actionType == ActionBar.ACTION_DONE) {
      // With no marker there is nothing to return, so the method leaves early and the activity
      // stays open.
      if (activity.marker == null) {
        Toast.makeText(context, R.string.write_location_map_induction_click, Toast.LENGTH_SHORT).show();
        return;
      }
      LatLng position = activity.marker.getPosition();
      // Extras are keyed title, lat and lng. lat and lng are doubles taken from the marker's
      // position, and title is whatever title the marker carries.
      Intent data = new Intent().putExtra("title", activity.marker.getTitle()).putExtra("lat", position.latitude)
          .putExtra("lng", position.longitude);
      // The result is set before finish so that it reaches the caller.
      activity.setResult(SCMapActivity.RESULT_OK, data);
      activity.finish();
    } else if (actionType == ActionBar.ACTION_CANCEL) {
      // No setResult call, so the caller receives the activity's default cancelled result.
      activity.finish();
    }
  }
}
