/*
 * Background job that refreshes cached map and location data and records when each was last
 * downloaded. scheduleJob stores the application in a static field and schedules one run within
 * 500 ms to 10 s, and onRunJob relies on that field being set first. A shared downloading flag on
 * cmApp keeps a second run from starting while one is in progress.
 */
package com.pelnobex.campusm.scheduledjobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocationUpdateAndroidJob extends Job {

    public static final String  TAG = "job_update_locations";
    static                  cmApp app = null;

    public static void scheduleJob(cmApp application) {
      app = application;
      new JobRequest.Builder(TAG)
              .setExecutionWindow(500L, 10000L)
              .build()
              .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(Params params) {
      // Returns early, without touching the flag, when a download is already running or
      // scheduleJob never stored the application.
      if(cmApp.locDownloading.isDownloading() || app == null)
        return null;

      // The flag is raised only around the download, so other code checking it sees the busy
      // state.
      cmApp.locDownloading.setDownloading(true);
      boolean success = app.getCachedMapPositions(app.getApplicationContext());
      cmApp.locDownloading.setDownloading(false);

      if(success) {
        // Stored dates use day, short month, year and 24-hour time; the UK locale fixes the month
        // names.
        DateFormat  dateTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
        DateFormat  dayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
        Date        date;

        //Map
        date = DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated")).getTime();
        String locationsDate = dateTimeFormat.format(date);
        date = DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated")).getTime();
        String mapsDate = dateTimeFormat.format(date);
        String todaysDate = dayFormat.format(Calendar.getInstance().getTime());
        // Map row: the maps update time from startup data plus today's date.
        app.dh.insertLastDownload(app.profileId, mapsDate, todaysDate,DataHelper.getDatabaseString(app.getString(R.string.lp_map)));

        //Locations
        todaysDate = dayFormat.format(Calendar.getInstance().getTime());
        // Location row uses the locations update time formatted above.
        app.dh.insertLastDownload(app.profileId, locationsDate, todaysDate,DataHelper.getDatabaseString(app.getString(R.string.lp_location)));
      } else {
        return Result.FAILURE;
      }
      return Result.SUCCESS;
      }
}
