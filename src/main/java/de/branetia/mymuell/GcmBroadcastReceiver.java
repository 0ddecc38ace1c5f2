package de.branetia.mymuell;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns each incoming Firebase push message into a local notification, vibrates for 250 ms, and
 * makes sure the periodic alarm job is scheduled.
 */
public class GcmBroadcastReceiver extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage){
    Intent intent = remoteMessage.toIntent();
    createPN(getApplicationContext(),intent);
  }

  public void createPN(Context context, Intent intent) {
    Log.d("PUSH", intent.getExtras().toString());

      String message = intent.getStringExtra("message");
      String url = intent.getStringExtra("url");

      // The fixed id 1 makes each new push replace the previous push notification and reuse
      // PendingIntent request code 1.
      AlarmHelper.sendNotifiction(
          context, intent.getStringExtra("title"), message, url, 1);

    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    // Vibrate for 250 milliseconds
    v.vibrate(250);
      AlertsJobService.scheduleJob(context);

  }
}
