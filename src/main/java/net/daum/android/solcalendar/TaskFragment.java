/*
 * Edits one row of the task provider. onCreate decides from the intent action and arguments
 * whether a task id exists, and onCreateView builds the fields and fills them from that row. The
 * due button opens a date-only DateTimePicker whose result is stored as UTC midnight. Done on the
 * action bar triggers save, which updates or inserts the row. mDue and mCompleted carry the
 * provider's Long.MAX_VALUE marker through loading, picking and saving.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.EventEditActionBar;
import net.daum.android.solcalendar.task.TaskAccount;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.task.TasksContract.Tasks;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.view.widget.DateTimePicker;

/**
 * The task page of ComponentActivity: the fields of a task row (title, due day, completed,
 * notes). An INSERT starts empty; otherwise "component_id" names the task, which is shown and
 * can be changed. Done writes the row to the task provider and closes with RESULT_OK and the
 * task's "component_id".
 */
public class TaskFragment extends ComponentFragment implements ActionBar.OnActionBarEventListener,
        DateTimePicker.DateTimePickerListener, View.OnClickListener {
    public static final Uri CONTENT_URI = Tasks.CONTENT_URI;

    /**
     * -1 marks a new task; save replaces it with the inserted row's id.
     */
    private long mTaskId = -1;
    /** Due day as UTC midnight, Long.MAX_VALUE for none (the provider's marker). */
    private long mDue = Long.MAX_VALUE;
    /** When the task was done, Long.MAX_VALUE while it is open. */
    private long mCompleted = Long.MAX_VALUE;

    private EditText mTitle;
    private EditText mNotes;
    private Button mDueButton;
    private CheckBox mCompletedBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Under ACTION_INSERT, or without arguments, the id stays -1 even if an id was passed.
        if (getArguments() != null && !Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())) {
            mTaskId = getArguments().getLong("component_id", -1);
        }
    }

    @Override
    public ActionBar onCreateActionBar() {
        ActionBar actionBar = new EventEditActionBar(getActivity());
        actionBar.setOnActionBarEventListener(this);
        return actionBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.task_page, container, false);
        mTitle = (EditText) view.findViewById(R.id.task_title);
        mNotes = (EditText) view.findViewById(R.id.task_notes);
        mCompletedBox = (CheckBox) view.findViewById(R.id.task_completed);
        mDueButton = (Button) view.findViewById(R.id.task_due);
        mDueButton.setOnClickListener(this);
        ((EventEditActionBar) getActionBar()).getDoneButton().setVisibility(View.VISIBLE);
        // Only an existing task is loaded; a new one keeps the defaults.
        if (mTaskId >= 0) {
            Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(CONTENT_URI, mTaskId),
                    new String[] { Tasks.TITLE, Tasks.NOTES, Tasks.DUE, Tasks.COMPLETED }, null, null, null);
            // A missing cursor or row leaves empty fields, no due day and an open task.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mTitle.setText(cursor.getString(0));
                    mNotes.setText(cursor.getString(1));
                    mDue = cursor.getLong(2);
                    mCompleted = cursor.getLong(3);
                }
                cursor.close();
            }
        }
        // The box is checked exactly when a completion time was loaded.
        mCompletedBox.setChecked(mCompleted != Long.MAX_VALUE);
        showDue();
        return view;
    }

    private void showDue() {
        // The day is formatted in UTC, the zone it is stored in, so the shown day matches the
        // stored midnight.
        mDueButton.setText(mDue == Long.MAX_VALUE ? getString(R.string.task_no_due)
                : CommonUtils.getFullDateTime(getActivity(), mDue, Time.TIMEZONE_UTC));
    }

    @Override
    public void onClick(View v) {
        // Only the due button has this fragment as its click listener, so any click here opens the
        // picker, preset to the due day or, without one, to today in UTC.
        Time day = new Time(Time.TIMEZONE_UTC);
        day.set(mDue != Long.MAX_VALUE ? mDue : System.currentTimeMillis());
        Bundle bundle = new Bundle();
        bundle.putInt(DateTimePicker.DEFAULT_YEAR, day.year);
        bundle.putInt(DateTimePicker.DEFAULT_MONTH, day.month);
        bundle.putInt(DateTimePicker.DEFAULT_DATE, day.monthDay);
        DateTimePicker picker = new DateTimePicker();
        picker.setOnDataPickerListener(this);
        picker.setArguments(bundle);
        picker.pickerMode = DateTimePicker.PICKER_MODE_ONLY_DATE;
        picker.show(getActivity().getSupportFragmentManager(), DateTimePicker.TAG);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        DateTimePicker picker = (DateTimePicker) dialog;
        Time day = new Time(Time.TIMEZONE_UTC);
        // Seconds, minutes and hours are 0, which gives midnight UTC of the picked day;
        // normalize(true) returns its milliseconds.
        day.set(0, 0, 0, picker.datePickerView.date, picker.datePickerView.month, picker.datePickerView.year);
        mDue = day.normalize(true);
        showDue();
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onAction(int actionType, Object... objects) {
        // Other action types are ignored.
        if (actionType == ActionBar.ACTION_DONE) {
            save();
        } else if (actionType == ActionBar.ACTION_CANCEL) {
            getActivity().finish();
        }
    }

    private void save() {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, mTitle.getText().toString());
        values.put(Tasks.NOTES, mNotes.getText().toString());
        values.put(Tasks.DUE, mDue);
        // Unchecked stores the open marker. Checked keeps a loaded completion time or else stamps
        // the current time, so saving an already done task again keeps its first time.
        values.put(Tasks.COMPLETED, !mCompletedBox.isChecked() ? Long.MAX_VALUE
                : mCompleted != Long.MAX_VALUE ? mCompleted : System.currentTimeMillis());
        if (mTaskId >= 0) {
            // The provider rebuilds a task's alerts only when the values name it.
            values.put(Tasks._ID, mTaskId);
            getActivity().getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, mTaskId), values, null, null);
        } else {
            // A new task syncs with the first task account; 0 keeps it on the phone.
            List<TaskAccount> accounts = TaskAlertDao.loadAccounts(getActivity());
            values.put(Tasks.ACCOUNT_ID, accounts.isEmpty() ? 0 : accounts.get(0).getId());
            // The new row's id is parsed from the returned URI and kept so that the result carries
            // it.
            mTaskId = ContentUris.parseId(getActivity().getContentResolver().insert(CONTENT_URI, values));
        }
        // The host must be a BasePopupCalendarActivity, or the cast below throws.
        Intent result = new Intent();
        result.putExtra("component_id", mTaskId);
        ((BasePopupCalendarActivity) getActivity()).setActivityResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
