/*
 * Checks, against a MockWebServer, the requests the app sends to its server and how the answers
 * come back. The start pings the server, data calls become GET queries that carry devId, and
 * pushregister becomes a form POST. A call made while a bridge call is running must get its own
 * answer. Without a server, data calls answer 400.
 */
package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

  // The port that base_domain names.
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    // Shutting down frees the fixed port for the next test.
    server.shutdown();
  }

  // The app pings the server as it starts.
  private MainActivity startAfterThePing() throws Exception {
    // The server must listen and hold an answer before the activity starts, because the ping goes
    // out during the start.
    server.start(8089);
    server.enqueue(new MockResponse());
    MainActivity activity = Page.start("home");
    assertEquals("/mmapp/api.php?r=ping", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    return activity;
  }

  @Test
  public void dataCallsGetTheServersAnswer() throws Exception {
    MainActivity activity = startAfterThePing();
    // Queued after the ping's answer, so it answers the calendar call.
    server.enqueue(new MockResponse().setBody("{\"dates\":[\"2026-12-14\"]}"));

    WebResourceResponse answer = Page.call(activity, "calendar",
        "{\"id\":\"12\",\"city_id\":\"3\",\"area_id\":\"4\",\"street_name\":\"Haupt Str\",\"housenr\":\"1a\"}");

    assertEquals("application/json", answer.getMimeType());
    assertEquals("2026-12-14", new JSONObject(Page.body(answer)).getJSONArray("dates").getString(0));
    RecordedRequest request = server.takeRequest();
    String devId = Page.prefs().getString("instId", null);
    // id goes into the route, and the other fields become query parameters in order. devId, the
    // instId stored in preferences, comes after area_id, and the space in Haupt Str is sent as +.
    assertEquals("/mmapp/api.php?r=calendar/12&city_id=3&area_id=4&devId=" + devId
        + "&street_name=Haupt+Str&housenr=1a", request.getPath());
  }

  @Test
  public void pushregisterPostsTheFormAndGivesBackTheStatus() throws Exception {
    MainActivity activity = startAfterThePing();
    server.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));

    WebResourceResponse answer = Page.call(activity, "pushregister",
        "{\"proto\":\"fcm\",\"token\":\"dT0k:APA91b\",\"city_id\":\"3\",\"area_id\":\"4\"}");

    assertEquals(201, answer.getStatusCode());
    RecordedRequest request = server.takeRequest();
    assertEquals("POST", request.getMethod());
    // Here devId comes before the route, and the form body keeps the fields in the given order
    // with the token's colon left unencoded.
    assertEquals("/mmapp/api.php?devId=" + Page.prefs().getString("instId", null) + "&r=pushregister",
        request.getPath());
    assertEquals("proto=fcm&token=dT0k:APA91b&city_id=3&area_id=4", request.getBody().readUtf8());
  }

  @Test
  public void aCallMeanwhileNeitherTakesNorLosesTheBridgeCallsAnswer() throws Exception {
    MainActivity activity = startAfterThePing();
    server.enqueue(new MockResponse().setBody("{\"news\":[]}"));
    // A one-element array lets the thread's lambda hand back its answer.
    String[] meanwhile = new String[1];
    Thread other = new Thread(() -> {
      try {
        meanwhile[0] = Page.body(Page.call(activity, "loadData", "{\"key\":\"never\"}"));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    // Runs the other call while the bridge call logs the server's answer, before the page gets it.
    PrintStream log = ShadowLog.stream;
    ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
      @Override
      public void println(String line) {
        // The NEW check starts the other call only once, since a Thread cannot be started twice;
        // join waits at most a second so the bridge call goes on even if the other call hangs.
        if (line.contains("RESPONSE_HTTP") && other.getState() == Thread.State.NEW) {
          other.start();
          try {
            other.join(1000);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
    };
    try {
      ((MainActivity.JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("jsinterface"))
          .getData("mm://news/%7B%7D");
      assertEquals("{\"news\":[]}", Page.received(activity, "mm://news/%7B%7D"));
      // Waits for the other call so that meanwhile[0] is set before it is checked.
      other.join(5000);
    } finally {
      ShadowLog.stream = log;
    }
    assertEquals("never", new JSONObject(meanwhile[0]).getString("key"));
  }

  @Test
  public void dataCallsAnswer400WithoutAServer() {
    MainActivity activity = Page.start("home");
    // No server was started here, so the request fails and the call answers with status 400.
    assertEquals(400, Page.call(activity, "news", "{\"city_id\":\"3\"}").getStatusCode());
  }

  @Test
  public void deviceAndGetRegIdAnswerTheDeviceData() throws Exception {
    MainActivity activity = Page.start("home");
    // Idles the main looper so that work posted during the start has run before the device data is
    // read.
    shadowOf(Looper.getMainLooper()).idle();

    JSONObject device = new JSONObject(Page.body(Page.call(activity, "device", "{}")));
    assertEquals("35", device.getString("SDK_INT"));
    assertEquals(android.os.Build.MODEL, device.getString("model"));
    assertEquals("9.14.3", device.getString("app_version"));
    assertEquals("0", device.getString("GooglePlayEnabled"));

    JSONObject regId = new JSONObject(Page.body(Page.call(activity, "getRegId", "{}")));
    // FirebaseMessaging.getInstance keeps one instance per process, so this token is the one the
    // app read.
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), regId.getString("devicetoken"));
    assertEquals("9.14.3", regId.getString("app_version"));
  }
}
