package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {

  /**
   * Sends loadData for the key, checks that the answer echoes the key and returns its value, which
   * is JSONObject.NULL when nothing is stored.
   */
  private static Object loaded(MainActivity activity, String key) throws Exception {
    JSONObject answer = new JSONObject(Page.body(Page.call(activity, "loadData", "{\"key\":\"" + key + "\"}")));
    assertEquals(key, answer.getString("key"));
    return answer.get("value");
  }

  @Test
  public void savedDataLoadsBackUntilDeleted() throws Exception {
    MainActivity activity = Page.start("home");
    assertEquals(JSONObject.NULL, loaded(activity, "never"));

    // The stored value is a JSON object and loads back as an object, not as a string.
    Page.call(activity, "saveData", "{\"key\":\"address\",\"value\":{\"city_id\":\"3\",\"street\":\"Haupt Str\"}}");
    JSONObject value = (JSONObject) loaded(activity, "address");
    assertEquals("Haupt Str", value.getString("street"));

    Page.call(activity, "delData", "{\"key\":\"address\"}");
    assertEquals(JSONObject.NULL, loaded(activity, "address"));
  }

  @Test
  public void sharingSendsTheValueOrElseTheSharingMessage() {
    MainActivity activity = Page.start("home");
    Page.call(activity, "sharing", "{\"value\":\"Termine: Montag\",\"title\":\"Teilen\"}");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Teilen", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Termine: Montag", send.getStringExtra(Intent.EXTRA_TEXT));

    // With no value given, the shared text falls back to the sharing_msg string.
    Page.call(activity, "sharing", "{}");
    send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(activity.getString(R.string.sharing_msg), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void launchBrowserOpensTheUrlOrTheEnergySettingsAsEnergyDoes() {
    MainActivity activity = Page.start("home");
    Page.call(activity, "launchBrowser", "{\"url\":\"https://example.org/abfall\"}");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/abfall", view.getDataString());

    Page.call(activity, "launchBrowser", "{\"url\":\"mm://energy-settings\"}");
    Page.call(activity, "energy", "{}");
    for (int i = 0; i < 2; i++) {
      Intent energy = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, energy.getAction());
      assertEquals("package:de.branetia.mymuell", energy.getDataString());
    }
  }

  @Test
  public void showKeyboardAndHideKeyboardToggleTheSoftKeyboard() {
    MainActivity activity = Page.start("home");
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    Page.call(activity, "showKeyboard", "{}");
    // Robolectric's InputMethodManager shadow records whether the soft input is visible.
    assertTrue(shadowOf(imm).isSoftInputVisible());
    Page.call(activity, "hideKeyboard", "{}");
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }
}
