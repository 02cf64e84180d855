package net.daum.android.solcalendar.caldav.resolvable;

import java.util.regex.Pattern;

/**
 * Cleans iCalendar text that servers and files get slightly wrong, before ical4j parses it.
 */
public class IcsPreParseResolver {

	private static final String BEGIN = "BEGIN:VCALENDAR";
	private static final String END = "END:VCALENDAR";
	/* CREATED / LAST-MODIFIED / DTSTAMP whose value is no iCalendar date(-time), e.g. 0000-00-00 */
	private static final Pattern BAD_STAMP = Pattern.compile(
			"(?im)^(CREATED|LAST-MODIFIED|DTSTAMP)(;[^:\\r\\n]*)?:(?!\\d{8}(T\\d{6}Z?)?\\r?$)[^\\r\\n]*\\r?\\n");

	/* keeps BEGIN:VCALENDAR..END:VCALENDAR (drops a BOM and text around it), CRLF line ends */
	public static String resolve(String ics) {
		if (ics == null)
			return null;
		String upper = upperSameLength(ics);
		int begin = upper.indexOf(BEGIN);
		int end = upper.lastIndexOf(END);
		if (begin >= 0 && end > begin)
			ics = ics.substring(begin, end + END.length());
		ics = ics.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n") + "\r\n";
		return BAD_STAMP.matcher(ics).replaceAll("");
	}

	/* upper-cases char by char, so indices stay those of the original text */
	private static String upperSameLength(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] = Character.toUpperCase(c[i]);
		return new String(c);
	}
}
