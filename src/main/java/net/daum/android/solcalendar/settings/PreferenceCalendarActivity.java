/*
 * Shows a flat list, mRows, that the adapter shares: load reads the calendar provider and the
 * holiday store, groups rows by account under a title row, sorts the groups and notifies the
 * adapter. Each change (toggling visibility, editing, deleting, adding a holiday country) is
 * written through a content provider or a helper and sets RESULT_OK so the caller can refresh. All
 * of them except the visibility toggle then call load again. Fetching the country list and adding
 * a country run in AsyncTasks and touch the list only in onPostExecute, on the UI thread.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.provider.CompatibleCalendarContract.Calendars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.holiday.HolidayCalendar;
import net.daum.android.solcalendar.holiday.HolidayDao;
import net.daum.android.solcalendar.holiday.HolidayEventList;
import net.daum.android.solcalendar.holiday.HolidayHelper;
import net.daum.android.solcalendar.model.CalendarListViewModel;
import net.daum.android.solcalendar.provider.Contract;
import net.daum.android.solcalendar.sync.CalendarSyncContentHelper;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.view.widget.CalendarEditDialog;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.mf.tiara.TiaraListBaseActivity;

/**
 * Calendars to display: every calendar of the phone's calendar store grouped by account, plus the
 * holiday calendars. A tap shows or hides a calendar, a long tap edits it; local and holiday
 * calendars can be deleted, local calendars and holiday countries added. Started with
 * ACTION_ADDING_HOLIDAY it opens the holiday country list at once.
 */
