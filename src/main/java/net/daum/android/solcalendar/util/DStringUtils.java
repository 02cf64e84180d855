/*
 * String helpers that keep no state between calls. They validate account addresses, split Hangul
 * syllables into jamo, format HTML templates into Spanned text, and percent-encode or decode URI
 * components as UTF-8. They also build plain-text summaries, ellipsize text and convert HTML
 * paragraphs, times and arrays. checkEmail sends each address to a domain-specific or a generic
 * validator, and jaso reads the two jamo tables beside it. encodeURIComponent relies on
 * ALLOWED_CHARS and getHex, and the count and ellipsize helpers reduce to getMaxText or
 * getEllipsize.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DStringUtils {
    /**
     * encodeURIComponent copies these characters through unescaped and percent-encodes everything
     * else.
     */
    public static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
    
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    
    /**
     * The pattern is unanchored, so find() locates '#' plus exactly six hex digits inside longer
     * text, while matches() needs the whole string. The next pattern is the eight-digit form.
     */
    public static final Pattern HEX_REGEX_24 = Pattern.compile("#[\\dA-Fa-f]{6}");
    public static final Pattern HEX_REGEX_32 = Pattern.compile("#[\\dA-Fa-f]{8}");

    /**
     * Null and whitespace-only strings such as "  " both count as empty.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.trim().equals("");
    }
    
    /**
     * Null or blank input is rejected before either validator runs, so the regex matches never see
     * null.
     */
    public static boolean checkEmail(String nAccount) {
        if (isEmpty(nAccount)) return false;
        return isDaumEmail(nAccount)? checkDaumEmail(nAccount) : checkRegularEmail(nAccount);
    }
    
    public static boolean isDaumEmail(String nAccount) {
        // StringUtils.endsWith is null-safe. The match is case-sensitive, so an upper-case domain
        // goes to the generic check instead.
        return StringUtils.endsWith(nAccount, "@daum.net") || StringUtils.endsWith(nAccount, "@hanmail.net");
    }

    /*
     * 다음 계정 형식체크.
     * 허가된 문자만 사용하고, @가 있으면 주소 형식이어야 한다.
     */
    private static boolean checkDaumEmail(String nAccount) {
        // Only letters, digits, '-', '_', '.' and '@' are allowed. An ID without '@', such as
        // "user.name", passes after this test alone.
        if (!nAccount.matches("[A-Za-z0-9\\-_\\.@]+")) {
            return false;
        }

        if (nAccount.indexOf("@") > -1) {
            return nAccount.matches("^[^\\.]([\\w\\-]*\\.?)+[\\w\\-]+@([\\w\\-]+\\.)+[A-Za-z]+$") ? true : false;
        }

        return true;
    }
    
    /*
     * 일반적인 이메일 형식체크.
     */
    public static boolean checkRegularEmail(String nAccount) {
        return nAccount.matches(EMAIL_PATTERN);
    }

    /**
     * Lookup rows indexed by jaso. Row 0 holds 19 initials and row 1 holds 21 medials. Row 2 holds
     * 28 finals, where index 0 is a space meaning no final.
     */
    public static String[] hanTable = {"ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ",
                                       "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ",
                                       " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"};
    
    /**
     * Splits a compound vowel or compound final into its two jamo. jaso applies it to all three
     * parts of a syllable, so "과" ends as "ㄱㅗㅏ".
     */
    public static HashMap<String, String> doubleHash = new HashMap<String, String>() {
        private static final long serialVersionUID = 6691892795812572194L;

        {
            put("ㅘ", "ㅗㅏ");
            put("ㅘ", "ㅗㅏ");
            put("ㅙ", "ㅗㅐ");
            put("ㅚ", "ㅗㅣ");
            put("ㅝ", "ㅜㅓ");
            
            put("ㅞ", "ㅜㅔ");
            put("ㅟ", "ㅜㅣ");
            put("ㅢ", "ㅡㅣ");
            
            put("ㄳ", "ㄱㅅ");
            put("ㄵ", "ㄴㅈ");
            put("ㄶ", "ㄴㅎ");
            put("ㄺ", "ㄹㄱ");
            put("ㄻ", "ㄹㅁ");
            put("ㄼ", "ㄹㅂ");
            put("ㄽ", "ㄹㅅ");
            put("ㄾ", "ㄹㅌ");
            put("ㄿ", "ㄹㅍ");
            put("ㅀ", "ㄹㅎ");

            put("ㅄ", "ㅂㅅ");
        }
    };

    /**
     * Uses the Unicode syllable layout to take each character's offset from 44032 (U+AC00). There
     * are 588 syllables per initial (21 medials times 28 finals) and 28 per medial.
     */
    public static String jaso(String str) {
        String result = "";
        try {
            ArrayList<String> result2 = new ArrayList<String>();
            String str2 = str.trim();
            int len = str2.length(), i, uCode, hCode, hCode2;
            for (i = 0; i < len; i++) {
                uCode = str2.charAt(i);
                hCode = uCode - 44032;
                hCode2 = hCode % 588;

                // Code points below the block give a negative hCode and hCode2, because Java's %
                // keeps the dividend's sign. 55204 is one past the last syllable, so characters on
                // either side are copied unchanged.
                if (hCode >= 0 && hCode2 >= 0 && uCode < 55204) {
                    // Example for '한' (54620): hCode is 10588, and 10588 / 588 gives 18 remainder
                    // 4. That yields initial 18 'ㅎ', medial 4 / 28 = 0 'ㅏ' and final 4 % 28 = 4
                    // 'ㄴ', so the result is "ㅎㅏㄴ".
                    Integer[] cho = { (int)Math.floor(hCode / 588), (int)Math.floor(hCode2 / 28), hCode2 % 28 };
                    ArrayList<String> mun = new ArrayList<String>();
                    for (int j = 0; j < 3; j++) {
                        mun.add(String.valueOf(hanTable[j].charAt(cho[j])));
                    }

                    for (int j = 0; j < 3; j++) {
                        String tmp = doubleHash.get(mun.get(j));
                        if (tmp != null) {
                            mun.set(j, tmp);
                        }
                    }
                    
                    // 한글범위체크
                    if (uCode > 12592 && uCode < 55204) {
                        if (StringUtils.join(mun.toArray(), "").trim() == "" || StringUtils.join(mun.toArray(), "").trim() == null) {
                            mun.set(0, String.valueOf(hanTable[0].charAt(hanTable[0].indexOf(String.valueOf((char) uCode)))));
                        }
                        
                        // trim drops the space that stands for no final, so "가" becomes "ㄱㅏ".
                        result2.add(StringUtils.join(mun.toArray(), "").trim());
                    } else {
                        result2.add(String.valueOf((char) uCode));
                    }
                } else {
                    result2.add(String.valueOf((char) uCode));
                }
            }
            
            result = StringUtils.join(result2.toArray(), "");
        } catch (Exception e) {}
        
        // Any exception, including the NullPointerException from trimming null input, leaves the
        // result as "".
        return result;
    }
    
    /**
     * Create formatted message with HTML text applied.
     * 
     * @param context The application's environment
     * @param stringResId The string resource of template message
     * @param params Replace parameters set to template
     * @return Formatted message
     */
    public static Spanned getTemplateMessage(Context context, int stringResId, String... params) {
        return getTemplateMessage(context.getResources().getString(stringResId), params);
    }
    
    /**
     * Create formatted message with HTML text applied.
     * 
     * @param template A template string
     * @param params Replace parameters set to template
     * @return Formatted message
     */
    public static Spanned getTemplateMessage(String template, String... params) {
        // Null or empty params skip String.format entirely, so a '%' in the template stays as
        // written.
        if (params == null || params.length <= 0) {
            return Html.fromHtml(template);
        }
        
        for (int i = 0, len = params.length; i < len; i++) {
            String text = params[i];
            
            // Angle brackets in parameters become entities, so Html.fromHtml shows them as text
            // while the template's own markup still renders. The caller's array is overwritten in
            // place, and a null element throws here.
            if (text.indexOf("<") != -1 || text.indexOf(">") != -1) {
                text = text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                params[i] = text;
            }
        }
        
        return Html.fromHtml(String.format(template, params));
    }
    
    /**
     * Collapses each run of spaces to one and drops short '&...;' entities. The length is checked
     * before each append, so up to aLimitLength + 1 characters come back: "abcdef" with limit 3
     * gives "abcd". Null gives "".
     */
    public static String getSummary(String aContent, int aLimitLength) {
        StringBuffer sb = new StringBuffer();
        
        if(aContent == null) return sb.toString();
        for(int i = 0; ( i < aContent.length() ) && ( sb.length() <= aLimitLength ); i++) {
            char c = aContent.charAt(i); 
            sb.append(c);

            if(c == ' ') {
                for(; (i + 1) < aContent.length() && aContent.charAt((i + 1)) == ' '; i++) {
                }
            } else if(c == '&') {
                int iIdx = StringUtils.indexOf(aContent, ';', i + 1);
                // skip a short HTML entity such as "&nbsp;"
                if( iIdx != -1 && (iIdx - i) < 10 ) {
                    // Jumps i to the ';' and deletes the '&' already appended, so "a&nbsp;b" gives
                    // "ab". When the ';' is ten or more characters away, the '&' stays as text.
                    i = iIdx;
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Encodes every character outside ALLOWED_CHARS as UTF-8 %XX, so "가 b" gives "%EA%B0%80%20b".
     * Null or blank input, or an encoding failure, returns the input unchanged.
     */
    public static String encodeURIComponent(String input) {
        if (isEmpty(input)) {
            return input;
        }

        int l = input.length();
        StringBuilder o = new StringBuilder(l * 3);

        try {
            for (int i = 0; i < l; i++) {
                // Takes a whole code point and moves i past it, so a surrogate pair becomes one
                // four-byte sequence.
                String e = input.substring(i, i + Character.charCount(input.codePointAt(i)));
                i += e.length() - 1;
                if (ALLOWED_CHARS.indexOf(e) == -1) {
                    byte[] b = e.getBytes("utf-8");
                    o.append(getHex(b));
                    continue;
                }
                o.append(e);
            }
            
            return o.toString();
        } catch (UnsupportedEncodingException e) {}

        return input;
    }

    private static String getHex(byte[] buf) {
        StringBuilder o = new StringBuilder(buf.length * 3);

        for (int i = 0; i < buf.length; i++) {
            int n = (int) buf[i] & 0xff;
            o.append("%");
            // Pads so each byte is '%' plus two upper-case hex digits: 0x0A gives "%0A".
            if (n < 0x10) {
                o.append("0");
            }
            o.append(Long.toString(n, 16).toUpperCase(Locale.US));
        }

        return o.toString();
    }

    /**
     * Maps '+' to space and each %XX to one byte. A UTF-8 state machine then rebuilds characters:
     * sumb accumulates bits and more counts the continuation bytes still due. A trailing '%'
     * without two characters after it throws StringIndexOutOfBoundsException.
     */
    public static String decodeURIComponent(String encodedURI) {
        char actualChar;
        StringBuffer buffer = new StringBuffer();
        int bytePattern, sumb = 0;

        for (int i = 0, more = -1; i < encodedURI.length(); i++) {
            actualChar = encodedURI.charAt(i);

            switch (actualChar) {
                case '+':
                    bytePattern = ' ';
                    break;
                case '%':
                    actualChar = encodedURI.charAt(++i);
                    int hb = (Character.isDigit(actualChar) ? actualChar - '0' : 10 + Character.toLowerCase(actualChar) - 'a') & 0xF;
                    actualChar = encodedURI.charAt(++i);
                    int lb = (Character.isDigit(actualChar) ? actualChar - '0' : 10 + Character.toLowerCase(actualChar) - 'a') & 0xF;
                    bytePattern = (hb << 4) | lb;
                    break;
                default:
                    bytePattern = actualChar;
            }

            // Trace for "%EA%B0%80": 0xEA sets sumb 0xA and more 2, 0xB0 makes sumb 0x2B0, and
            // 0x80 makes 0xAC00 with more 0, which appends '가'.
            if ((bytePattern & 0xc0) == 0x80) { // 10xxxxxx
                sumb = (sumb << 6) | (bytePattern & 0x3f);
                if (--more == 0) {
                    if (Character.isSupplementaryCodePoint(sumb)) {
                        buffer.appendCodePoint(sumb);
                    } else {
                        buffer.append((char) sumb);
                    }
                }
            } else if ((bytePattern & 0x80) == 0x00) { // 0xxxxxxx
                buffer.append((char) bytePattern);
            } else if ((bytePattern & 0xe0) == 0xc0) { // 110xxxxx
                sumb = bytePattern & 0x1f;
                more = 1;
            } else if ((bytePattern & 0xf0) == 0xe0) { // 1110xxxx
                sumb = bytePattern & 0x0f;
                more = 2;
            } else if ((bytePattern & 0xf8) == 0xf0) { // 11110xxx
                sumb = bytePattern & 0x07;
                more = 3;
            } else if ((bytePattern & 0xfc) == 0xf8) { // 111110xx
                sumb = bytePattern & 0x03;
                more = 4;
            } else {// 1111110x
                sumb = bytePattern & 0x01;
                more = 5;
            }
        }

        return buffer.toString();
    }
    
    public static String makeUrlToLink(String content) {
        String str = "(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))";
        Pattern patt = Pattern.compile(str);
        
        Matcher m = patt.matcher(content);
        
        return m.replaceAll("<a href=\"$1\">$1</a>");
    }
    
    /**
     * Returns the length when no character is a letter, so "12ab" gives 2 and "123" gives 3.
     */
    public static int getFirstIndexOfLetter(String aStr) {
        for (int i = 0; i < aStr.length(); i++) {
            if (Character.isLetter(aStr.charAt(i))) return i;
        }
        
        return aStr.length();
    }
    

    /**
     * 24시간 타입의 시간문자열을 12시간 타입으로 변환
     */
    public static String get12HourTimeStr(int aHour, int aMinutes) {
        String meridiem = aHour < 12 ? "오전" : "오후";
        // Hour 0 becomes 12 with "오전", 12 stays 12 with "오후", and 13:05 gives "오후 01:05".
        aHour = aHour > 12 ? aHour - 12 : aHour;
        aHour = aHour == 0 ? 12 : aHour;
        
        return String.format("%s %02d:%02d", meridiem, aHour, aMinutes);
    }
    
    /**
     * @param aInt
     * @return if length <= 2 : aInt.toString() <br/>
     *         if length > 2 : "99+"
     */
    public static String getMaxCount(int aInt) {
        String str = String.valueOf(aInt);
        
        // The length includes the sign, so -5 stays "-5" but -15 becomes "99+".
        return getMaxText(str, 2, "9", "+");
    }
    
    public static String getMaxText(String aText, int len, String replacement, String suffix) {
        if (aText.length() > len) {
            // replacement is a regex replacement string, so '$' and backslash are special in it.
            // "1234" with len 2 gives "99+".
            return aText.substring(0, len).replaceAll("(.)", replacement) + suffix;
        }
        
        return aText;
    }
    
    public static String getEllipsizeToastFolder(String aText) {
        return getEllipsize(aText, 4, "..");
    }
    
    public static String getEllipsizeToastEMail(String aText) {
        return getEllipsize(aText, 8, "..");
    }
    
    public static void removeComposingSpans(Spannable spannable) {
        Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);

        for (Object span: spans) {
            int s = spannable.getSpanFlags(span);
            if ((s & Spanned.SPAN_COMPOSING) > 0) {
                spannable.removeSpan(span);
            }
        }
    }

    /**
     * Null or blank input is returned as is, and "Calendar" with len 4 and ".." gives "Cale..".
     */
    public static String getEllipsize(String sourceStr, int len, String postfix) {
        if (!isEmpty(sourceStr) && (sourceStr.length() > len)) {
            return sourceStr.substring(0, len) + postfix;
        }
        
        return sourceStr;
    }
    
    public static String removeDefaultWhiteSpaceInContent(String content) {
        final String defaultWhiteSpace = "&#160;<br>\n";
        final int maxIteration = 5;
        
        // Removes at most five trailing copies, so content ending with seven copies keeps two.
        // Null content throws.
        for (int i = 0; i < maxIteration; ++i) {
            if (content.endsWith(defaultWhiteSpace)) {
                content = content.substring(0, content.lastIndexOf(defaultWhiteSpace));
            }
        }
        
        return content;
    }

    public static String toHtml(Editable text) {
        return toHtml(Html.toHtml(text));
    }

    public static String toHtml(String html){
        // The non-greedy DOTALL match takes each paragraph's inner text across line breaks. Each
        // piece gets "<br><br>" and a newline inside a single <p>, so '<p dir="ltr">a</p><p>b</p>'
        // yields a and b each followed by the breaks. Text outside paragraphs is dropped, and
        // input with none gives "<p></p>".
        Matcher matcher = Pattern.compile("<p.*?>(.*?)</p>", Pattern.DOTALL).matcher(html);

        StringBuffer buf = new StringBuffer();
        buf.append("<p>");
        while(matcher.find()) {
            buf.append(matcher.group(1) + "<br><br>\n");
        }
        buf.append("</p>");

        return buf.toString();
    }
    
    public static long[] stringArrayToLongArray(String[] sa) {
        long[] la = null;
        // Null or empty input returns null rather than an empty array, and a non-numeric element
        // throws NumberFormatException.
        if (sa != null && sa.length != 0) {
            la = new long[sa.length];
            for (int i = 0; i < sa.length; i++) la[i] = Long.valueOf(sa[i]);
        }
        return la;
    }
}
