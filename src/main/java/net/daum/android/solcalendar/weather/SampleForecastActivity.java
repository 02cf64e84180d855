/*
 * Lists weather rows from the weather content provider for a fixed coordinate pair, choosing one
 * of eight query URIs by the integer "id" intent extra. onCreate builds a two-line cursor adapter
 * for the timeMillis and temp columns, then starts a loader whose id is that extra. onCreateLoader
 * turns the id into a URI, and onLoadFinished hands the loaded cursor to bindCursor. bindCursor
 * swaps the cursor into the adapter and shows the cursor's extras as a header line above the list.
 * The adapter, list view and header view are shared fields, filled in that order.
 */
package net.daum.android.solcalendar.weather;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.weather.provider.CurrentWeatherUris;
import net.daum.android.solcalendar.weather.provider.DailyForecastUris;
import net.daum.android.solcalendar.weather.provider.Forecast3HourUris;
import net.daum.android.solcalendar.weather.provider.HistoryUris;

public class SampleForecastActivity extends Activity implements LoaderManager.LoaderCallbacks {

    SimpleCursorAdapter adapter;
    ListView listView;
    private TextView headerView;

    @Override
    public void onLoadFinished(Loader objectLoader, Object o) {
        // LoaderCallbacks is implemented raw, so the result arrives as Object and is cast;
        // bindCursor relies on the loader producing a Cursor.
        bindCursor(objectLoader, (Cursor)o);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        //setup content area
        setContentView(R.layout.preference_category_listview);
        // These names must match columns of the provider's cursor; each maps by position to the
        // view id in to, so timeMillis fills text1 and temp fills text2.
        String from[] = {"timeMillis", "temp"};
        int to[] = {android.R.id.text1, android.R.id.text2};

        // The adapter starts with no cursor, so the list stays empty until bindCursor swaps one
        // in.
        adapter = new ForecastAdapter(this, this, android.R.layout.simple_list_item_2, null, from, to, 2);
        // The layout set above must contain a ListView with the platform list id, or findViewById
        // returns null and setAdapter throws.
        listView = (ListView)findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        // A missing extra gives 0, the 3-hour forecast from the first URI set; the same value is
        // the loader id and selects the case in onCreateLoader.
        Integer pos = Integer.valueOf(getIntent().getIntExtra("id", 0));

        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(pos.intValue(), null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorloader = null;
        Uri uri;

        // Every URI gets these fixed strings as its lat and lng query parameters.
        String lat = "36.0";
        String lng = "127.0";

        // Ids 0 to 3 use OPEN_WEATHER_URI of the 3-hour, daily, history and current classes in
        // that order, and 4 to 7 use the second URI constant of the same classes; for example id 6
        // gives the history URI with lat=36.0 and lng=127.0 appended. Any other id leaves
        // cursorloader null.
        switch (id) {
            case 0:
                uri = Forecast3HourUris.OPEN_WEATHER_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;
            case 1:
                uri = DailyForecastUris.OPEN_WEATHER_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;
            case 2:
                uri = HistoryUris.OPEN_WEATHER_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;
            case 3:
                uri = CurrentWeatherUris.OPEN_WEATHER_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;

            case 4:
                uri = Forecast3HourUris.DAUM_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;

            case 5:
                uri = DailyForecastUris.DAUM_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;

            case 6:
                uri = HistoryUris.DAUM_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;

            case 7:
                uri = CurrentWeatherUris.DAUM_URI.buildUpon().appendQueryParameter("lat", lat).appendQueryParameter("lng", lng).build();
                cursorloader = new CursorLoader(this, uri, null, null, null, null);
                break;

            default:
                break;
        }
        return cursorloader;
    }

    @Override
    public void onLoaderReset(Loader objectLoader) {

    }

    /**
     * A null or empty cursor changes nothing, so the previous rows and header stay on screen.
     */
    public void bindCursor(
            Loader<Cursor> loader, Cursor cursor) {
        loader.getId();

        if( cursor != null && cursor.getCount() > 0 ) {
            adapter.swapCursor(cursor);

            // Extras carry the location info set by the provider; without them only the rows
            // update.
            Bundle extras = cursor.getExtras();
            if( extras != null ) {
                // Fields are joined with commas, and missing ones fall back to defaults, so extras
                // holding only name "A" give "A,-1,,,".
                String cityInfo = "";
                cityInfo += extras.getString("name", "");
                cityInfo += "," + extras.getInt("cityId", -1);
                cityInfo += "," + extras.getString("lat", "");
                cityInfo += "," + extras.getString("lng", "");
                cityInfo += "," + extras.getString("country", "");

                // The header view is added once; later loads with extras only update its text.
                if (headerView == null) {
                    headerView = new TextView(this);
                    // On older platform versions ListView rejects addHeaderView once an adapter is
                    // set, so the adapter is detached and reattached around the call; reattaching
                    // also lets the list wrap it together with the header.
                    listView.setAdapter(null);
                    listView.addHeaderView(headerView);
                    listView.setAdapter(adapter);
                }
                headerView.setText(cityInfo);

            }
        }
    }

}
