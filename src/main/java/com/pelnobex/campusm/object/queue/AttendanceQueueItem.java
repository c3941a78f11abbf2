/*
 * Builds one ContentValues that DataHelper inserts as an attendance row and BeaconServiceHelper
 * sends field by field as a form. The setters change only these in-memory values, not a row
 * already inserted.
 */
package com.pelnobex.campusm.object.queue;

import android.content.ContentValues;

/** An attendance check-in: its values are both the stored row and the server payload. */
public class AttendanceQueueItem {

	/** The stored columns, in the constructor's order. */
	public static final String COLUMNS = "profileId, personId, orgCode, checkInOut, timestamp, checkInType, locCode,"
			+ " deviceToken, lat, lng, eventRef, startTime, endTime, calendarDescription, uploaded, viaBeacon, validUntil,"
			+ " accuracy, place, calendarTitle, calendarStart, calendarEnd, wasQueued, retries, errorMessage";

	public final ContentValues values = new ContentValues();

	public AttendanceQueueItem(int profileId, String personId, String orgCode, int checkInOut, long timestamp,
			int checkInType, String locCode, String deviceToken, double lat, double lng,
			String eventRef, long startTime, long endTime, String calendarDescription,
			boolean uploaded, boolean viaBeacon, long validUntil, int accuracy, String place,
			String calendarTitle, long calendarStart, long calendarEnd, boolean wasQueued,
			int retries, String errorMessage) {
		// Values are boxed in COLUMNS order, and names[i] must name v[i], so a new field goes into
		// both at the same position. COLUMNS splits into exactly 25 names only while every
		// separator is a comma and one space.
		Object[] v = {profileId, personId, orgCode, checkInOut, timestamp, checkInType, locCode, deviceToken, lat, lng,
				eventRef, startTime, endTime, calendarDescription, uploaded, viaBeacon, validUntil, accuracy, place,
				calendarTitle, calendarStart, calendarEnd, wasQueued, retries, errorMessage};
		String[] names = COLUMNS.split(", ");
		// SQLite stores the booleans as 1 or 0, which FragmentHolder and the tests compare
		// against. The form sends the same booleans as true or false.
		for (int i = 0; i < v.length; i++) values.putObject(names[i], v[i]);
	}

	public void setWasQueued(boolean wasQueued) {
		values.put("wasQueued", wasQueued);
	}

	public void setUploaded(boolean uploaded) {
		values.put("uploaded", uploaded);
	}

	public String getCalendarDescription() {
		return values.getAsString("calendarDescription");
	}

	public String getCalendarTitle() {
		return values.getAsString("calendarTitle");
	}
}
