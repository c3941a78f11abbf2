/*
 * Parses server timestamps in SERVER_FORMAT, whose XXX accepts an offset such as +01:00 or Z, into
 * a Calendar in the default zone. Unparsable text throws IllegalArgumentException carrying that
 * text.
 */
package com.pelnobex.campusm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {

	/** The form of the campus server's times. */
	public static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	public static Calendar getCalFromString(String s) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat(SERVER_FORMAT, Locale.UK).parse(s));
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
		return cal;
	}
}
