/*
 * Checks reminders from end to end. Bridge calls store the dates and start SetAlarmsService, and
 * the service schedules one alarm per future date next to an alarm with request code 100. Alarms,
 * pushes and the simulation calls show notifications that open MainActivity at a url, while job
 * 123 gets scheduled. Each test reads the alarms, the pending job and the notifications back
 * through Robolectric shadows of the system services.
 */
package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.branetia.mymuell.alarm.AlarmReceiver;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void useThisTestsAlarmManager() throws Exception {
    // AlarmHelper keeps the AlarmManager of the first application that it saw.
    Field cached = AlarmHelper.class.getDeclaredField("alarmManager");
    cached.setAccessible(true);
    // The field is static, so set takes a null instance and clears it, and no test reuses an
    // earlier test's manager.
    cached.set(null, null);
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  /** Request code of each scheduled alarm, with its trigger time. */
  private Set<String> alarmCodes() {
    // A sorted set of "code@time" strings lets the tests compare alarms regardless of their order.
    Set<String> codes = new TreeSet<>();
    for (ScheduledAlarm alarm : alarms()) {
      codes.add(shadowOf(alarm.operation).getRequestCode() + "@" + alarm.triggerAtTime);
    }
    return codes;
  }

  private static String event(long timestamp, String message, String date) throws Exception {
    return new JSONObject().put("timestamp", timestamp).put("message", message).put("date", date).toString();
  }

  private boolean jobScheduled() {
    return app.getSystemService(JobScheduler.class).getPendingJob(123) != null;
  }

  private Notification onlyNotification() {
    List<Notification> shown =
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    // Exactly one notification must be showing, so tests cancel earlier ones before a second
    // check.
    assertEquals(1, shown.size());
    return shown.get(0);
  }

  private void assertNotification(String title, String text, String url) {
    Notification notification = onlyNotification();
    assertEquals("MyMuellDefault", notification.getChannelId());
    assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
    Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals(url, opens.getStringExtra("url"));
  }

  private long updateAlarmTime() {
    // Request code 100 marks the alarm that survives clearDates; its trigger time is read back
    // rather than predicted.
    for (ScheduledAlarm alarm : alarms()) {
      if (shadowOf(alarm.operation).getRequestCode() == 100) return alarm.triggerAtTime;
    }
    throw new AssertionError("no update alarm");
  }

  @Test
  public void addDatesSchedulesTheFutureDatesAndClearDatesRemovesThem() throws Exception {
    long now = System.currentTimeMillis();
    // The events lie one day ahead, one day past and two days ahead, and only the two future ones
    // get alarms.
    String dates = "[" + event(now + DAY, "Restm\u00fcll", "2026-12-14") + ","
        + event(now - DAY, "Papier", "2026-12-10") + "," + event(now + 2 * DAY, "Bio", "2026-12-15") + "]";
    MainActivity activity = Page.start("home");

    Page.call(activity, "addDates", dates);
    // The dates are stored as given and compared through JSONArray.toString so that the formatting
    // matches.
    assertEquals(new JSONArray(dates).toString(), Page.prefs().getString("_dates", null));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SetAlarmsService.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("clearFirst", false));

    // onHandleIntent is called directly, so the alarms are set before the assertions run.
    Robolectric.buildService(SetAlarmsService.class, started).create().get().onHandleIntent(started);
    // Codes 0 and 2 match the future events' positions in the array; the past event at position 1
    // gets none.
    assertEquals(
        Set.of("0@" + (now + DAY), "2@" + (now + 2 * DAY), "100@" + updateAlarmTime()), alarmCodes());

    Page.call(activity, "clearDates", "{}");
    assertEquals("[]", Page.prefs().getString("_dates", null));
    // clearDates empties the stored list and removes the date alarms but keeps the code 100 alarm.
    assertEquals(Set.of("100@" + updateAlarmTime()), alarmCodes());
  }

  @Test
  public void anAlarmWithAMessageShowsItsDayAndEveryAlarmSchedulesTheJob() throws Exception {
    MainActivity.createNotificationChannel(app);
    // send() fires the PendingIntent an alarm would fire, and idling the main looper lets its
    // delivery run.
    AlarmHelper.createPendingIntent(app, 7, "Gelbe Tonne", "2026-12-14").send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotification(app.getString(R.string.app_name), "Gelbe Tonne", "calendar/day/2026-12-14");
    assertTrue(jobScheduled());

    app.getSystemService(JobScheduler.class).cancelAll();
    app.getSystemService(NotificationManager.class).cancelAll();
    // An alarm broadcast with no message and no date shows nothing but still schedules the job.
    app.sendBroadcast(new Intent(app, AlarmReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    assertTrue(jobScheduled());
  }

  @Test
  public void theDailyJobSchedulesOnlyTodaysDates() throws Exception {
    Calendar midnight = Calendar.getInstance();
    midnight.add(Calendar.DAY_OF_MONTH, 1);
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 0);
    midnight.set(Calendar.MILLISECOND, 0);
    // An event at midnight still counts for the day before it.
    long today = midnight.getTimeInMillis();
    // today holds the coming midnight; the noon event, half a day later, lies past it and must get
    // no alarm, leaving only code 0 at midnight.
    Page.prefs().edit().putString("_dates",
        "[" + event(today + DAY / 2, "Bio", "tomorrow") + "," + event(today, "Papier", "today") + "]").commit();

    AlertsJobService.setupAlarms(app);
    // The job may be scheduled after setupAlarms returns, so the loop waits up to five seconds for
    // it.
    for (long end = System.nanoTime() + 5_000_000_000L; !jobScheduled() && System.nanoTime() < end; ) {
      Thread.sleep(10);
    }

    assertTrue(jobScheduled());
    assertEquals(Set.of("0@" + today, "100@" + updateAlarmTime()), alarmCodes());
  }

  @Test
  public void aPushShowsItsNotificationWithOrWithoutUrl() {
    MainActivity.createNotificationChannel(app);
    Intent push = new Intent(app, GcmBroadcastReceiver.class)
        .putExtra("title", "Hinweis").putExtra("message", "Abfuhr verschoben").putExtra("url", "news/1");
    // GcmBroadcastReceiver is built and started as a service; startCommand passes flags 0 and
    // start id 1.
    Robolectric.buildService(GcmBroadcastReceiver.class, push).create().startCommand(0, 1);
    assertNotification("Hinweis", "Abfuhr verschoben", "news/1");
    assertTrue(jobScheduled());

    onlyNotification().contentIntent.cancel(); // opened, so the next push makes a new one
    // Without a url, the notification's intent carries no url extra.
    push.removeExtra("url");
    Robolectric.buildService(GcmBroadcastReceiver.class, push).create().startCommand(0, 2);
    assertNotification("Hinweis", "Abfuhr verschoben", null);
  }

  @Test
  public void simAlarmAndSimPNShowTheirNotifications() {
    MainActivity activity = Page.start("home");
    Page.call(activity, "simAlarm", "{\"message\":\"Papier\",\"date\":\"2026-12-15\"}");
    assertNotification(app.getString(R.string.app_name), "Papier", "calendar/day/2026-12-15");

    // The notifications are cleared between the two calls so that onlyNotification sees just the
    // push.
    app.getSystemService(NotificationManager.class).cancelAll();
    Page.call(activity, "simPN", "{\"message\":\"Neu\",\"url\":\"news/2\",\"title\":\"Hinweis\"}");
    assertNotification("Hinweis", "Neu", "news/2");
  }
}
