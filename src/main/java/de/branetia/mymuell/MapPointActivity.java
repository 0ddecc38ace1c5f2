/*
 * Lets the user pick one point on a map and returns it as the activity result. A MapEventsOverlay
 * forwards each confirmed single tap to singleTapConfirmedHelper, which moves one shared marker
 * there and enables the button. The button's listener reads that marker and finishes with
 * RESULT_OK. Leaving the activity any other way keeps the result at RESULT_CANCELED.
 */
package de.branetia.mymuell;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

/** A tap on the map picks a point; the button returns it as the extra "pos", "lat,lng". */
public class MapPointActivity extends AppCompatActivity implements MapEventsReceiver {

  MapView map;
  Button button;
  /**
   * Null until the first tap; after that it is the one marker that every later tap moves.
   */
  private Marker picked;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Configuration.getInstance().setUserAgentValue(getPackageName());
    map = new MapView(this);
    map.setMultiTouchControls(true);
    map.getController().setZoom(15.0);
    map.getOverlays().add(new MapEventsOverlay(this));

    button = new Button(this);
    button.setText("\u00dcbernehmen");
    // The button stays disabled until a tap sets picked, so the click handler never meets a null
    // marker.
    button.setEnabled(false);
    button.setOnClickListener(
        v -> {
          GeoPoint p = picked.getPosition();
          // The extra joins the two doubles' decimal strings, so 52.52 and 13.40 give
          // "52.52,13.4".
          setResult(RESULT_OK, new Intent().putExtra("pos", p.getLatitude() + "," + p.getLongitude()));
          finish();
        });

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // A height of 0 with weight 1 gives the map all the height the button leaves.
    layout.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(button);
    setContentView(layout);
  }

  @Override
  public boolean singleTapConfirmedHelper(GeoPoint p) {
    if (picked == null) {
      picked = new Marker(map);
      map.getOverlays().add(picked);
    }
    picked.setPosition(p);
    button.setEnabled(true);
    map.invalidate();
    return true;
  }

  @Override
  public boolean longPressHelper(GeoPoint p) {
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    map.onResume();
  }

  @Override
  protected void onPause() {
    map.onPause();
    super.onPause();
  }
}
