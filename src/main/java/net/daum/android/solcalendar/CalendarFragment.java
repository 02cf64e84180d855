/*
 * Reads the phone's calendars from the platform calendar provider and the holiday calendars from
 * the app's own provider into one flat row list. Title rows are mixed in as headers, and the inner
 * adapter draws the list. The list is rebuilt on each resume and on event 1 from the screen's
 * controller. Tapping a calendar row writes its flipped visibility straight to the matching
 * provider and then sends event 1, so other handlers on the same controller can reload.
 */
package net.daum.android.solcalendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.CalendarActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.holiday.HolidayCalendar;
import net.daum.android.solcalendar.holiday.HolidayHelper;
import net.daum.android.solcalendar.model.CalendarListViewModel;
import net.daum.android.solcalendar.provider.Contract;
import net.daum.android.solcalendar.settings.PreferenceCalendarActivity;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Calendar list pane (view type 8): the phone's calendars grouped by account, then the holiday
 * calendars, each with a check box that shows or hides its events. The bar's edit button opens
 * the calendar settings screen.
 */
public class CalendarFragment extends BaseCalendarFragment implements ActionBar.OnActionBarEventListener,
        CalendarController.EventActionHandler, AdapterView.OnItemClickListener {
    private static final String TAG = CalendarFragment.class.getSimpleName();

    /**
     * Column order matters: loadCalendars reads the cursor by index 0 to 5 in this order.
     */
    private static final String[] PROJECTION = {
            Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR, Calendars.VISIBLE,
            Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE
    };

    /**
     * Shared by loadCalendars, the adapter and the click handler. List positions are indexes into
     * it. It changes only from resume, taps and controller events, all on the main thread, and
     * each change is followed by notifyDataSetChanged.
     */
    private final ArrayList<CalendarListViewModel> mRows = new ArrayList<CalendarListViewModel>();
    private final CalendarListAdapter mAdapter = new CalendarListAdapter();

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public ActionBar onCreateActionBar() {
        // The bar reports its edit action back to onAction.
        CalendarActionBar actionBar = new CalendarActionBar(getActivity());
        actionBar.setOnActionBarEventListener(this);
        return actionBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getActionBar().setTitle(getString(R.string.gnb_menu_calendar_simple));
        // The pane is a bare ListView fed from mRows, which stays empty until onResume loads it.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page view for the calendar category is sent on every resume, with an id taken from
        // this fragment.
        TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createPageParamBuilder(TiaraInfo.APP_NAME,
                TiaraInfo.Section.MAIN, TiaraInfo.Page.CATEGORY_CALENDAR, TiaraInfo.getPageUniqueIdFromFragment(this), null));
        // Reloading on each resume makes the rows match both providers after another screen has
        // run, such as the one the edit button opens.
        loadCalendars();
    }

    /**
     * Rebuilds the rows: one title row per account, then its calendars; holiday calendars last.
     */
    void loadCalendars() {
        // Rows are cleared first, so a failed query leaves only the holiday rows.
        mRows.clear();
        Cursor cursor = null;
        try {
            // Rows are sorted by account type, then name, then display name. An account's
            // calendars therefore arrive together, and one header per account is enough.
            cursor = getActivity().getContentResolver().query(Calendars.CONTENT_URI, PROJECTION, null, null,
                    Calendars.ACCOUNT_TYPE + "," + Calendars.ACCOUNT_NAME + "," + Calendars.CALENDAR_DISPLAY_NAME);
            String lastAccount = null;
            while (cursor != null && cursor.moveToNext()) {
                CalendarListViewModel row = new CalendarListViewModel();
                row.id = cursor.getLong(0);
                row.displayName = cursor.getString(1);
                row.color = cursor.getInt(2);
                row.selected = cursor.getInt(3) != 0;
                row.accountName = cursor.getString(4);
                row.accountType = cursor.getString(5);
                // Type and name together key the account. Two accounts with the same name but
                // different types each get their own header, and both headers show just the name.
                String account = row.accountType + "/" + row.accountName;
                if (!account.equals(lastAccount)) {
                    mRows.add(titleRow(row.accountName, false));
                    lastAccount = account;
                }
                mRows.add(row);
            }
        } catch (Exception e) {
            // A query failure is only logged. The rows read before it stay in the list, and the
            // holiday rows are still added.
            DebugUtils.e(TAG, e);
        } finally {
            if (cursor != null) cursor.close();
        }

        boolean first = true;
        // The holiday header is added only before the first holiday calendar, so with no holiday
        // calendars there is no header.
        for (HolidayCalendar holiday : HolidayHelper.selectHolidayCalendars(getActivity(), null, null, null)) {
            if (first) {
                mRows.add(titleRow(getString(R.string.holidays), true));
                first = false;
            }
            CalendarListViewModel row = new CalendarListViewModel();
            row.id = holiday.getId();
            row.displayName = HolidayHelper.getCountryNameByCode(holiday.getCode());
            // A fixed RGB value with no alpha byte; getView ORs in full alpha when drawing.
            row.color = 0xf55353;
            // A visibility of 1 means shown; any other value counts as hidden.
            row.selected = holiday.getVisible() == 1;
            row.isHoliday = true;
            mRows.add(row);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Title rows carry only a name and the holiday flag; their id is left unset.
     */
    private static CalendarListViewModel titleRow(String name, boolean holiday) {
        CalendarListViewModel row = new CalendarListViewModel();
        row.isTitleRow = true;
        row.displayName = name;
        row.isHoliday = holiday;
        return row;
    }

    /**
     * Tapping a calendar flips its visibility in its provider; the panes reload on event 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mRows directly, because no rows are filtered out of the list.
        CalendarListViewModel row = mRows.get(position);
        // The adapter disables title rows; this guard covers any tap that still reaches one.
        if (row.isTitleRow) return;
        // The row flips first, and the value written to the provider is taken from the new state.
        row.selected = !row.selected;
        ContentValues values = new ContentValues();
        if (row.isHoliday) {
            // Holiday calendars live in the app's own provider and use a plain "visible" column.
            // The phone's calendars go to the platform Calendars table.
            values.put("visible", row.selected ? 1 : 0);
            getActivity().getContentResolver().update(ContentUris.withAppendedId(Contract.HolidayCalendar.contentUri, row.id), values, null, null);
        } else {
            values.put(Calendars.VISIBLE, row.selected ? 1 : 0);
            getActivity().getContentResolver().update(ContentUris.withAppendedId(Calendars.CONTENT_URI, row.id), values, null, null);
        }
        // The check box is redrawn from the row right away, without waiting for a reload.
        mAdapter.notifyDataSetChanged();
        // Event 1 means events changed, so panes listening on this controller reload what they
        // show.
        getController().sendEvent(1);
    }

    @Override
    public void onAction(int actionType, Object... objects) {
        if (actionType == CalendarActionBar.ACTION_EDIT) {
            startActivity(new Intent(getActivity(), PreferenceCalendarActivity.class));
        }
    }

    @Override
    public void handleEventAction(CalendarController.EventActionInfo event) {
        // Only a resumed pane reloads; a hidden one catches up in onResume.
        if (event.eventType == 1 && isResumed()) {
            loadCalendars();
        }
    }

    /**
     * Draws mRows directly, so it stays in step with the fragment's list.
     */
    private class CalendarListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, since title rows have no id of their own.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a TextView title and type 1 a CheckBox. The list recycles views by type,
            // so a recycled view matches the cast below.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).isTitleRow ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return !mRows.get(position).isTitleRow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CalendarListViewModel row = mRows.get(position);
            if (row.isTitleRow) {
                // A new TextView is made only when there is no view to reuse.
                TextView title = convertView != null ? (TextView) convertView : new TextView(getActivity());
                title.setText(row.displayName);
                return title;
            }
            CheckBox check = convertView != null ? (CheckBox) convertView : new CheckBox(getActivity());
            // The list handles the tap, so the box only shows the state.
            check.setFocusable(false);
            check.setClickable(false);
            check.setText(row.displayName);
            // The stored colour is RGB, and ORing in 0xFF000000 makes it opaque. For example,
            // 0xf55353 becomes 0xFFF55353.
            check.setTextColor(0xFF000000 | row.color);
            check.setChecked(row.selected);
            return check;
        }
    }
}
