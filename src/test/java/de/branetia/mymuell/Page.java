package de.branetia.mymuell;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLEncoder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity and hands it the page's mm:// requests as its WebView does. */
final class Page {

  static MainActivity start(String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    return Robolectric.buildActivity(MainActivity.class, intent.putExtra("url", url)).setup().get();
  }

  static WebResourceResponse call(MainActivity activity, String func, String json) {
    String url = "mm://" + func + "/" + URLEncoder.encode(json, UTF_8);
    return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, url);
  }

  static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  static String lastUrl(MainActivity activity) {
    return shadowOf(activity.webView).getLastLoadedUrl();
  }

  static SharedPreferences prefs() {
    Context app = RuntimeEnvironment.getApplication();
    return app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE);
  }
}
