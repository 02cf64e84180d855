/*
 * Swaps a list preference's entries by the device clock setting. On 24-hour devices they come from
 * the first attribute of the CustomListDialogPreference24hourSupported styleable, and otherwise
 * getEntries() is kept.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import net.daum.android.solcalendar.R;

public class CustomListDialogPreference24hourSupported extends CustomListDialogPreference {
    public CustomListDialogPreference24hourSupported(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListDialogPreference24hourSupported);
        if(DateFormat.is24HourFormat(context)){
            mEntries = a.getTextArray(0);

        }else{
            mEntries = getEntries(); // 12-hour clock: keep the base entries (app:entries)
        }
        // The TypedArray is obtained before the clock check, so it is recycled after both
        // branches.
        a.recycle();
    }
}
