package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

  // The port that base_domain names.
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void dataCallsGetTheServersAnswer() throws Exception {
    server.start(8089);
    server.enqueue(new MockResponse().setBody("{\"dates\":[\"2026-12-14\"]}"));
    MainActivity activity = Page.start("home");

    WebResourceResponse answer = Page.call(activity, "calendar",
        "{\"id\":\"12\",\"city_id\":\"3\",\"area_id\":\"4\",\"street_name\":\"Haupt Str\",\"housenr\":\"1a\"}");

    assertEquals("application/json", answer.getMimeType());
    assertEquals("2026-12-14", new JSONObject(Page.body(answer)).getJSONArray("dates").getString(0));
    RecordedRequest request = server.takeRequest();
    String devId = Page.prefs().getString("instId", null);
    assertEquals("/mmapp/api.php?r=calendar/12&city_id=3&area_id=4&devId=" + devId
        + "&street_name=Haupt+Str&housenr=1a", request.getPath());
  }

  @Test
  public void pushregisterPostsTheFormAndGivesBackTheStatus() throws Exception {
    server.start(8089);
    server.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
    MainActivity activity = Page.start("home");

    WebResourceResponse answer = Page.call(activity, "pushregister",
        "{\"proto\":\"fcm\",\"token\":\"dT0k:APA91b\",\"city_id\":\"3\",\"area_id\":\"4\"}");

    assertEquals(201, answer.getStatusCode());
    RecordedRequest request = server.takeRequest();
    assertEquals("POST", request.getMethod());
    assertEquals("/mmapp/api.php?devId=" + Page.prefs().getString("instId", null) + "&r=pushregister",
        request.getPath());
    assertEquals("proto=fcm&token=dT0k:APA91b&city_id=3&area_id=4", request.getBody().readUtf8());
  }

  @Test
  public void dataCallsAnswer400WithoutAServer() {
    MainActivity activity = Page.start("home");
    assertEquals(400, Page.call(activity, "news", "{\"city_id\":\"3\"}").getStatusCode());
  }

  @Test
  public void deviceAndGetRegIdAnswerTheDeviceData() throws Exception {
    MainActivity activity = Page.start("home");
    shadowOf(Looper.getMainLooper()).idle();

    JSONObject device = new JSONObject(Page.body(Page.call(activity, "device", "{}")));
    assertEquals("35", device.getString("SDK_INT"));
    assertEquals(android.os.Build.MODEL, device.getString("model"));
    assertEquals("9.14.3", device.getString("app_version"));
    assertEquals("0", device.getString("GooglePlayEnabled"));

    JSONObject regId = new JSONObject(Page.body(Page.call(activity, "getRegId", "{}")));
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), regId.getString("devicetoken"));
    assertEquals("9.14.3", regId.getString("app_version"));
  }
}
