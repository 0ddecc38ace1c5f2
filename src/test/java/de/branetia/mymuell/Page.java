/*
 * Drives MainActivity without a real page. start runs the activity through its full lifecycle with
 * a url extra, and call feeds a bridge request straight to its WebViewClient. lastUrl and received
 * read what the app loaded back into the WebView. prefs opens the same preferences file the app
 * writes.
 */
package de.branetia.mymuell;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity and hands it the page's mm:// requests as its WebView does. */
final class Page {

  static MainActivity start(String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    return Robolectric.buildActivity(MainActivity.class, intent.putExtra("url", url)).setup().get();
  }

  static WebResourceResponse call(MainActivity activity, String func, String json) {
    // URLEncoder form-encodes the JSON, so {} becomes %7B%7D and spaces become +.
    String url = "mm://" + func + "/" + URLEncoder.encode(json, UTF_8);
    // The intercepted response is returned itself, so callers read its status, MIME type and body
    // directly.
    return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, url);
  }

  static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  static String lastUrl(MainActivity activity) {
    return shadowOf(activity.webView).getLastLoadedUrl();
  }

  /** Waits for the page's receive(url, data) and gives back data, decoded. */
  static String received(MainActivity activity, String url) throws InterruptedException {
    // Polls for up to five seconds and idles the main looper each round, so the app's posted
    // loadUrl can run.
    long end = System.nanoTime() + 5_000_000_000L;
    while (!lastUrl(activity).startsWith("javascript:receive(") && System.nanoTime() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    String js = lastUrl(activity);
    String prefix = "javascript:receive(" + JSONObject.quote(url) + ", \"";
    // Fails with the last URL as its message if no receive came for this url; the two characters
    // cut from the end are the closing quote and bracket.
    assertTrue(js, js.startsWith(prefix) && js.endsWith("\")"));
    return URLDecoder.decode(js.substring(prefix.length(), js.length() - 2), UTF_8);
  }

  static SharedPreferences prefs() {
    Context app = RuntimeEnvironment.getApplication();
    return app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE);
  }
}
