/*
 * Converts solar dates to lunar dates and back using a table with one packed entry per year. Each
 * conversion picks the table for the offset and finds the lunar new year's epoch day. It then
 * steps through that year's month lengths until the day fits. The string methods pass a solar date
 * through convertSolar2Lunar and fill a string resource with the result. isLunarRepeat checks that
 * every date in an RDATE list maps to the same lunar day. Results are plain int arrays in which
 * year 0 marks a date the table cannot place, and no state is kept between calls.
 */
package net.daum.android.solcalendar.util;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;

import java.time.LocalDate;
import java.util.Calendar;

import net.daum.android.solcalendar.R;

/**
 * Solar/lunar date conversion for lunar years 1900..2060 from a month table per year. Months are
 * 1-based on both sides. The offset (from TimeUtils.getOffsetForLunar) picks the calendar: 8 is
 * the Chinese one (new moons reckoned in UTC+8), anything else the Korean one (Korean standard
 * time).
 */
public class LunarUtils {

    /**
     * Index i of either table is lunar year FIRST_YEAR + i, so the 161 entries run from 1900 to
     * 1900 + 160 = 2060.
     */
    private static final int FIRST_YEAR = 1900;

    /*
     * One entry per lunar year: bit i (0..12) set = the i-th month of the year, leap month counted
     * in its place, has 30 days (else 29); bits 13..16 = the month that is followed by a leap month
     * (0 = none); bits 17..22 = days from January 1 to the lunar new year.
     */
    private static final int[] KOREA = {
            0x3d16d2, 0x620752, 0x4c0ea5, 0x38b64a, 0x5c064b, 0x440a9b, 0x309556, 0x56056a, 0x400b59, 0x2a5752,
            0x500752, 0x3adb25, 0x600b25, 0x480a4b, 0x32b29b, 0x580aad, 0x44056a, 0x2c4b69, 0x520ba9, 0x3efb52,
            0x640d92, 0x4c0d25, 0x36ba4d, 0x5c0956, 0x4602b5, 0x2e95ad, 0x5606d4, 0x400da9, 0x2c5d92, 0x500e92,
            0x3acd26, 0x5e0527, 0x480a57, 0x32b2b6, 0x580ada, 0x4406d4, 0x2e6ea9, 0x520749, 0x3cf693, 0x620a93,
            0x4c052b, 0x34ca5b, 0x5a096d, 0x460b6a, 0x329b54, 0x560ba4, 0x400b49, 0x2a5a93, 0x500a95, 0x38f52b,
            0x5e052d, 0x480aad, 0x34b56a, 0x580db2, 0x440da4, 0x2e7d49, 0x540d4a, 0x3d1a95, 0x620a96, 0x4c0556,
            0x36cab5, 0x5a0ad5, 0x4606d2, 0x308ea5, 0x560ea5, 0x400e4a, 0x2a6c96, 0x4e0a9b, 0x3af556, 0x5e056a,
            0x480b59, 0x34b752, 0x5a0752, 0x420725, 0x2c964b, 0x520a4b, 0x3d12ab, 0x6002ad, 0x4a056b, 0x36cb69,
            0x5c0da9, 0x460d92, 0x309b25, 0x560d25, 0x415a4d, 0x640a56, 0x4e02b6, 0x38d5ad, 0x6006d4, 0x480da9,
            0x34bd92, 0x5a0e92, 0x440d26, 0x2c6a56, 0x500a57, 0x3d12b6, 0x620b5a, 0x4c06d4, 0x36aec9, 0x5c0749,
            0x460693, 0x2e9527, 0x54052b, 0x3e0a5b, 0x2a555a, 0x4e036a, 0x38fb55, 0x600ba4, 0x4a0b49, 0x32ba93,
            0x580a95, 0x42052d, 0x2c6a5d, 0x500aad, 0x3d35aa, 0x6205d2, 0x4c0da5, 0x36bd49, 0x5c0d4a, 0x460a95,
            0x30952d, 0x540556, 0x3e0ab5, 0x2a55aa, 0x5006d2, 0x38cea5, 0x5e0ea5, 0x4a0e4a, 0x34ac96, 0x560c9b,
            0x42055a, 0x2c6ad5, 0x520b69, 0x3d7752, 0x620752, 0x4c0b25, 0x36d64b, 0x5a0a4b, 0x4404ab, 0x2ea55b,
            0x54056d, 0x3e0b69, 0x2a5b52, 0x500d92, 0x3afd25, 0x5e0d25, 0x480a4d, 0x32b4ad, 0x5802b6, 0x4005b5,
            0x2c6da9, 0x520dc9, 0x3f1d92, 0x620e92, 0x4c0d26, 0x36ca56, 0x5a0a57, 0x4404d6, 0x2e86b5, 0x5406d5,
            0x400ec9
    };

