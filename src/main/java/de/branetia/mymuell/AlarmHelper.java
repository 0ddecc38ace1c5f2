/*
 * Schedules, cancels and posts the app's reminder notifications through AlarmManager and
 * NotificationManager. Events arrive as JSON arrays of objects with timestamp, message and date
 * fields. Each chosen event becomes an exact wake-up alarm whose broadcast PendingIntent targets
 * AlarmReceiver, is keyed by an integer request code, and carries message and date as extras.
 * Every batch call ends by arming one more alarm under request code 100 for just after the coming
 * midnight; cancelling only walks codes 0 to MAX_DATES - 1, so it leaves that alarm in place.
 */
package de.branetia.mymuell;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.branetia.mymuell.alarm.AlarmReceiver;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmHelper {

  /**
   * Exclusive upper bound on the request codes removeScheduledNotifications cancels, giving codes
   * 0 to 50.
   */
  public static final int MAX_DATES = 51;

  /**
   * Cached lazily by init; every method here that reads it calls init first, since it may still be
   * null.
   */
  private static AlarmManager alarmManager;

  private static void init(final Context context) {
    if (alarmManager == null) {
      alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
  }

  /**
   * A timestamp already in the past is silently skipped. Otherwise an exact RTC_WAKEUP alarm is
   * armed that may fire in idle mode, and scheduling again with the same request code replaces the
   * earlier alarm.
   */
  public static void createScheduledNotification(
      Context context, long timestamp, int iD, String message, String date) {
    init(context);

    // Only schedule alarms that are not in the past
    if (timestamp >= System.currentTimeMillis()) {
      final Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(TimeZone.getDefault());
      calendar.setTimeInMillis(timestamp);

      final PendingIntent pendingIntent =
          createPendingIntent(context, iD, message, date);

      alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

      Log.d("Alarm added", iD + " " + calendar.getTime());
    }
  }

  public static PendingIntent createPendingIntent(
      Context context, int iD, String message, String date) {
    return createPendingIntent(context, iD, message, date, null);
  }

  /**
   * Extras are added only for a non-null message, so the cancel path can rebuild a matching
   * PendingIntent without them. Extras play no part in PendingIntent matching, and
   * FLAG_UPDATE_CURRENT overwrites the extras of an existing one with this request code.
   */
  public static PendingIntent createPendingIntent(
      Context context, int iD, String message, String date, Intent intent) {
    if (intent == null) {
      intent = new Intent(context, AlarmReceiver.class);
    }
    if (message != null) {
      intent.putExtra("message", message);
      intent.putExtra("date", date);
    }
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(context, iD, intent, flags);
  }

  /**
   * Posts under id iD and replaces any notification shown with that id. Tapping it opens
   * MainActivity with the url extra through a one-shot PendingIntent.
   */
  public static void sendNotifiction(
      final Context context, String title, String message, String url, int iD) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notificationIntent = new Intent(context, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    Log.d("NOTIFIURL", String.valueOf(url));
    notificationIntent.putExtra("url", url);

    int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

    PendingIntent intent =
        PendingIntent.getActivity(context, iD, notificationIntent, flags);

    Notification notification =
        new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
            .setContentIntent(intent)
            .setSmallIcon(R.drawable.ic_notif)
            .setTicker(title)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(message)
            .build();

    notificationManager.notify(iD, notification);
  }

  /**
   * Each entry's array index is its request code. An entry that fails to parse or schedule is
   * logged and skipped, and the loop continues.
   */
  public static void createScheduledNotifications(Context context, final JSONArray dates) {
    for (int i = 0; i < dates.length(); i++) {
      try {
        final JSONObject event = dates.getJSONObject(i);

        createScheduledNotification(
            context,
            event.getLong("timestamp"),
            i,
            event.getString("message"),
            event.getString("date"));
      } catch (Exception e) {
        Log.e("ALARM CREATE", e.getMessage(), e);
      }
    }
    createUpdateScheduleTomorrow(context);
  }

  /**
   * Request codes count only the events that fall today, so they run densely from 0 wherever those
   * events sit in the array.
   */
  public static void createScheduledNotificationsForToday(
      Context context, final JSONArray dates) {
    int i = 0;

    for (int j = 0; j < dates.length(); j++) {
      try {
        final JSONObject event = dates.getJSONObject(j);

        Log.d("Alarm received", event.toString());

        Calendar currentCal = Calendar.getInstance(Locale.getDefault());
        Calendar eventCal = Calendar.getInstance(Locale.getDefault());

        long timestamp = event.getLong("timestamp");

        // Shifting back one second makes an event at exactly 00:00:00 tomorrow compare as 23:59:59
        // today and get scheduled. One at 00:00:00.500 today compares as yesterday and is skipped.
        eventCal.setTimeInMillis(timestamp - 1000);

        if (currentCal.get(Calendar.YEAR) == eventCal.get(Calendar.YEAR)
            && currentCal.get(Calendar.MONTH) == eventCal.get(Calendar.MONTH)
            && currentCal.get(Calendar.DAY_OF_MONTH)
                == eventCal.get(Calendar.DAY_OF_MONTH)) {
          createScheduledNotification(
              context,
              timestamp,
              i,
              event.getString("message"),
              event.getString("date"));
          i++;
        }
      } catch (Exception e) {
        Log.e("ALARM CREATE", e.getMessage(), e);
      }
    }
    createUpdateScheduleTomorrow(context);
  }

  /**
   * Both cancels match on AlarmReceiver and request code iD alone, because extras do not affect
   * matching.
   */
  public static void removeScheduledNotification(Context context, int iD) {
    init(context);

    Intent scheduledNotificationIntent =
        new Intent(context, AlarmReceiver.class);
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(
            context,
            iD,
            scheduledNotificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    alarmManager.cancel(pendingIntent);
    pendingIntent = createPendingIntent(context, iD, null, null);
    alarmManager.cancel(pendingIntent);

    Log.d("Alarm canceled", String.valueOf(iD));
  }

  public static void removeScheduledNotifications(Context context) {
    for (int i = 0; i < MAX_DATES; i++) {
      removeScheduledNotification(context, i);
    }
  }

  /**
   * Raising the day of month relies on the lenient Calendar rolling over, so on January 31 this
   * lands on February 1 at 00:00:01. The fixed request code 100 means each call replaces the
   * previous update alarm.
   */
  public static void createUpdateScheduleTomorrow(Context context) {
    init(context);

    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getDefault());
    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 1);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    final PendingIntent pendingIntent =
        PendingIntent.getBroadcast(
            context, 100, new Intent(context, AlarmReceiver.class), flags);

    alarmManager.setExactAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

    Log.d("Update Alarm added", calendar.getTime().toString());
  }
}
