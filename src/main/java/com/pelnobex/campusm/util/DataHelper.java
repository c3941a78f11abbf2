/*
 * Owns campus.db, whose five tables are created at version 1, with readers and writers for
 * calendar classes, per-profile locations, attendance rows, the upload queue and the last-download
 * record. The static helpers turn a template holding {className}, {startTime}, {endTime} and
 * {place} into notification text. They take the values from a CalendarItem plus its location, or
 * from an AttendanceQueueItem.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** The app's database, and the text helpers that fill its strings. */
public class DataHelper extends SQLiteOpenHelper {

	public DataHelper(Context context) {
		super(context, "campus.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calendar (eventRef TEXT PRIMARY KEY, desc1 TEXT, locCode TEXT, start INTEGER, end INTEGER)");
		db.execSQL("CREATE TABLE locations (profileId INTEGER, locRef TEXT, desc TEXT, lat REAL, lng REAL)");
		// The attendance columns carry no declared types, so each keeps whatever it was given. _id
		// is the rowid alias and normally rises with each insert, which gives FragmentHolder its
		// newest-first order.
		db.execSQL("CREATE TABLE attendance (_id INTEGER PRIMARY KEY, " + AttendanceQueueItem.COLUMNS + ")");
		db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY, type INTEGER, itemId INTEGER, time INTEGER)");
		db.execSQL("CREATE TABLE lastDownload (profileId INTEGER, name TEXT, lastUpdated TEXT, downloadedOn TEXT, PRIMARY KEY (profileId, name))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/** The class with that eventRef, or null. */
	public CalendarItem getCalendarItemFromEventRef(String eventRef) {
		try (Cursor c = getReadableDatabase().rawQuery(
				"SELECT desc1, locCode, start, end FROM calendar WHERE eventRef = ?", new String[]{eventRef})) {
			return c.moveToFirst() ? new CalendarItem(eventRef, c.getString(0), c.getString(1),
					new Date(c.getLong(2)), new Date(c.getLong(3))) : null;
		}
	}

	/** The location's columns by name; empty when it is unknown. */
	public HashMap<String, Object> getLocationFromLocRef(int profileId, String locRef) {
		HashMap<String, Object> loc = new HashMap<>();
		// Every value is read with getString, so lat and lng come back as text. When several rows
		// match, only the first is used.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM locations WHERE profileId = ? AND locRef = ?",
				new String[]{String.valueOf(profileId), locRef})) {
			if (c.moveToFirst())
				for (int i = 0; i < c.getColumnCount(); i++) loc.put(c.getColumnName(i), c.getString(i));
		}
		return loc;
	}

	/** Puts the downloaded locations in place of the profile's earlier ones. */
	public void replaceLocations(int profileId, JSONArray locations) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction covers the delete and the inserts. If a later entry lacks a field, the
		// JSONException skips setTransactionSuccessful, and endTransaction then rolls back the
		// delete as well, leaving the old locations in place.
		db.beginTransaction();
		try {
			db.delete("locations", "profileId = ?", new String[]{String.valueOf(profileId)});
			for (int i = 0; i < locations.length(); i++) {
				JSONObject l = locations.getJSONObject(i);
				db.execSQL("INSERT INTO locations VALUES (?, ?, ?, ?, ?)",
						new Object[]{profileId, l.getString("locRef"), l.getString("desc"), l.getDouble("lat"), l.getDouble("lng")});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public long insertAttendanceQueueItem(AttendanceQueueItem item) {
		// Returns the new _id, or -1 when SQLite rejects the insert.
		return getWritableDatabase().insert("attendance", null, item.values);
	}

	public long insertQueueItem(QueueItem item) {
		return getWritableDatabase().insert("queue", null, item.values);
	}

	/** One row per profile and name: the newest replaces the older. */
	public void insertLastDownload(int profileId, String lastUpdated, String downloadedOn, String name) {
		// VALUES follows the table order profileId, name, lastUpdated, downloadedOn, not this
		// method's parameter order.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO lastDownload VALUES (?, ?, ?, ?)",
				new Object[]{profileId, name, lastUpdated, downloadedOn});
	}

	public static String getATMString(String template, CalendarItem item, cmApp app) {
		// An unknown locCode yields a null desc, which fill writes as the text null.
		return fill(template, item.getDesc1(), item.getStart().getTime(), item.getEnd().getTime(),
				(String) app.dh.getLocationFromLocRef(app.profileId, item.getLocCode()).get("desc"));
	}

	public static String getATMString(String template, AttendanceQueueItem item, cmApp app) {
		return fill(template, item.getCalendarTitle(), item.values.getAsLong("startTime"),
				item.values.getAsLong("endTime"), item.values.getAsString("place"));
	}

	private static String fill(String template, String className, long start, long end, String place) {
		// For example, "{className} {startTime} - {endTime} {place}" with Maths, two times and
		// Room 2 gives "Maths 09:00 - 10:00 Room 2". Every occurrence of a placeholder is
		// replaced. A null className throws NullPointerException, while a null place becomes the
		// text null.
		return template.replace("{className}", className).replace("{startTime}", time(start))
				.replace("{endTime}", time(end)).replace("{place}", String.valueOf(place));
	}

	/** A time of day as HH:mm. */
	public static String time(long ms) {
		// Formats in the device's default time zone, so time(0) depends on that zone. A new
		// formatter per call means nothing is shared between threads.
		return new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(ms));
	}

	/** The text as the database keeps it: null as empty. */
	public static String getDatabaseString(String text) {
		return text == null ? "" : text;
	}
}
