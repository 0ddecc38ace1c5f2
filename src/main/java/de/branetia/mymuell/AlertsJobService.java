/*
 * Keeps today's reminder alarms rebuilt from the saved event list through a persisted periodic
 * job. setupAlarms, called directly or from onStartJob, does its work on a new thread. It cancels
 * request codes 0 to 50, parses the "_dates" preference string, schedules the events falling
 * today, and then schedules the job again.
 */
package de.branetia.mymuell;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

public class AlertsJobService extends JobService {

  private static final int JOB_ID = 123;

  public static void setupAlarms(final Context context) {
    Context appContext = context.getApplicationContext();
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                SharedPreferences preferences =
                    appContext.getSharedPreferences(
                        appContext
                            .getResources()
                            .getString(R.string.preferences_name),
                        MODE_PRIVATE);

                AlarmHelper.removeScheduledNotifications(appContext);

                try {
                  // A missing preference yields an empty array. Invalid JSON is only logged, and
                  // scheduleJob below still runs.
                  JSONArray dates = new JSONArray(preferences.getString("_dates", "[]"));
                  AlarmHelper.createScheduledNotificationsForToday(appContext, dates);
                } catch (Exception e) {
                  Log.e("STARTUPDATES", e.getMessage());
                }
                scheduleJob(appContext);
              }
            })
        .start();
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    Log.d("JobService", "onStartJob");
    setupAlarms(this);
    // Returning true tells JobScheduler the work goes on after this method returns, on the thread
    // that setupAlarms starts.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    Log.d("JobService", "onStopJob");
    return true;
  }

  public static void scheduleJob(Context appContext) {
    Log.d("JobService", "scheduleJob");
    ComponentName serviceName = new ComponentName(appContext, AlertsJobService.class);
    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
    // 14 * 60 * 1000 gives an 840000 ms, or 14-minute, period. Because JOB_ID is fixed, scheduling
    // again replaces the existing job instead of adding one.
    builder.setPeriodic(14 * 60 * 1000);
    builder.setPersisted(true);
    JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
    if (jobScheduler != null) jobScheduler.schedule(builder.build());
  }
}
