/*
 * A compound weather strip that inflates a layout holding a row of per-time weather items, a
 * temperature graph, and overlaid loading and empty views. Loading and empty both keep the content
 * visible but dimmed to 30% alpha, while setItems switches to full-alpha content. setItems
 * rebuilds the item row and two parallel lists, the temperatures and their formatted labels.
 * updateGraph hands those lists to a WeatherGraphDrawable styled from attributes read once in the
 * constructor.
 */
package net.daum.android.solcalendar.briefing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.Styleables;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.DisplayUtils;

public class WeatherTimelineView extends FrameLayout {
    /**
     * Kept index-aligned with temperatureLabels and with the item views, one entry per
     * WeatherItem.
     */
    private final ArrayList<Number> temperatures = new ArrayList<Number>();
    private final ArrayList<String> temperatureLabels = new ArrayList<String>();

    private final View contentView;
    private final View emptyView;
    private final View loadingView;
    private final ViewGroup weatherContainer;
    private final ImageView graphView;

    private final int lineColor;
    private final float lineWidth;
    private final int pointColor;
    private final float pointSize;
    private final float timeTextSize;
    private final float tempTextSize;

    private final String localeCode;

    public WeatherTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final View root = View.inflate(context, R.layout.weather_timeline, this);

        contentView = root.findViewById(R.id.content);
        emptyView = root.findViewById(R.id.empty_view);
        loadingView = root.findViewById(R.id.loading_view);

        weatherContainer = (ViewGroup) root.findViewById(R.id.weathers);
        graphView = (ImageView) root.findViewById(R.id.graph);

        Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;

        // Attributes are read by position, so indices 0 to 5 must match the order of the
        // Styleables array. The defaults are a line width of density pixels (1 dp), points twice
        // the line width, 18 dp time text and 13 dp temperature text.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.WeatherTimelineView, defStyle, 0);
        lineColor = typedArray.getColor(0, Integer.MAX_VALUE);
        lineWidth = typedArray.getDimension(1, density);
        pointColor = typedArray.getColor(2, 0xffffffff);
        pointSize = typedArray.getDimension(3, lineWidth * 2);

        timeTextSize = typedArray.getDimension(4, 18 * density);
        tempTextSize = typedArray.getDimension(5, 13 * density);
        typedArray.recycle();

        // The layout editor preview gets a fixed unit code instead of reading app preferences.
        this.localeCode = isInEditMode() ? "C": AppWidgetPrefs.getTemperatureUnit(context);
    }

    public void setLoadingState() {
        emptyView.setVisibility(View.GONE);

        contentView.setVisibility(View.VISIBLE);
        // The empty view is hidden, but the content stays visible at low alpha behind the loading
        // view.
        contentView.setAlpha(0.3f);

        loadingView.setVisibility(View.VISIBLE);
    }

    public void setEmptyState(int resId, Iterable<WeatherItem> items, OnClickListener listener) {
        // setItems runs first and switches to the content state. The empty state set afterwards
        // wins, so the items stay dimmed behind the message; swapping the two calls would hide the
        // message.
        setItems(items);
        setEmptyState(getContext().getText(resId), listener);
    }

    public void setEmptyState(int resId, OnClickListener listener) {
        setEmptyState(getContext().getText(resId), listener);
    }

    public void setEmptyState(CharSequence message, OnClickListener listener) {
        loadingView.setVisibility(View.GONE);

        contentView.setVisibility(View.VISIBLE);
        contentView.setAlpha(0.3f);

        emptyView.setVisibility(View.VISIBLE);
        emptyView.setOnClickListener(listener);

        // The layout's empty_view must be a TextView or this cast fails.
        TextView tv = (TextView) emptyView;
        tv.setText(message);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        contentView.setVisibility(View.VISIBLE);
        contentView.setAlpha(1.0f);
    }

    public void setItems(Iterable<WeatherItem> items) {
        // A null iterable leaves the current state and items untouched. An empty one switches to
        // content and clears both the row and the graph.
        if (items != null) {
            showContent();
            // Old rows and values are cleared first, so repeated calls replace the items instead
            // of appending to them.
            weatherContainer.removeAllViews();
            temperatures.clear();
            temperatureLabels.clear();

            Context context = getContext();
            for (WeatherItem weatherItem : items) {
                // Inflated with no parent, then added to the container below.
                final View itemView = View.inflate(context, R.layout.weather_timeline_item, null);
                ((TextView) itemView.findViewById(R.id.time)).setText(weatherItem.time);
                ((ImageView) itemView.findViewById(R.id.weather)).setImageResource(weatherItem.iconResId);

                weatherContainer.addView(itemView);

                // The label is the value formatted for the stored unit code, followed by a degree
                // sign.
                String displayTemperature = DisplayUtils.formatTemperature(localeCode, weatherItem.temperature.floatValue()) + "\u00B0";
                temperatureLabels.add(displayTemperature);
                temperatures.add(weatherItem.temperature);
            }
            updateGraph();
        }
    }

    private void updateGraph() {
        // With no temperatures, the graph image is removed instead of being drawn from empty
        // lists.
        if (temperatures.size() == 0) {
            graphView.setImageDrawable(null);
        } else {
            // A new drawable is built on every update and styled with the constructor's attribute
            // values before it is shown.
            WeatherGraphDrawable drawable = new WeatherGraphDrawable(temperatures, temperatureLabels);
            drawable.setLineStyle(lineColor, lineWidth);
            drawable.setPointStyle(pointColor, pointSize);
            drawable.setPrimaryTextSize(timeTextSize);
            drawable.setSecondaryTextSize(tempTextSize);
            graphView.setImageDrawable(drawable);
        }
    }
}
