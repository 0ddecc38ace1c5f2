/*
 * Handles an alarm broadcast: if it carries both a message and a date, it posts a notification
 * pointing at that day's calendar page and vibrates briefly, then it schedules the alerts job in
 * either case.
 */
package de.branetia.mymuell.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import de.branetia.mymuell.AlarmHelper;
import de.branetia.mymuell.AlertsJobService;
import de.branetia.mymuell.R;
import de.branetia.mymuell.SetAlarmsService;

import java.util.Random;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SetAlarmsService.class);
        if (intent.hasExtra("message") && intent.hasExtra("date")) {

            Log.d("NOTIFICATION!", intent.getExtras().toString());
            Random random = new Random();
            // The id falls in the range 0 to 99.
            int notificationId = random.nextInt(100);
            String message = intent.getExtras().getString("message");
            // The target is "calendar/day/" followed by the date extra exactly as it was passed.
            AlarmHelper.sendNotifiction(
                    context,
                    context.getResources().getString(R.string.app_name),
                    message,
                    "calendar/day/" + intent.getExtras().getString("date"),
                    notificationId
            );
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The vibration lasts 250 milliseconds.
            vibrator.vibrate(250);

        } else {
            serviceIntent.putExtra("clearFirst", false);
        }
        // This runs after both branches, so every broadcast schedules the job.
        AlertsJobService.scheduleJob(context);
    }

}
