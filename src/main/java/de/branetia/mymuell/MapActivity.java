/*
 * Shows an OpenStreetMap view with one marker per entry of the JSON array saved under the "map"
 * preference, zoomed to 15 and centred on the first entry. The markers are read once in onCreate.
 * The activity's resume and pause are passed on to the MapView.
 */
package de.branetia.mymuell;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/** Shows the markers that launchMap stored under "map": a JSON array of {lat, lng, title}. */
public class MapActivity extends AppCompatActivity {

  MapView map;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The user agent is set before the MapView exists so that its tile requests send it.
    Configuration.getInstance().setUserAgentValue(getPackageName());
    map = new MapView(this);
    map.setMultiTouchControls(true);
    map.getController().setZoom(15.0);
    setContentView(map);

    String prefsName = getString(R.string.preferences_name);
    try {
      // A missing key yields "[]", so the map opens with no markers and is never re-centred.
      JSONArray markers =
          new JSONArray(getSharedPreferences(prefsName, MODE_PRIVATE).getString("map", "[]"));
      for (int i = 0; i < markers.length(); i++) {
        JSONObject entry = markers.getJSONObject(i);
        // A missing lat or lng throws and ends the loop, but the markers already added stay on the
        // map.
        GeoPoint point = new GeoPoint(entry.getDouble("lat"), entry.getDouble("lng"));
        Marker marker = new Marker(map);
        marker.setPosition(point);
        marker.setTitle(entry.optString("title"));
        map.getOverlays().add(marker);
        if (i == 0) {
          map.getController().setCenter(point);
        }
      }
    } catch (Exception e) {
      Log.e("MapActivity", e.getMessage(), e);
    }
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
