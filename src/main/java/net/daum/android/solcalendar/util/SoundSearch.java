package net.daum.android.solcalendar.util;

import java.util.Locale;

import net.daum.android.solcalendar.util.account.ContactString;

/**
 * Matching for the attendee suggestions that also works while a Hangul syllable is half typed:
 * "한ㄱ" finds "한글", and initial consonants alone ("ㅎㄱ") find it too.
 */
public class SoundSearch {

    public static boolean matchString(String target, String query) {
        if (target == null || query == null) {
            return false;
        }
        if (target.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
            return true;
        }
        String jasoQuery = ContactString.jaso(query);
        return ContactString.jaso(target).contains(jasoQuery)
                || ContactString.initialString(target).contains(jasoQuery);
    }
}
