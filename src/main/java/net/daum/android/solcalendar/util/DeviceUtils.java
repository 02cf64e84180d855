/*
 * Reports the device's region, language and model from the telephony service, the configured
 * locale and Build fields. getCountryCode falls back from network to SIM to locale country. The
 * region checks use it or the locale's three-letter country, while the locale checks compare only
 * the language code.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DeviceUtils {
    public static final String ISO_CODE_KOREA_2 = "kr";
    public static final String ISO_CODE_KOREA_3 = "kor";
    public static final String ISO_CODE_CHINA_2 = "cn";
    public static final String ISO_CODE_CHINA_3 = "chn";
    public static final String ISO_CODE_JAPAN_2 = "jp";
    public static final String ISO_CODE_JAPAN_3 = "jpn";
    public static final String ISO_CODE_INDONESIAN_2 = "idn";
    public static final String ISO_CODE_INDONESIAN_3 = "id";
    public static final String ISO_CODE_TURKEY_2 = "tur";
    public static final String ISO_CODE_TURKEY_3 = "tr";
    public static final String ISO_CODE_POLAND_2 = "pol";
    public static final String ISO_CODE_POLAND_3 = "pl";
    public static final String ISO_CODE_TAILAND_2 = "tha";
    public static final String ISO_CODE_TAILAND_3 = "th";
    public static final String ISO_CODE_NEDALNAN_2 = "nld";
    public static final String ISO_CODE_NEDALNAN_3 = "nl";
    public static final String LANGUAGE_CODE_HEBREW = "iw";

    /**
     * Each source is tried only when the previous one gave null or empty, and the result is
     * lower-cased, so "KR" becomes "kr".
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String code =  tm.getNetworkCountryIso();

        if(StringUtils.isEmpty(code)) {
            code  = tm.getSimCountryIso(); //Sim 국가코드
        }

        if(StringUtils.isEmpty(code)) {
            code = context.getResources().getConfiguration().locale.getCountry();
        }

        code = code != null? code.toLowerCase() : code;
        return code;
    }

    public static String getISOCountry(Context context) {
        // Returns a three-letter code such as "kor". Locale.getISO3Country throws
        // MissingResourceException for a country that has no such code.
        String code = context.getResources().getConfiguration().locale.getISO3Country();
        code = code != null? code.toLowerCase() : code;
        return code;
    }

    public static String getLanguage(Context context) {
        String code = context.getResources().getConfiguration().locale.getLanguage();
        code = code != null? code.toLowerCase() : code;
        return code;
    }

    public static boolean isAsia(Context context){
        String countryIso = DeviceUtils.getCountryCode(context);

        // Compares case-insensitively against the two- and three-letter codes for Korea, China and
        // Japan.
        return  countryIso.equalsIgnoreCase(ISO_CODE_KOREA_2)  ||
                countryIso.equalsIgnoreCase(ISO_CODE_KOREA_3)  ||
                countryIso.equalsIgnoreCase(ISO_CODE_CHINA_2)  ||
                countryIso.equalsIgnoreCase(ISO_CODE_CHINA_3)  ||
                countryIso.equalsIgnoreCase(ISO_CODE_JAPAN_2)  ||
                countryIso.equalsIgnoreCase(ISO_CODE_JAPAN_3);
    }

    public static boolean isChina(Context context){
        // Uses the locale's three-letter country rather than the telephony country, so the network
        // a device is on does not change the answer.
        return (DeviceUtils.getISOCountry(context).equals(ISO_CODE_CHINA_2) || DeviceUtils.getISOCountry(context).equals(ISO_CODE_CHINA_3));
    }

    public static boolean isTurkey(Context context){
        return (DeviceUtils.getISOCountry(context).equals(ISO_CODE_TURKEY_2) || DeviceUtils.getISOCountry(context).equals(ISO_CODE_TURKEY_3));
    }

    /**
     * @return true if SIM / Network Country == 'kr', false otherwise
     */
    public static boolean isKorea(Context context) {
        // A case-sensitive comparison, which works because getCountryCode already lower-cases its
        // result.
        return ISO_CODE_KOREA_2.equals(DeviceUtils.getCountryCode(context));
    }

    public static boolean isKoreaLocale(Context context) {
        boolean isKoreaLocale = false;
        // Any exception while reading the configuration yields false.
        try {
            String localeString= context.getResources().getConfiguration().locale.getLanguage();

            isKoreaLocale =    Locale.KOREA.getLanguage().equals(localeString)
                            || Locale.KOREAN.getLanguage().equals(localeString);
        } catch(Exception e) {}

        return isKoreaLocale;
    }

    public static boolean isAsiaLocale(Context context){
        // Only the language is compared, so a Korean, Chinese or Japanese language counts whatever
        // the country. Unlike isKoreaLocale, exceptions propagate.
        String localeString= context.getResources().getConfiguration().locale.getLanguage();

        return      localeString.equals(Locale.KOREA.getLanguage())
                ||  localeString.equals(Locale.KOREAN.getLanguage())
                ||  localeString.equals(Locale.CHINA.getLanguage())
                ||  localeString.equals(Locale.CHINESE.getLanguage())
                ||  localeString.equals(Locale.CHINA.getLanguage())
                ||  localeString.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                ||  localeString.equals(Locale.JAPAN.getLanguage())
                ||  localeString.equals(Locale.JAPANESE.getLanguage());
    }
    public static final String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the manufacturer: "Acme" with model "Acme 5" gives "Acme 5", and
            // with model "Z5" gives "Acme Z5". The prefix test is case-sensitive.
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        } catch (Exception e) {
            DebugUtils.e(DeviceUtils.class.getSimpleName(), e, new Object[0]);
            return "Unkown Device";
        }
    }
}
