/*
 * Checks how MainActivity starts and what it expects of its bundled page. The launch url must land
 * as the fragment of the asset index.html, and the page must hold the callbacks the app calls.
 * getData must answer through receive. Back must either close the page's header or finish at home,
 * and close must finish the activity.
 */
package de.branetia.mymuell;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithTheNotificationsUrlInItsPage() {
    // Uses the real launcher intent, so the activity starts as the system would start it, with the
    // same url extra that notifications carry.
    Intent launch =
        RuntimeEnvironment.getApplication()
            .getPackageManager()
            .getLaunchIntentForPackage("de.branetia.mymuell")
            .putExtra("url", "calendar/day/2026-12-14");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertEquals(
        "file:///android_asset/htdocs/index.html#calendar/day/2026-12-14",
        shadowOf(activity.webView).getLastLoadedUrl());
    assertFalse(activity.getSupportActionBar().isShowing());
    assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
  }

  @Test
  public void thePageAndJQueryAreInTheAppAndTheAppsCallbacksAreInThePage() throws Exception {
    MainActivity activity = Page.start("home");
    String page;
    try (InputStream in = activity.getAssets().open("htdocs/index.html")) {
      page = new String(in.readAllBytes(), UTF_8);
    }
    // Each string is something the app relies on: the receive, setPos and receivePicture callbacks
    // it loads as javascript: URLs, the header-close class that back clicks, the bridge's getData
    // and the jQuery script.
    for (String name : new String[] {"function receive(", "function setPos(",
        "function receivePicture(", "header-close", "jsinterface.getData(", "jquery.min.js"}) {
      assertTrue(name, page.contains(name));
    }
    // Opening the asset throws if jquery.min.js is not packaged, which fails the test.
    activity.getAssets().open("htdocs/jquery.min.js").close();
  }

  @Test
  public void getDataAnswersThePageThroughReceive() throws Exception {
    MainActivity activity = Page.start("home");
    MainActivity.JavaScriptInterface bridge =
        (MainActivity.JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("jsinterface");

    // %7B%7D is {} percent-encoded; the answer arrives later as a javascript:receive call, which
    // Page.received waits for.
    bridge.getData("mm://device/%7B%7D");
    String data = Page.received(activity, "mm://device/%7B%7D");
    assertEquals("9.14.3", new JSONObject(data).getString("app_version"));
  }

  @Test
  public void backClosesThePagesHeaderAndFinishesAtHome() {
    MainActivity activity = Page.start("calendar/day/2026-12-14");
    // Away from home, back runs JavaScript that clicks the header's close control instead of
    // finishing.
    activity.onBackPressed();
    assertEquals("javascript:$('.header-close').click();", Page.lastUrl(activity));
    assertFalse(activity.isFinishing());

    MainActivity atHome = Page.start("home");
    atHome.onBackPressed();
    assertTrue(atHome.isFinishing());
  }

  @Test
  public void closeFinishes() {
    MainActivity activity = Page.start("home");
    assertEquals("application/json", Page.call(activity, "close", "{}").getMimeType());
    assertTrue(activity.isFinishing());
  }
}