    /**
     * Same layout and length as KOREA: convertLunar2Solar indexes both by year and
     * convertSolar2Lunar scans both by position.
     */
    private static final int[] CHINA = {
            0x3d16d2, 0x620752, 0x4c0ea5, 0x38b64a, 0x5c064b, 0x440a9b, 0x309556, 0x56056a, 0x400b59, 0x2a5752,
            0x500752, 0x3adb25, 0x600b25, 0x480a4b, 0x32b4ab, 0x5802ad, 0x42056b, 0x2c6b69, 0x520da9, 0x3efd92,
            0x640e92, 0x4c0d25, 0x36da4d, 0x5c0a56, 0x4602b6, 0x2e95b5, 0x5606d4, 0x400ea9, 0x2c5e92, 0x500e92,
            0x3acd26, 0x5e052b, 0x480a57, 0x32b2b6, 0x580b5a, 0x4406d4, 0x2e6ec9, 0x520749, 0x3cf693, 0x620a93,
            0x4c052b, 0x34ca5b, 0x5a0aad, 0x46056a, 0x309b55, 0x560ba4, 0x400b49, 0x2a5a93, 0x500a95, 0x38f52d,
            0x5e0536, 0x480aad, 0x34b5aa, 0x580db2, 0x440da4, 0x2e7d49, 0x540d4a, 0x3d0a95, 0x600a97, 0x4c0556,
            0x36cab5, 0x5a0ad5, 0x4606d2, 0x308ea5, 0x560ea5, 0x40064a, 0x286c97, 0x4e0a9b, 0x3af55a, 0x5e056a,
            0x480b69, 0x34b752, 0x5a0b52, 0x420b25, 0x2c964b, 0x520a4b, 0x3d14ab, 0x6002ad, 0x4a056d, 0x36cb69,
            0x5c0da9, 0x460d92, 0x309d25, 0x560d25, 0x415a4d, 0x640a56, 0x4e02b6, 0x38e5b5, 0x5e06d5, 0x480ea9,
            0x34be92, 0x5a0e92, 0x440d26, 0x2c6a56, 0x500a57, 0x3d14d6, 0x62035a, 0x4a06d5, 0x36aec9, 0x5c0749,
            0x460693, 0x2e952b, 0x54052b, 0x3e0a5b, 0x2a555a, 0x4e056a, 0x38fb55, 0x600ba4, 0x4a0b49, 0x32ba93,
            0x580a95, 0x42052d, 0x2c8a6d, 0x500ab5, 0x3d35aa, 0x6205d2, 0x4c0da5, 0x36dd4a, 0x5c0e4a, 0x460c95,
            0x30952e, 0x540556, 0x3e0ab5, 0x2a55b2, 0x5006d2, 0x38cea5, 0x5e0f25, 0x4a064a, 0x32ac97, 0x5604ab,
            0x40055b, 0x2c6ad6, 0x520b69, 0x3d7752, 0x620b52, 0x4c0b25, 0x36da4b, 0x5a0a4b, 0x4404ab, 0x2ea55b,
            0x5405ad, 0x3e0b6a, 0x2a5b52, 0x500d92, 0x3afd25, 0x5e0d25, 0x480a55, 0x32b4ad, 0x5804b6, 0x4005b5,
            0x2c6daa, 0x520ec9, 0x3f1e92, 0x620e92, 0x4c0d26, 0x36ca56, 0x5a0a57, 0x4404d6, 0x2e86d5, 0x540755,
            0x400749
    };

    /**
     * table() compares the offset with == against this value, so only exactly 8 selects CHINA; 9,
     * -1 or any other value selects KOREA.
     */
    private static final float CHINA_OFFSET = 8f;

    private static int[] table(float offset) {
        return offset == CHINA_OFFSET ? CHINA : KOREA;
    }

    private static int leapMonth(int entry) {
        // The field is four bits wide, so it fits leap months 1..12, and 0 means a 12-month year.
        // For example, 4 means a leap month 4 follows month 4.
        return (entry >> 13) & 0xf;
    }

    private static int monthLength(int entry, int index) {
        // index counts the leap month as its own slot. With leap 4, index 4 is the leap month and
        // index 5 is month 5.
        return (entry & (1 << index)) != 0 ? 30 : 29;
    }

    private static long newYearDay(int[] table, int i) {
        // January 1 of the solar year plus the day offset held in bits 17 and up. For example, an
        // offset of 30 puts the new year on January 31. No mask is needed because this is the top
        // field.
        return LocalDate.of(FIRST_YEAR + i, 1, 1).toEpochDay() + (table[i] >> 17);
    }

    /**
     * @return {lunarDay, lunarMonth, lunarYear, 1 if a leap month else 0}; all 0 outside the table.
     */
    public static int[] convertSolar2Lunar(int day, int month, int year, float offset) {
        int[] table = table(offset);
        // LocalDate.of throws DateTimeException for an impossible date such as February 30.
        long days = LocalDate.of(year, month, day).toEpochDay();
        // Scanning from the last year down stops at the latest lunar new year on or before the
        // date. A date before the first new year ends the loop and gets the zeros below.
        for (int i = table.length - 1; i >= 0; i--) {
            long rest = days - newYearDay(table, i);
            if (rest < 0) {
                continue;
            }
            int leap = leapMonth(table[i]);
            // A year with a leap month has 13 slots.
            for (int m = 0; m < (leap == 0 ? 12 : 13); m++) {
                int length = monthLength(table[i], m);
                if (rest < length) {
                    boolean isLeap = leap != 0 && m == leap;
                    // Slots at or after the leap slot map to one month lower. With leap 4, slot 3
                    // is month 4, slot 4 is leap month 4, and slot 5 is month 5.
                    int lunarMonth = leap != 0 && m >= leap ? m : m + 1;
                    // rest counts from 0 within the month, hence the + 1.
                    return new int[] { (int) rest + 1, lunarMonth, FIRST_YEAR + i, isLeap ? 1 : 0 };
                }
                rest -= length;
            }
            // The date lies past this year's last month, and every later year was already tried,
            // so the search gives up.
            break;
        }
        return new int[4];
    }

