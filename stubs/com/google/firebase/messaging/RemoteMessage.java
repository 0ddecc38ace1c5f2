// Stand-in for the push service's client, which no registry here serves: a push message, made
// from a Bundle of its data.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public final class RemoteMessage {

  private final Bundle data;

  public RemoteMessage(Bundle data) {
    this.data = new Bundle(data);
  }

  public Intent toIntent() {
    Intent intent = new Intent();
    intent.putExtras(data);
    return intent;
  }
}
