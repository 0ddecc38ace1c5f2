package de.branetia.mymuell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithTheNotificationsUrlInItsPage() {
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
  }
}
