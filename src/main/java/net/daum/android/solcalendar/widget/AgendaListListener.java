package net.daum.android.solcalendar.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.SimpleComponent;

/**
 * The one listener of an AgendaListView: a row tap goes to the adapter's AdapterListener, the
 * previous and next views (header, footer, empty-view buttons) go to the delegate.
 */
class AgendaListListener implements AbsListView.OnScrollListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    AgendaAdapter adapter;
    AgendaDelegate delegate;

    AgendaListListener(AgendaListView list) {
    }

    void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pads the list's bottom so that its last row can still be scrolled up to the top.
     */
    void adjustLastItem(int lastRowHeight, AgendaListView view) {
        int bottom = Math.max(0, view.getHeight() - lastRowHeight);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition counts the header row, so the position is the list's own.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof SimpleComponent && adapter != null && adapter.listener != null) {
            adapter.listener.onItemClick((SimpleComponent) item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (delegate == null) {
            return;
        }
        if (v.getId() == R.id.agenda_more_previous) {
            delegate.onPrevious();
        } else if (v.getId() == R.id.agenda_more_next) {
            delegate.onNext();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
