/*
 * Sets up process-wide state when the app starts: settings, the signed-in identity, the database
 * helper, a GPS listener and the two android-job jobs. Each download method fetches
 * serverUrl/<name> as a JSON object holding data and lastUpdated. It stores the data, records
 * lastUpdated in startupData, and returns false on any failure instead of throwing.
 */
package com.pelnobex.campusm;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.util.DataHelper;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

/** The Application: settings, database, location and the scheduled update jobs. */
public class cmApp extends Application {

	/**
	 * The instances are static, so every thread and job in the process sees the same flag.
	 * volatile makes a set on one thread visible to readers on another.
	 */
	public static class DownloadState {
		private volatile boolean downloading;
		public boolean isDownloading() { return downloading; }
		public void setDownloading(boolean d) { downloading = d; }
	}

	public static final DownloadState locDownloading = new DownloadState(), pgDownloading = new DownloadState();
	/**
	 * Null until the first GPS fix, then written on the main thread by the listener registered in
	 * onCreate.
	 */
	public static volatile Location currentLocation;

	public final Properties defaults = new Properties();
	public final HashMap<String, String> startupData = new HashMap<>();
	public DataHelper dh;
	public int profileId;
	public String personId, deviceToken;

	@Override
	public void onCreate() {
		super.onCreate();
		// A missing asset throws here and stops the app's start. A missing or non-numeric
		// profileId does the same below, since parseInt then gets null or bad text.
		try (InputStream in = getAssets().open("defaults.properties")) {
			defaults.load(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The signed-in profile comes from the settings: the sign-in service isn't rebuilt.
		profileId = Integer.parseInt(defaults.getProperty("profileId"));
		personId = defaults.getProperty("personId");
		deviceToken = defaults.getProperty("deviceToken");
		dh = new DataHelper(this);
		// Asks for fixes every 10 seconds with no minimum distance, delivered on the main looper.
		try {
			((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 10000L, 0f, l -> currentLocation = l, Looper.getMainLooper());
		} catch (SecurityException e) {
			// no location permission: check-ins go without a fix
		}
		// Returning null tells android-job that this creator doesn't handle the tag.
		JobManager.create(this).addJobCreator(tag -> LocationUpdateAndroidJob.TAG.equals(tag) ? new LocationUpdateAndroidJob()
				: PocketGuideUpdateAndroidJob.TAG.equals(tag) ? new PocketGuideUpdateAndroidJob() : null);
		LocationUpdateAndroidJob.scheduleJob(this);
		PocketGuideUpdateAndroidJob.scheduleJob(this);
	}

	public static String getOrgCode(cmApp app) {
		return app.defaults.getProperty("orgCode");
	}

	/** Downloads the locations into the database. They are the map positions, so both share one time. */
	public boolean getCachedMapPositions(Context context) {
		try {
			JSONObject o = download("locations");
			// Locations are replaced before lastUpdated is read, so a reply without lastUpdated
			// still replaces them yet returns false.
			dh.replaceLocations(profileId, o.getJSONArray("data"));
			startupData.put("latestLocationsLastUpdated", o.getString("lastUpdated"));
			startupData.put("latestMapsLastUpdated", o.getString("lastUpdated"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Downloads the pocket guide and caches it as a file. */
	public boolean getCachedPocketGuide() {
		try {
			JSONObject o = download("pocketguide");
			// MODE_PRIVATE without append truncates the file, so each download overwrites the
			// cached guide.
			try (FileOutputStream out = openFileOutput("pocketguide.json", MODE_PRIVATE)) {
				out.write(o.getJSONArray("data").toString().getBytes("UTF-8"));
			}
			startupData.put("latestPocketGuideLastUpdated", o.getString("lastUpdated"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private JSONObject download(String name) throws Exception {
		try (InputStream in = new URL(defaults.getProperty("serverUrl") + "/" + name).openStream()) {
			// The \\A delimiter makes the whole body one token. An empty body throws, and the
			// callers turn that into false.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
