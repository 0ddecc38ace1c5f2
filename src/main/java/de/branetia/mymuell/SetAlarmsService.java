/*
 * Runs on the IntentService worker thread. It can first clear the alarms set earlier, then
 * schedules alarms from the JSON array stored under "_dates".
 */
package de.branetia.mymuell;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

/** Schedules the alarms for the dates that the page stored under "_dates". */
public class SetAlarmsService extends IntentService {

  public SetAlarmsService() {
    super("SetAlarmsService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences prefs =
        getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);
    // Only an intent with clearFirst set to true drops the old alarms; a null intent skips the
    // clear.
    if (intent != null && intent.getBooleanExtra("clearFirst", false)) {
      AlarmHelper.removeScheduledNotifications(this);
    }
    try {
      AlarmHelper.createScheduledNotifications(
          this, new JSONArray(prefs.getString("_dates", "[]")));
    } catch (Exception e) {
      // Unparsable dates are only logged, and with clearFirst the old alarms are already gone by
      // then.
      Log.e("SetAlarmsService", e.getMessage(), e);
    }
  }
}
