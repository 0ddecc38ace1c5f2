// Stand-in for the push service's client, which no registry here serves: the service that a
// push message is handed to. A message comes in as the extras of the intent that starts it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage remoteMessage) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Any intent counts as a message here; Firebase checks the intent's action.
    if (intent != null) {
      Bundle data = intent.getExtras();
      onMessageReceived(new RemoteMessage(data != null ? data : new Bundle()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
