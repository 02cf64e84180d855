/*
 * Holds one weather entry from a forecast API response, with a short text form for logging.
 */
package net.daum.android.solcalendar.weather;

import org.apache.commons.lang.time.DateFormatUtils;

public class WeatherModel {
    // api response milliseconds
    public long time;

    // api response type
    public int type;
    public String main;
    public String description;

    // api response temperature
    public double temp = Double.NaN;
    public double humidity;
    public double mintemp;
    public double maxtemp;

    // api response wind
    public double windSpeed;
    public double winddegree;

    @Override
    public String toString() {
        // Prints the time with a 12-hour clock and AM/PM marker; temperature, humidity and wind
        // are left out.
        StringBuffer buf = new StringBuffer();
        buf.append("time: "+DateFormatUtils.format(time, "yyyy-MM-dd a hh:mm:ss"));
        buf.append("\n");
        buf.append("type: "+type);
        buf.append("\n");
        buf.append("main: "+main);
        buf.append("\n");
        buf.append("description: "+description);
        buf.append("\n");
        return buf.toString();
    }
}
