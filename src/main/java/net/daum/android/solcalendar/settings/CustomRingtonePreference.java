package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import net.daum.android.solcalendar.R;

/**
 * The system ringtone picker as a preference whose stored value is the ringtone URI ("" = silent)
 * and whose entry is the ringtone's title.
 */
public class CustomRingtonePreference extends RingtonePreference {

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(String value) {
        persistString(value);
        notifyChanged();
    }

    public CharSequence getEntry() {
        String value = getPersistedString(null);
        if (TextUtils.isEmpty(value)) {
            return getContext().getString(R.string.preference_ringtone_silent);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(value));
        return ringtone != null ? ringtone.getTitle(getContext()) : null;
    }
}