public class PreferenceCalendarActivity extends TiaraListBaseActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        PreferenceCalendarFragmentListAdapter.OnItemDeleteButtonClickListener,
        PreferenceCalendarFragmentListAdapter.OnTitleWidgetClickListener, CalendarEditDialog.OnEditComplete {

    private static final String TAG = "PreferenceCalendarActivity";
    public static final String ACTION_ADDING_HOLIDAY = "net.daum.android.solcalendar.ADDING_HOLIDAY";
    /**
     * The column order here matches the cursor indexes 0 to 5 read in load, so change the two
     * together.
     */
    private static final String[] PROJECTION = new String[] {"_id", Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_COLOR, Calendars.VISIBLE};

    /**
     * The adapter holds this same list object, so load clears and refills it in place instead of
     * replacing it.
     */
    private final ArrayList<CalendarListViewModel> mRows = new ArrayList<CalendarListViewModel>();
    private PreferenceCalendarFragmentListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title has to be requested before the window decor exists, so this comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        // the list's content view installs the window decor, which the custom title needs
        ListView list = getListView();
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_custom_titlebar_prevbtn);
        ((TextView) findViewById(R.id.title)).setText(R.string.preference_calendar);
        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getView sets the check box from mRows on every bind, because a recycled view may still
        // show another row's state.
        mAdapter = new PreferenceCalendarFragmentListAdapter(this, R.layout.preference_calendar_listview_item, mRows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // A row view without the check box is returned as the superclass built it.
                CheckBox check = v == null ? null : (CheckBox) v.findViewById(R.id.visible_check);
                if (check != null) {
                    check.setChecked(mRows.get(position).selected);
                }
                return v;
            }
        };
        mAdapter.setItemDeleteButtonClickListener(this);
        mAdapter.setTitleWidgetClickListener(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        // The list is filled before the holiday country dialog can be opened.
        load();

        if (ACTION_ADDING_HOLIDAY.equals(getIntent().getAction())) {
            showHolidayCountries();
        }
    }

    /**
     * Rebuilds the rows: one title row per account followed by its calendars, groups ordered by
     * CalendarListViewModel priority, the holiday group last among the local ones.
     */
    private void load() {
        // Insertion order is kept, and the stable Collections.sort below leaves groups that
        // compare equal in that order.
        Map<String, List<CalendarListViewModel>> groups = new LinkedHashMap<String, List<CalendarListViewModel>>();
        // Sorting by account type, then name, then id brings each account's calendars in one run
        // and in id order.
        Cursor c = getContentResolver().query(Calendars.CONTENT_URI, PROJECTION, null, null,
                Calendars.ACCOUNT_TYPE + "," + Calendars.ACCOUNT_NAME + ",_id");
        try {
            while (c != null && c.moveToNext()) {
                CalendarListViewModel row = new CalendarListViewModel();
                row.id = c.getLong(0);
                row.displayName = c.getString(1);
                row.accountName = c.getString(2);
                row.accountType = c.getString(3);
                row.color = c.getInt(4);
                row.selected = c.getInt(5) != 0;
                // The key joins account name and type with a newline, so two accounts with the
                // same name but different types stay separate.
                addToGroup(groups, row.accountName + "\n" + row.accountType, row);
            }
        } finally {
            if (c != null) c.close();
        }
        // Null selection arguments select every holiday calendar.
        for (HolidayCalendar holiday : HolidayHelper.selectHolidayCalendars(this, null, null, null)) {
            CalendarListViewModel row = new CalendarListViewModel();
            row.id = holiday.getId();
            row.displayName = holiday.getName();
            row.accountName = getString(R.string.holidays);
            row.isHoliday = true;
            // Holiday rows are always drawn red.
            row.color = Color.RED;
            row.selected = holiday.getVisible() == 1;
            // The country code goes in extra, and deleteCalendar uses it to delete the holiday
            // calendar.
            row.extra = holiday.getCode();
            // All holiday calendars share the null key, which LinkedHashMap accepts.
            addToGroup(groups, null, row);
        }
        // With no holiday calendars stored, a lone title row still makes the holiday group appear,
        // so its title widget can add a country.
        if (!groups.containsKey(null)) {
            CalendarListViewModel title = new CalendarListViewModel();
            title.accountName = getString(R.string.holidays);
            title.isHoliday = true;
            title.isOriginOwnLocal = true;
            title.isTitleRow = true;
            groups.put(null, new ArrayList<CalendarListViewModel>(Collections.singletonList(title)));
        }

        // Each group is ordered by its first element, the title row, using CalendarListViewModel's
        // compareTo.
        List<List<CalendarListViewModel>> ordered = new ArrayList<List<CalendarListViewModel>>(groups.values());
        Collections.sort(ordered, new Comparator<List<CalendarListViewModel>>() {
            @Override
            public int compare(List<CalendarListViewModel> lhs, List<CalendarListViewModel> rhs) {
                return lhs.get(0).compareTo(rhs.get(0));
            }
        });
        // Cleared and refilled right before notifyDataSetChanged, so the adapter never sees a
        // half-built list.
        mRows.clear();
        for (List<CalendarListViewModel> group : ordered) {
            mRows.addAll(group);
        }
        mAdapter.notifyDataSetChanged();
    }

    // the first row of a new group is preceded by its title row
    private void addToGroup(Map<String, List<CalendarListViewModel>> groups, String key, CalendarListViewModel row) {
        // The origin flags are set per row, and a new group's title copies them from its first row
        // only.
        row.isOriginOwnLocal = row.isHoliday || AccountInfo.isOriginOwnLocal(row.accountName, row.accountType);
        // Holiday rows never count as synced.
        row.isOriginOwnSync = !row.isHoliday && AccountInfo.isOriginOwnSync(row.accountName, row.accountType);
        List<CalendarListViewModel> group = groups.get(key);
        if (group == null) {
            CalendarListViewModel title = new CalendarListViewModel();
            title.accountName = row.accountName;
            title.accountType = row.accountType;
            title.isHoliday = row.isHoliday;
            title.isOriginOwnLocal = row.isOriginOwnLocal;
            title.isOriginOwnSync = row.isOriginOwnSync;
            title.isTitleRow = true;
            group = new ArrayList<CalendarListViewModel>();
            group.add(title);
            groups.put(key, group);
        }
        group.add(row);
    }

    /**
     * Shows or hides the tapped calendar.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CalendarListViewModel row = mRows.get(position);
        if (row.isTitleRow) return;
        // Toggles the stored state: a visible row writes 0 and a hidden one writes 1.
        int visible = row.selected ? 0 : 1;
        ContentValues values = new ContentValues();
        if (row.isHoliday) {
            // The holiday store uses its own "visible" column, the calendar provider uses
            // Calendars.VISIBLE.
            values.put("visible", visible);
            getContentResolver().update(ContentUris.withAppendedId(Contract.HolidayCalendar.contentUri, row.id), values, null, null);
        } else {
            values.put(Calendars.VISIBLE, visible);
            getContentResolver().update(ContentUris.withAppendedId(Calendars.CONTENT_URI, row.id), values, null, null);
        }
        // Only the adapter is updated here; the list isn't reloaded.
        mAdapter.setVisible(position, visible);
        setResult(RESULT_OK);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CalendarListViewModel row = mRows.get(position);
        // Returning false leaves a long press on a title row unconsumed.
        if (row.isTitleRow) return false;
        if (row.isHoliday) {
            Toast.makeText(this, R.string.calendar_is_not_editable, Toast.LENGTH_SHORT).show();
            return true;
        }
        Bundle bundle = new Bundle();
        // Hands the dialog the row's id and current fields, keyed by the provider's column names.
        bundle.putLong("_id", row.id);
        bundle.putString(Calendars.CALENDAR_DISPLAY_NAME, row.displayName);
        bundle.putInt(Calendars.CALENDAR_COLOR, row.color);
        bundle.putString(Calendars.ACCOUNT_NAME, row.accountName);
        bundle.putString(Calendars.ACCOUNT_TYPE, row.accountType);
        CalendarEditDialog.getInstance(this).showEditDialog(this, bundle);
        return true;
    }

    @Override
    public void onEditComplete() {
        setResult(RESULT_OK);
        // Reloads so an edited name or color shows.
        load();
    }

    @Override
    public void onItemDeleteButtonClick(final CalendarListViewModel model, final int index) {
        new CustomPopupDialogBuilder(this)
                .setTitle(R.string.preference_calendar_delete_title)
                .setMessage(R.string.preference_calendar_delete_alert)
                .setNegativeButtonText(R.string.cancel)
                .setPositiveButtonText(R.string.ok)
                .setCustomPopupDialogOnDismissListener(new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {
                    @Override
                    public void onDismiss(int which, int position) {
                        // Only the positive button deletes; any other dismissal leaves the
                        // calendar alone.
                        if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE) {
                            deleteCalendar(model);
                        }
                    }
                }).create().show();
    }

    private void deleteCalendar(CalendarListViewModel model) {
        boolean deleted;
        if (model.isHoliday) {
            // Holiday calendars are deleted by the country code kept in extra.
            HolidayHelper.deleteHolidayCalendar(this, model.extra);
            deleted = true;
        } else {
            // Other calendars are deleted by id through the sync helper for the row's account, and
            // its result picks the toast below.
            deleted = new CalendarSyncContentHelper(this, model.getAccount()).deleteLocalCalendar(model.id);
        }
        Toast.makeText(this, deleted ? R.string.preference_calendar_deleted : R.string.preference_calendar_deleted_fail,
                Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        // After the reload an account group with no calendars left disappears, while the holiday
        // group keeps its title row.
        load();
    }

    /**
     * Holiday group: add a country; local group: add a calendar; synced account: its settings.
     */
    @Override
    public void onTitleWidgetClick(CalendarListViewModel model) {
        if (model.isHoliday) {
            showHolidayCountries();
        } else if (model.isOriginOwnLocal) {
            // Local account: opens the add dialog for the title row's account.
            CalendarEditDialog.getInstance(this).showAddDialog(this, model.getAccount());
        } else {
            // Any other account opens the account settings screen.
            startActivity(new Intent(this, PreferenceAccountActivity.class));
        }
    }

    /**
     * Loads the country list from the holiday server and offers the countries not yet added.
     */
    private void showHolidayCountries() {
        new AsyncTask<Void, Void, List<HolidayCalendar>>() {
            @Override
            protected List<HolidayCalendar> doInBackground(Void... params) {
                try {
                    // The network call runs off the UI thread; any exception becomes null, which
                    // onPostExecute reports as a lost connection.
                    return HolidayDao.getCountryList(getApplicationContext());
                } catch (Exception e) {
                    DebugUtils.e(TAG, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<HolidayCalendar> countries) {
                // Shows no toast or dialog once the activity is finishing.
                if (isFinishing()) return;
                if (countries == null) {
                    Toast.makeText(PreferenceCalendarActivity.this, R.string.lost_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                final List<HolidayCalendar> choices = new ArrayList<HolidayCalendar>();
                ArrayList<String> names = new ArrayList<String>();
                for (HolidayCalendar country : countries) {
                    // Each country is looked up by code, so only countries not yet stored are
                    // offered: a list of A and B with A stored offers only B.
                    if (HolidayHelper.selectHolidayCalendars(PreferenceCalendarActivity.this, "code=?",
                            new String[] {country.getCode()}, null).isEmpty()) {
                        choices.add(country);
                        names.add(country.getName());
                    }
                }
                // choices and names are filled together, so a dialog position indexes choices; if
                // every country is already added, the dialog offers only cancel.
                new CustomPopupDialogBuilder(PreferenceCalendarActivity.this)
                        .setTitle(R.string.holidays)
                        .setNegativeButtonText(R.string.cancel)
                        .setDataWithDefaultListAdapter(names)
                        .setCustomPopupDialogOnDismissListener(new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {
                            @Override
                            public void onDismiss(int which, int position) {
                                // Only a tapped row adds a country; cancel does nothing.
                                if (which == CustomPopupDialogBuilder.ButtonType.ITEM && position >= 0) {
                                    addHoliday(choices.get(position));
                                }
                            }
                        }).create().show();
            }
        }.execute();
    }

    /**
     * Stores the country as a visible holiday calendar, then downloads its holidays.
     */
    private void addHoliday(final HolidayCalendar country) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The country is stored visible and inserted before the download, so it stays even
                // if fetching its holidays throws.
                country.setVisible(1);
                HolidayHelper.insertHolidayCalendars(getApplicationContext(), Collections.singletonList(country));
                try {
                    HolidayEventList events = HolidayDao.getEventList(getApplicationContext(), country.getCode(), 0);
                    if (events != null && events.size() > 0) {
                        // The events are applied to the stored rows for the code, re-read by code,
                        // not to the passed-in country object.
                        for (HolidayCalendar stored : HolidayHelper.selectHolidayCalendars(getApplicationContext(), "code=?",
                                new String[] {country.getCode()}, null)) {
                            HolidayHelper.updateHolidayCalendar(getApplicationContext(), stored, events);
                        }
                    }
                } catch (Exception e) {
                    DebugUtils.e(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs even when the download failed, so the new calendar appears either way.
                setResult(RESULT_OK);
                load();
            }
        }.execute();
    }
}
