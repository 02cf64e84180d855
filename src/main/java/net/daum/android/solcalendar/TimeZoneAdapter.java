/*
 * Supplies a list of time zones to an Android list view, each row showing a label and its GMT
 * offset at a chosen instant. The constructor fills the rows once from the paired resource arrays
 * tmz_values and tmz_labels. getView and TimeZoneRow.toString both format offsets through
 * getTimezoneDisplayTitle, using the shared mTimeToApply. The special id "default_tmz" is resolved
 * through TimeUtils.getTimeZone, and getRowById can insert a missing zone at the top, shifting
 * every other position.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TimeZone;

import net.daum.android.solcalendar.util.TimeUtils;

/**
 *  타임존 정보 조회를 위한 adapter
 */
public class TimeZoneAdapter extends BaseAdapter {
    private static final String TAG = "TimezoneAdapter";

    private ArrayList<TimeZoneRow> mTimeZoneRows;

    private Context mContext;

    /**
     * Instant in milliseconds at which offsets and daylight saving are judged, so the same zone
     * can show different offsets for different times.
     */
    private long mTimeToApply;

    public int getCount() {
        return mTimeZoneRows.size();
    }

    public Object getItem(int position) {
        return mTimeZoneRows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        if (convertView == null) {
            // Create a new view for this timezone 
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.timezone_adapter_layout, parent, false);
        } else {
            // Recycle an existing view
            v = convertView;
        }
        
        TimeZoneRow tmz = mTimeZoneRows.get(position);

        // name
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(tmz.name);

        // description
        String id;
        if (tmz.olsonId.equals("default_tmz")) {
            id = TimeUtils.getTimeZone(mContext);
        } else {
            id = tmz.olsonId;
        }
        String time;
        // For "default_tmz" the list shows a fixed string instead of an offset; only toString
        // computes an offset for that row.
        if (tmz.olsonId.equals("default_tmz")) {
            time = mContext.getString(R.string.use_network_provided_time_zone);
        } else {
            time = getTimezoneDisplayTitle(id, true);
        }
        tv = (TextView) v.findViewById(R.id.description);
        tv.setText(time);

        // check mark
        if(v.isSelected()) {
            // Check visibility follows the view's selected state; since views are recycled, a
            // reused view carries over whatever selection it had.
            ImageView iv = (ImageView) v.findViewById(R.id.check);
            iv.setVisibility(View.VISIBLE);
        } else {
            ImageView iv = (ImageView) v.findViewById(R.id.check);
            iv.setVisibility(View.GONE);
        }

