/*
 * Runs cmApp's check-in, screen and job code under Robolectric against the HTTP server at the
 * settings' serverUrl. Check-ins are driven by broadcasting the BeaconReceiver actions and idling
 * the main looper. Results are read from the notification shadow, the database, the server's
 * /checkins list and the built FragmentHolder view. Jobs run directly through android-job's
 * JobProxy.Common.
 */
package com.pelnobex.campusm;

import static com.pelnobex.campusm.receiver.BeaconReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.*;
import com.evernote.android.job.util.JobCat;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.scheduledjobs.*;
import com.pelnobex.campusm.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.*;

/** Needs the stand-in campus server (stubs/CampusServer.java) running. */
@RunWith(RobolectricTestRunner.class)
public class CampusAppTest {

	/**
	 * Robolectric builds a fresh cmApp for each test and runs its onCreate, so settings, dh and
	 * the scheduled jobs exist before setUp.
	 */
	cmApp app = (cmApp) RuntimeEnvironment.getApplication();
	boolean changed;

	@Before
	public void setUp() {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changed = true;
			}
		}, new IntentFilter("_checkinChange"));
		// The flows look SCI2 up under app.profileId, so Room 2 appears only when the settings
		// give profileId 1.
		app.dh.getWritableDatabase().execSQL("INSERT INTO locations VALUES (1, 'SCI2', 'Room 2', 0, 0)");
	}

	/** android-job keeps its manager and proxies in statics that outlive the test's app. */
	@After
	public void resetJobs() throws Exception {
		java.lang.reflect.Field instance = JobManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		for (JobApi api : JobApi.values()) api.invalidateCachedProxy();
	}

	void send(String action, String extra, String value) {
		app.sendBroadcast(new Intent(action).putExtra(extra, value));
		// Robolectric queues broadcasts on the main looper, and idle delivers them before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks in to a class that ends in endsIn ms; waits for the task. */
	void checkIn(long endsIn) throws Exception {
		long now = System.currentTimeMillis();
		// The class began an hour ago. eventRef is the calendar's key, so this can run only once
		// per test.
		app.dh.getWritableDatabase().execSQL("INSERT INTO calendar VALUES ('EV1', 'Maths', 'SCI2', ?, ?)",
				new Object[]{now - 3600000, now + endsIn});
		send(ACTION_CHECKIN, EXTRA_EVENT_REF, "EV1");
		// Waits up to 100 × 50 ms for _checkinChange, idling each time so results posted to the
		// main looper arrive. Classes ending within 10 minutes are expected to be refused, so for
		// them there is nothing to wait for.
		for (int i = 0; i < 100 && !changed && endsIn > 600000; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	String notification() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9920);
		// Gives "title|text", or null when no notification with that id is showing.
		return n == null ? null : n.extras.get(Notification.EXTRA_TITLE) + "|" + n.extras.get(Notification.EXTRA_TEXT);
	}

	String query(String sql) {
		try (android.database.Cursor c = app.dh.getReadableDatabase().rawQuery(sql, null)) {
			// Returns the first column of the first row, or null when there are no rows. Since _id
			// is never null, a null from SELECT * means the table is empty.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	TextView screen(Intent intent) {
		Activity a = Robolectric.buildActivity(FragmentHolder.class, intent).setup().get();
		return (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void checkIn_sendsStoresNotifiesAndBroadcasts() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.13);
		// The fix is delivered to the listener cmApp registered, so currentLocation carries these
		// coordinates into the payload.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		checkIn(3600000);
		assertTrue(changed);
		String last = new Scanner(new URL(app.defaults.getProperty("serverUrl") + "/checkins").openStream())
				.useDelimiter("\\A").next().replaceAll("(?s).*\n", "");
		for (String field : new String[]{"eventRef=EV1&", "personId=P1001", "lat=51.5&", "lng=-0.13&"})
			assertTrue(last, last.contains(field));
		long now = System.currentTimeMillis();
		assertEquals("Maths - Maths|Your attendance has been registered for " + DataHelper.time(now - 3600000)
				+ " - " + DataHelper.time(now + 3600000) + " Room 2", notification());
		assertEquals("1", query("SELECT uploaded FROM attendance"));
	}

	@Test
	public void checkIn_serverDown_queuesItem() throws Exception {
		// Port 1 refuses connections, so sending throws and the item is expected to be queued:
		// wasQueued 1, and a queue row of type 1 pointing at attendance _id 1.
		app.defaults.setProperty("serverUrl", "http://localhost:1");
		checkIn(3600000);
		assertTrue(notification().endsWith("|You are checked in. Your attendance will be uploaded later."));
		assertEquals("1", query("SELECT wasQueued FROM attendance"));
		assertEquals("1 1", query("SELECT type || ' ' || itemId FROM queue"));
	}

	@Test
	public void checkIn_refused_storedWithoutNotification() throws Exception {
		// An empty personId makes the server answer 400, which maps to 0, so the row stays with
		// uploaded 0.
		app.personId = "";
		checkIn(3600000);
		assertNull(notification());
		assertEquals("0", query("SELECT uploaded FROM attendance"));
	}

	@Test
	public void checkIn_windowClosedOrUnknown_sendsNothing_andNotNowDismisses() throws Exception {
		send(ACTION_CHECKIN, EXTRA_EVENT_REF, "UNKNOWN");
		assertNull(notification());
		checkIn(300000);
		assertEquals("Check-in window closed for  Maths|You can not longer check into Maths as the checkin window has closed", notification());
		assertNull(query("SELECT * FROM attendance"));
		send(ACTION_NOT_NOW, "", "");
		assertNull(notification());
	}

	@Test
	public void touchpoint_opensLocation() {
		send(ACTION_TOUCHPOINT, EXTRA_LOC_REF, "SCI2");
		assertEquals("Room 2", screen(shadowOf(app).getNextStartedActivity()).getText().toString());
	}

	@Test
	public void beaconScreen_listsCheckIns_andRefreshes() throws Exception {
		// Art gets _id 1 and Law _id 2, so the newest-first list starts with Law. The later Maths
		// check-in becomes _id 3 and reaches the open screen through its receiver.
		app.dh.getWritableDatabase().execSQL("INSERT INTO attendance (calendarTitle, startTime, endTime, uploaded)"
				+ " VALUES ('Art', 0, 0, 1), ('Law', 0, 0, 0)");
		TextView text = screen(BeaconHelper.getBeaconIntent(app));
		// Built with DataHelper.time rather than a literal, because 0 ms formats differently
		// across time zones.
		String zero = DataHelper.time(0) + " - " + DataHelper.time(0);
		assertEquals("Law " + zero + " waiting to upload\nArt " + zero + " sent", text.getText().toString());
		checkIn(3600000);
		assertTrue(text.getText().toString(), text.getText().toString().matches("Maths .* sent\nLaw .*\nArt .*"));
	}

	/** Runs cmApp's request for tag as android-job's service does. */
	Job.Result runJob(String tag) {
		JobProxy.Common common = new JobProxy.Common(app, new JobCat(tag),
				JobManager.instance().getAllJobRequestsForTag(tag).iterator().next().getJobId());
		return common.executeJobRequest(common.getPendingRequest(true, true), null);
	}

	void assertLastDownload(String name, String file) {
		// Expects lastUpdated as the data file's modification time in dd MMM yyyy HH:mm, and
		// downloadedOn as today's date. The paths are relative, so the tests run from the project
		// folder.
		assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm|", Locale.UK).format(new File(file).lastModified())
						+ new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(new Date()),
				query("SELECT lastUpdated || '|' || downloadedOn FROM lastDownload WHERE name = '" + name + "'"));
	}

	@Test
	public void locationJob_downloadsLocations() {
		assertEquals(Job.Result.SUCCESS, runJob(LocationUpdateAndroidJob.TAG));
		assertEquals("Main Library", app.dh.getLocationFromLocRef(1, "LIB").get("desc"));
		assertLastDownload("Map", "stubs/data/locations.json");
		assertLastDownload("Location", "stubs/data/locations.json");
	}

	@Test
	public void pocketGuideJob_cachesGuide() {
		assertEquals(Job.Result.SUCCESS, runJob(PocketGuideUpdateAndroidJob.TAG));
		assertTrue(new File(app.getFilesDir(), "pocketguide.json").length() > 0);
		assertLastDownload("Pocket Guide", "stubs/data/pocketguide.json");
	}

	@Test
	public void jobs_skipWhileDownloading_andFailWhenServerDown() {
		cmApp.locDownloading.setDownloading(true);
		cmApp.pgDownloading.setDownloading(true);
		// With the flag already set, each job is expected to return null rather than a result.
		assertNull(runJob(LocationUpdateAndroidJob.TAG));
		assertNull(runJob(PocketGuideUpdateAndroidJob.TAG));
		cmApp.locDownloading.setDownloading(false);
		cmApp.pgDownloading.setDownloading(false);
		// The flags are static and outlive the test, so they are cleared here. Scheduling again
		// gives runJob a request to find for each tag.
		LocationUpdateAndroidJob.scheduleJob(app);
		PocketGuideUpdateAndroidJob.scheduleJob(app);
		app.defaults.setProperty("serverUrl", "http://localhost:1");
		assertEquals(Job.Result.FAILURE, runJob(LocationUpdateAndroidJob.TAG));
		assertEquals(Job.Result.FAILURE, runJob(PocketGuideUpdateAndroidJob.TAG));
		assertNull(query("SELECT * FROM lastDownload"));
	}
}
