// Stand-in for the push service's client, which no registry here serves: hands out this
// device's push token, made on the device when the process first asks for it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

  private static FirebaseMessaging instance;

  private final String token = UUID.randomUUID().toString();

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging();
    }
    return instance;
  }

  public Task<String> getToken() {
    // Gives an already completed task, unlike the real client, which finishes fetching later.
    return Tasks.forResult(token);
  }
}
