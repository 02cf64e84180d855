/*
 * A text field with auto-complete that suggests locations the user has entered before. Each
 * constructor runs init after the superclass constructor, which installs a history adapter with a
 * one-line dropdown layout, a dropdown background and a touch listener. Each text change passes
 * the current text to the adapter's filter. loadHistory fills the adapter from a cursor, and
 * findLocation looks up an entry through that same adapter. Because enoughToFilter always returns
 * true and gaining focus runs the filter, suggestions appear before anything is typed.
 */
package net.daum.android.solcalendar.location.history.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.location.history.model.LocationHistory;
import net.daum.android.solcalendar.location.history.model.LocationHistoryMapper;
import net.daum.android.solcalendar.widget.ClearableAutoCompleteTextView;

public class LocationHistorySuggestTextView extends ClearableAutoCompleteTextView {
    private static final String TAG = LocationHistorySuggestTextView.class.getSimpleName();

    private LocationHistoryAdapter adapter;

    public LocationHistorySuggestTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LocationHistorySuggestTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocationHistorySuggestTextView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor can fire onTextChanged before init has assigned the adapter,
        // so the adapter may still be null here.
        if (adapter != null) {
            adapter.updateFilter(text.toString());
        }
    }

    private void init(Context context) {
        adapter = new LocationHistoryAdapter(context, android.R.layout.simple_dropdown_item_1line);
        setAdapter(adapter);
        setDropDownBackgroundResource(R.drawable.comm_bg_suggest);
        setOnTouchListener(new LocationHistoryTouchListener(this));
    }

    /**
     * 히스토리 목록을 불러온다.
     */
    public void loadHistory(Cursor history) {
        // Every row is mapped with LocationHistoryMapper and collected. Any exception stops the
        // read, and the rows gathered so far are still handed to the adapter. A null cursor raises
        // an exception that is caught here, so the adapter gets an empty list. The cursor is
        // closed in every case, so the caller must not use it after this call.
        List<LocationHistory> locationHistoryList = new ArrayList<LocationHistory>();

        try {
            if (history.moveToFirst()) {
                do {
                    LocationHistory locationHistory = LocationHistoryMapper.fromCursor(history);
                    locationHistoryList.add(locationHistory);
                } while (history.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (history != null) {
                history.close();
            }
        }
        ((LocationHistoryAdapter) getAdapter()).setHistory(locationHistoryList);
    }

    public LocationHistory findLocation(String loc) {
        // Delegates to the adapter that init installed, so the result depends only on what the
        // last loadHistory call supplied.
        return ((LocationHistoryAdapter) getAdapter()).findHistory(loc);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // 포커스를 얻으면 히스토리를 띄워준다.
        if (getWindowVisibility() != View.GONE) {
            // Filtering only runs when the field gains focus while its window is not GONE, so the
            // dropdown opens on focus without any typing.
            if (focused) {
                performFiltering(getText(), 0);
            }
        }
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true means even empty text is filtered, so focus on an empty field still shows
        // the history list.
        return true;
    }
}