        return v;
    }

    private String getTimezoneDisplayTitle(String id, boolean option) {
        // Builds "GMT+h:mm", optionally followed by the daylight saving label
        Time time = new Time(id);
        time.set(mTimeToApply);
        TimeZone timeZone = TimeZone.getTimeZone(id);
        long ms = time.toMillis(true);
        
        String sign = timeZone.getOffset(ms) >= 0 ? "+" : "";
        // Offset in hours as a float, then split into whole hours and minutes: -12600000 ms gives
        // -3.5, sign "", minutes 30, whole hours -3, so "GMT-3:30"; 20700000 ms gives "GMT+5:45".
        // Hours are not zero-padded.
        float hour = ((float) timeZone.getOffset(ms)) / (1000 * 60 * 60);
        float min = Math.abs(hour % 1);
        String strMin = min == 0 ? "00" : String.valueOf((int)(min * 60));
        String strHour = String.valueOf((int) hour);
        String gmtString = "GMT" + sign + strHour + ":" + strMin;

        // isDst is positive only when daylight saving is in effect at mTimeToApply; toString
        // passes false, so its labels never carry the suffix.
        if (time.isDst > 0 && option) {
            gmtString = gmtString + " (" + mContext.getString(R.string.daylight_saving) + ")";
    	}

        return gmtString;
    }

    public TimeZoneAdapter(Context context) {
        this(context, 0);
    }

    public TimeZoneAdapter(Context context, long timeToApply) {
        mContext = context;
        // 0 means "now": the current time is taken once here and stays fixed until setTimeToApply
        // is called.
        if (timeToApply == 0) {
            Time t = new Time();
            t.setToNow();
            timeToApply = t.toMillis(true);
        }
        mTimeToApply = timeToApply;
        loadFromResources(mContext.getResources());
    }

    public void setTimeToApply(long time) {
        mTimeToApply = time;
    }

    public void removeItemAt(int position) {
        if (mTimeZoneRows != null) {
            mTimeZoneRows.remove(position);
        }
    }

    public CharSequence[][] getAllTimezones() {
        // Row 0 holds the ids and row 1 the labels at matching indexes; a row named Seoul in a +9
        // hour zone gives the label "Seoul (GMT+9:00)".
        CharSequence[][] timezones = new CharSequence[2][mTimeZoneRows.size()];
        int size = mTimeZoneRows.size();
        for (int i = 0; i < size; i++) {
            TimeZoneRow tmz = mTimeZoneRows.get(i);
            timezones[0][i] = tmz.olsonId;
            timezones[1][i] = tmz.toString();
        }
        return timezones;
    }

    public int getRowById(String id) {
        // Just a linear search. Don't really expect more than a couple dozen
        int size = mTimeZoneRows.size();
        // A null id skips the search and falls back to the device's default zone, which is then
        // inserted as a new row.
        TimeZone myTimezone = TimeZone.getDefault();
        if (id != null) {
            for (int i = 0; i < size; i++) {
                TimeZoneRow tmz = mTimeZoneRows.get(i);
                if (id.equalsIgnoreCase(tmz.olsonId)) return i;
            }
            // TimeZone.getTimeZone returns the GMT zone for an id it does not know, which is one
            // way the "UTC" label below is reached.
            myTimezone = TimeZone.getTimeZone(id);
        }
        // No row for the given ID: add a row for that timezone.
        // If its ID is "GMT", label it "UTC" instead.
        String name = myTimezone.getID().equals("GMT") ?
                "UTC" :
                myTimezone.getDisplayName();
        String olsonName = myTimezone.getID();

        // Add the new row at the top, and use it
        mTimeZoneRows.add(0 , new TimeZoneRow(olsonName, name));
        // The new row is always at index 0, so all earlier positions move down by one.
        return 0;
    }

    public class TimeZoneRow {
        public final String olsonId;
        public final String name;

        public TimeZoneRow(String olsonId, String name) {
            this.olsonId = olsonId;
            this.name = name;
        }

        public String toString() {
            // Resolves "default_tmz" to a real zone id so the label still shows an offset, without
            // the daylight-saving suffix.
            String id = (olsonId.equals("default_tmz") ? TimeUtils.getTimeZone(mContext) : olsonId);
            return name + " (" + getTimezoneDisplayTitle(id, false) + ")";
        }
    }

    private void loadFromResources(Resources resources) {
        // Rows load only while the list is null, so the arrays are read once per adapter.
        if (mTimeZoneRows == null) {
            mTimeZoneRows = new ArrayList<TimeZoneRow>();
            String[] ids = resources.getStringArray(R.array.tmz_values);
            String[] labels = resources.getStringArray(R.array.tmz_labels);
            int count = ids.length;
            // A length mismatch is only logged; the loop still runs over ids.length, so a shorter
            // labels array throws ArrayIndexOutOfBoundsException and extra labels go unused.
            if (ids.length != labels.length) {
                Log.e(TAG, "ids length (" + ids.length + ") and labels length" + 
                        "(" + labels.length + ") should be equal but aren't."); 
            }
            for (int i = 0; i < count; i++) {
                mTimeZoneRows.add(new TimeZoneRow(ids[i], labels[i]));
            }
        }
    }
}
