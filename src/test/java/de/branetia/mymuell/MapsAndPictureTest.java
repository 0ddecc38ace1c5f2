/*
 * Follows the map and picture bridge calls from the page to the activity they start and back
 * again. launchMap opens MapActivity with one marker per entry. launchMapPoint opens
 * MapPointActivity for request 100, and a tapped point returns to the page through setPos.
 * getPicture opens an image chooser whose picked file reaches the page as base64 JPEG. Results are
 * fed back with receiveResult, and a cancelled result must leave the page's last loaded URL
 * unchanged.
 */
package de.branetia.mymuell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MapsAndPictureTest {

  @Test
  public void launchMapShowsOneMarkerForEachEntry() {
    MainActivity activity = Page.start("home");
    Page.call(activity, "launchMap",
        "[{\"lat\":52.52,\"lng\":13.40,\"title\":\"Wertstoffhof\"},{\"lat\":52.50,\"lng\":13.45,\"title\":\"Glascontainer\"}]");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());

    // MapActivity reads its entries from the "map" preference that launchMap stored, since both
    // activities run in one Robolectric application.
    MapActivity map = Robolectric.buildActivity(MapActivity.class, started).setup().get();
    List<String> titles = new ArrayList<>();
    for (Overlay overlay : map.map.getOverlays()) {
      // The cast holds because MapActivity adds only markers to the overlays, in array order.
      Marker marker = (Marker) overlay;
      titles.add(marker.getTitle() + "@" + marker.getPosition().getLatitude());
    }
    // 52.50 prints as 52.5 because Double.toString drops the trailing zero.
    assertEquals(List.of("Wertstoffhof@52.52", "Glascontainer@52.5"), titles);
  }

  @Test
  public void aPointTappedOnTheMapGoesToThePageAndBackSendsNothing() {
    MainActivity activity = Page.start("home");
    Page.call(activity, "launchMapPoint", "{}");
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(100, started.requestCode);
    assertEquals(MapPointActivity.class.getName(), started.intent.getComponent().getClassName());

    // visible() attaches and lays out the map so it has a real size, and its centre pixel then
    // maps to the centre point.
    MapPointActivity picker = Robolectric.buildActivity(MapPointActivity.class, started.intent).setup().visible().get();
    picker.map.getController().setCenter(new GeoPoint(52.52, 13.40));
    int x = picker.map.getWidth() / 2;
    int y = picker.map.getHeight() / 2;
    long t = SystemClock.uptimeMillis();
    // A down event and an up event 50 ms apart at the centre form a single tap.
    picker.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    picker.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    // A single tap is confirmed only after the double-tap timeout passes, so the looper is
    // advanced by a second before the button is pressed.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    picker.button.performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    String pos = shadowOf(picker).getResultIntent().getStringExtra("pos");
    String[] latLng = pos.split(",");
    // A tolerance of 0.01 degrees leaves room for rounding when the tapped pixel is turned back
    // into coordinates.
    assertEquals(52.52, Double.parseDouble(latLng[0]), 0.01);
    assertEquals(13.40, Double.parseDouble(latLng[1]), 0.01);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    assertEquals("javascript:setPos(\"" + pos + "\")", Page.lastUrl(activity));

    // A fresh picker left with back never sets a result, so it reports RESULT_CANCELED.
    MapPointActivity left = Robolectric.buildActivity(MapPointActivity.class, started.intent).setup().get();
    left.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    // The last URL is still the earlier setPos, so a cancelled pick loads nothing.
    assertEquals("javascript:setPos(\"" + pos + "\")", Page.lastUrl(activity));
  }

  @Test
  public void aPickedPictureReachesThePageAsJpegAndACancelledPickSendsNothing() throws Exception {
    MainActivity activity = Page.start("home");
    String before = Page.lastUrl(activity);
    Page.call(activity, "getPicture", "{}");
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    assertEquals("image/*", chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());

    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
    assertEquals(before, Page.lastUrl(activity));

    // An 8 by 8 red PNG written to the cache is returned as the picked file, so the JPEG the page
    // receives can only come from the app re-encoding it.
    File png = new File(activity.getCacheDir(), "test.png");
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

    String js = Page.lastUrl(activity);
    String prefix = "javascript:receivePicture('file.jpg', '";
    assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
    // The slice skips the prefix and drops the closing quote and bracket before base64 decoding.
    byte[] jpeg = Base64.decode(js.substring(prefix.length(), js.length() - 2), Base64.DEFAULT);
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
  }
}
