package net.daum.android.solcalendar.location.provider;

import android.database.MatrixCursor;

/**
 * The rows every place source of SCLocationProvider returns: _id, reference, name, address, lat,
 * lng. A source that gives no position leaves lat and lng null; the reference then finds the
 * details.
 */
public class PlaceCursor extends MatrixCursor {
    public static final String[] COLUMNS = { "_id", "reference", "name", "address", "lat", "lng" };

    public PlaceCursor() {
        super(COLUMNS);
    }

    public void add(String reference, String name, String address, Double lat, Double lng) {
        addRow(new Object[] { getCount(), reference, name, address, lat, lng });
    }
}