    /**
     * @return {day, month, year}; all 0 when that lunar date does not exist (no such leap month that
     *         year, day 30 of a short month, or outside the table).
     */
    public static int[] convertLunar2Solar(int lunarDay, int lunarMonth, int lunarYear, int leapFlag, float offset) {
        int[] table = table(offset);
        int i = lunarYear - FIRST_YEAR;
        // Months outside 1..12 are rejected; a leap month is requested by its base month plus
        // leapFlag.
        if (i < 0 || i >= table.length || lunarMonth < 1 || lunarMonth > 12) {
            return new int[3];
        }
        int leap = leapMonth(table[i]);
        // A leap month is accepted only for the one month the table marks for that year.
        if (leapFlag != 0 && leap != lunarMonth) {
            return new int[3];
        }
        // This is the slot of the month, counting the leap month. With leap 4, month 4 is slot 3,
        // leap month 4 is slot 4, and month 5 is slot 5. In a year without a leap month the slot
        // is lunarMonth - 1.
        int index = lunarMonth - 1 + (leap != 0 && (lunarMonth > leap || leapFlag != 0) ? 1 : 0);
        // This rejects day 30 of a 29-day month, and day 0.
        if (lunarDay < 1 || lunarDay > monthLength(table[i], index)) {
            return new int[3];
        }
        // The result is the new-year epoch day plus the day within the month, plus the lengths of
        // all earlier slots (the leap month included).
        long days = newYearDay(table, i) + lunarDay - 1;
        for (int m = 0; m < index; m++) {
            days += monthLength(table[i], m);
        }
        LocalDate date = LocalDate.ofEpochDay(days);
        return new int[] { date.getDayOfMonth(), date.getMonthValue(), date.getYear() };
    }

    public static String toString(Time time, float offset, Resources res) {
        // Time.month counts from 0 while the converter takes 1-based months, hence + 1;
        // Calendar.MONTH below works the same way.
        return format(R.string.agenda_luna_text, time.monthDay, time.month + 1, time.year, offset, res);
    }

    public static String toString(Calendar cal, float offset, Resources res) {
        return format(R.string.agenda_luna_text, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR), offset, res);
    }

    public static String toShortString(Time time, float offset, Resources res) {
        return format(R.string.agenda_luna_text_short, time.monthDay, time.month + 1, time.year, offset, res);
    }

    public static CharSequence toRepeatString(Time time, float offset, Resources res) {
        return format(R.string.lunar_repeat_text, time.monthDay, time.month + 1, time.year, offset, res);
    }

    /** The string takes (leap prefix, lunar month, lunar day); "" outside the table. */
    private static String format(int resId, int day, int month, int year, float offset, Resources res) {
        int[] lunar = convertSolar2Lunar(day, month, year, offset);
        // Year 0 is the converter's marker for a date outside the table.
        if (lunar[2] == 0) {
            return "";
        }
        // Only a leap month gets the prefix; other months get an empty prefix in the same format.
        String leap = lunar[3] != 0 ? res.getString(R.string.leap_month) : "";
        return res.getString(resId, leap, lunar[1], lunar[0]);
    }

    /**
     * Whether an RDATE list (comma-joined dates, "yyyyMMdd" first) holds at least two dates that all
     * fall on the same lunar month, day and leap flag, as the lunar yearly repeat writes them.
     */
    public static boolean isLunarRepeat(String rdate, float offset) {
        if (TextUtils.isEmpty(rdate)) {
            return false;
        }
        String[] dates = rdate.split(",");
        // A single date does not count as a yearly repeat.
        if (dates.length < 2) {
            return false;
        }
        int[] first = null;
        for (String d : dates) {
            d = d.trim();
            // Only the first eight digits are read, so a time part after them, such as T090000, is
            // allowed.
            if (!d.matches("\\d{8}.*")) {
                return false;
            }
            int[] lunar = convertSolar2Lunar(Integer.parseInt(d.substring(6, 8)), Integer.parseInt(d.substring(4, 6)),
                    Integer.parseInt(d.substring(0, 4)), offset);
            // The lunar year is not compared, since each date of a yearly repeat falls in a
            // different year.
            if (lunar[2] == 0 || (first != null && (lunar[0] != first[0] || lunar[1] != first[1] || lunar[3] != first[3]))) {
                return false;
            }
            // The first date's lunar day becomes the reference for all later dates.
            first = first == null ? lunar : first;
        }
        return true;
    }
}
