/*
 * Background job that refreshes the cached pocket guide and records its last download. scheduleJob
 * keeps the application in a static field and schedules one run within 500 ms to 10 s, so it must
 * be called before the job runs. The pgDownloading flag on cmApp stops overlapping runs. On
 * success a last-download row is written with the server's update time and today's date.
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

public class PocketGuideUpdateAndroidJob extends Job {

    public static final String  TAG = "job_update_pocketguide";
    static cmApp                app = null;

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
      // Skips the run while another pocket guide download is active or before scheduleJob has
      // stored the application.
      if(cmApp.pgDownloading.isDownloading() || app == null)
        return null;
      cmApp.pgDownloading.setDownloading(true);
      boolean success = app.getCachedPocketGuide();
      cmApp.pgDownloading.setDownloading(false);

      if(success) {
        DateFormat  dateTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
        Date        date = DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated")).getTime();
        String dateStr = dateTimeFormat.format(date);
        DateFormat  dayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
        String todaysDate = dayFormat.format(Calendar.getInstance().getTime());

        // The date string comes from latestPocketGuideLastUpdated in startup data, formatted the
        // same way as in the map job.
        app.dh.insertLastDownload(app.profileId, dateStr, todaysDate,DataHelper.getDatabaseString(app.getString(R.string.lp_pocketGuide)));
      } else {
        // A failed download writes no last-download row.
        return Result.FAILURE;
      }
      return Result.SUCCESS;
    }

}
