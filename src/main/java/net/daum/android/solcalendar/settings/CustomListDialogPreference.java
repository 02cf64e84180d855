/*
 * Holds one string value picked from two parallel arrays, labels in mEntries and stored values in
 * mEntryValues, where index i of one matches index i of the other. The constructor reads both
 * arrays and the dialog texts from XML, setValue persists and refreshes, and getValue falls back
 * to the default while no value is held. onClick preselects the row matching the current value,
 * and when the dialog closes it maps the picked position back into mEntryValues before storing it.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * A list preference shown in the app's own popup dialog. Entries, values, titles and the default
 * come from the CustomListDialogPreference styleable; an adapter may replace the plain rows. Its
 * row can be hidden like any ViewResolvedPreference (the sync interval row is).
 */
public class CustomListDialogPreference extends ViewResolvedPreference {

    /**
     * which is DialogInterface.BUTTON_POSITIVE when a value was chosen, else BUTTON_NEGATIVE.
     */
    public interface OnDismissListener {
        void onDismiss(int which);
    }

    /**
     * Row labels; mEntries[i] is shown for mEntryValues[i], so both arrays must keep the same
     * order.
     */
    protected CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    /**
     * Null until onSetInitialValue or setValue runs; getValue then falls back to mDefault.
     */
    private String mValue;
    /**
     * Kept as a string so getValue can return it before anything is persisted.
     */
    private String mDefault;
    private String mDialogTitle;
    private String mPositiveText;
    private String mNegativeText;
    /**
     * When set, it replaces the label rows in onClick, but the positions it reports still index
     * mEntryValues, so its rows must line up with the values.
     */
    private BaseAdapter mAdapter;
    private OnDismissListener mOnDismissListener;

    public CustomListDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes missing from the XML come back as null arrays or strings, which the rest of
        // the class checks for.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListDialogPreference);
        mEntries = a.getTextArray(R.styleable.CustomListDialogPreference_entries);
        mEntryValues = a.getTextArray(R.styleable.CustomListDialogPreference_entryValues);
        mDialogTitle = a.getString(R.styleable.CustomListDialogPreference_dialogTitle);
        mPositiveText = a.getString(R.styleable.CustomListDialogPreference_positiveText);
        mNegativeText = a.getString(R.styleable.CustomListDialogPreference_negativeText);
        String defaultValue = a.getString(R.styleable.CustomListDialogPreference_defaultValue);
        // The TypedArray is recycled only after every attribute has been read from it.
        a.recycle();
        if (defaultValue != null) {
            // Only a default given in XML is applied, so mDefault stays null otherwise.
            setDefaultValue(defaultValue);
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        // The superclass keeps the default for the framework's initial-value step, which later
        // calls onSetInitialValue.
        super.setDefaultValue(defaultValue);
        mDefault = defaultValue == null ? null : defaultValue.toString();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, mValue is the fallback if nothing is persisted; otherwise the default
        // must be a String or the cast throws.
        setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
    }

    public void setValue(String value) {
        mValue = value;
        persistString(value);
        // Refreshes the preference's row so it shows the new value.
        notifyChanged();
    }

    /**
     * The stored value, or the default while nothing is stored.
     */
    public String getValue() {
        return mValue != null ? mValue : mDefault;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * The label of the current value, or null when it has none.
     */
    public CharSequence getEntry() {
        int index = findIndexOfValue(getValue());
        // Checks the bounds because mEntries may be null or shorter than mEntryValues.
        return index >= 0 && mEntries != null && index < mEntries.length ? mEntries[index] : null;
    }

    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            // Scans from the end, so with duplicate values the last one wins: values {"a","b","a"}
            // and "a" give 2.
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (value.equals(mEntryValues[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Tapping a row picks its value: the change listener may veto it, else it is stored.
     */
    @Override
    protected void onClick() {
        CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(getContext());
        // Title order: the dialogTitle attribute, then the preference title, then none.
        builder.setTitle(mDialogTitle != null ? mDialogTitle : (getTitle() != null ? getTitle().toString() : null));
        if (mAdapter != null) {
            builder.setAdapter(mAdapter);
        } else if (mEntries != null) {
            ArrayList<String> rows = new ArrayList<String>();
            for (CharSequence entry : mEntries) {
                rows.add(entry.toString());
            }
            builder.setDataWithDefaultListAdapter(rows, true);
        }
        // An unmatched value gives -1, which is passed to the dialog as is.
        builder.setSelection(findIndexOfValue(getValue()));
        builder.setPositiveButtonText(mPositiveText);
        builder.setNegativeButtonText(mNegativeText);
        builder.setCustomPopupDialogOnDismissListener(new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {
            @Override
            public void onDismiss(int which, int position) {
                // Pressing the positive button with no valid position (for example -1) counts as
                // not chosen, and the listener then gets BUTTON_NEGATIVE.
                boolean chosen = (which == CustomPopupDialogBuilder.ButtonType.ITEM
                        || which == CustomPopupDialogBuilder.ButtonType.POSITIVE)
                        && mEntryValues != null && position >= 0 && position < mEntryValues.length;
                if (chosen) {
                    String value = mEntryValues[position].toString();
                    // If the change listener vetoes the value, nothing is stored, yet the listener
                    // below still gets BUTTON_POSITIVE.
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                }
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(chosen ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        // Each click builds a new dialog.
        builder.create().show();
    }
}
