/*
 * Shows recorded ride tracks and saved annotation spots on a Leaflet map inside a WebView, and
 * lets the user add a spot by tapping the map. The page is assembled in one string: Leaflet's CSS
 * and JS from assets, plus a JSON blob of tracks and spots. A map tap opens a popup whose button
 * calls Android.annotate, which reaches Bridge. Bridge shows the poll and, once it closes, pushes
 * the newest spot back into the page through addSpot. spotJson feeds both the initial page and
 * that later update, so both paths produce the same object shape.
 */
package io.github.brimedex.sensorlogger

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Map with the recorded ride tracks (OpenStreetMap tiles via Leaflet)
 * and tappable spots for free annotation.
 */
class MapActivity : Activity() {

    /**
     * Assigned in onCreate before any page loads; Bridge calls it later to run addSpot in the
     * page.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Annotate on the map"
        // Leaflet in a WebView; the page and its data are built locally.
        web = WebView(this).apply { settings.javaScriptEnabled = true }
        // Identify the app in the User-Agent: "BikeSensorLogger/<version>".
        val ua = web.settings.userAgentString
        val ver = packageManager.getPackageInfo(packageName, 0).versionName
        web.settings.userAgentString =
            ua + " BikeSensorLogger/$ver" +
                " (+https://project.example/)"
        // Registered as "Android" before the page loads, matching the Android.annotate call in the
        // page script.
        web.addJavascriptInterface(Bridge(), "Android")
        setContentView(web)
        // The page is inline; the https base URL only gives it its origin.
        web.loadDataWithBaseURL("https://map.example/", page(), "text/html", "utf-8", null)
    }

    /**
     * Returns JSON text, which is also valid as a JavaScript object literal, so it can be spliced
     * straight into evaluateJavascript.
     */
    private fun spotJson(s: Annotations.Spot) = JSONObject()
        .put("lat", s.lat).put("lon", s.lon).put("text", s.summary).toString()

    // Ride tracks as [lat, lon] lists; every 5th GPS point is enough to draw.
    private fun tracks(): JSONArray {
        // Each inner array is one ride's points; the page draws each one as a polyline and widens
        // the view bounds to fit it.
        val out = JSONArray()
        for (dir in Rides.list(this)) {
            val gps = File(dir, Rides.GPS_FILE)
            // Rides without a GPS file add no track.
            if (!gps.exists()) continue
            val pts = JSONArray()
            // drop(1) skips the header, so i counts data rows only: 12 rows keep indices 0, 5 and
            // 10, giving 3 points. Columns 2 and 3 are read as lat and lon, and rows that don't
            // parse are skipped.
            gps.bufferedReader().useLines { seq ->
                seq.drop(1).forEachIndexed { i, line ->
                    if (i % 5 != 0) return@forEachIndexed
                    val c = line.split(',')
                    val lat = c.getOrNull(2)?.toDoubleOrNull() ?: return@forEachIndexed
                    val lon = c.getOrNull(3)?.toDoubleOrNull() ?: return@forEachIndexed
                    pts.put(JSONArray().put(lat).put(lon))
                }
            }
            // A polyline needs at least two points, so tracks with zero or one point are dropped.
            if (pts.length() > 1) out.put(pts)
        }
        return out
    }

    private fun page(): String {
        val css = assets.open("leaflet/leaflet.css")
            .bufferedReader().use { it.readText() }
        val js = assets.open("leaflet/leaflet.js")
            .bufferedReader().use { it.readText() }
        // Rebuilds JSONObjects from the spotJson text so spots nest as objects, not strings.
        val spots = JSONArray(Annotations.all(this).map { JSONObject(spotJson(it)) })
        val data = JSONObject().put("tracks", tracks()).put("spots", spots).toString()
        // "</" is escaped so that text such as "</script>" inside the JSON can't end the script
        // block, and JSON reads "\/" back as "/". If there are no tracks or spots, the bounds stay
        // invalid and the map falls back to a fixed view.
        return """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>$css
html, body, #map { height: 100%; margin: 0; }
.hint { position: absolute; z-index: 1000; left: 8px; right: 8px; bottom: 16px; padding: 8px 12px;
  background: rgba(255,255,255,.92); color: #222; font: 14px sans-serif; border-radius: 6px; text-align: center; }
.leaflet-popup-content button { font: inherit; padding: 6px 12px; margin-top: 6px; }
.leaflet-popup-content { white-space: pre-line; }
</style></head><body><div id="map"></div>
<div class="hint">Tap a spot to rate it. Green circles are your earlier answers.</div>
<script>$js</script>
<script>
const data = ${data.replace("</", "<\\/")};
const map = L.map('map');
L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
  maxZoom: 19, attribution: '&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a> contributors'
}).addTo(map);
const bounds = L.latLngBounds([]);
for (const t of data.tracks) { const l = L.polyline(t, {color: '#1c7ed6', weight: 3, opacity: .7}).addTo(map); bounds.extend(l.getBounds()); }
function addSpot(s) {
  L.circleMarker([s.lat, s.lon], {radius: 8, color: '#2b8a3e', fillColor: '#40c057', fillOpacity: .8})
    .bindPopup(s.text || '(no answers)').addTo(map);
  bounds.extend([s.lat, s.lon]);
}
data.spots.forEach(addSpot);
if (bounds.isValid()) map.fitBounds(bounds, {padding: [20, 20]}); else map.setView([51.16, 10.45], 6);
map.on('click', (e) => {
  const {lat, lng} = e.latlng;
  const div = document.createElement('div');
  div.textContent = 'Rate this spot?';
  const b = document.createElement('button');
  b.textContent = 'Open poll';
  b.onclick = () => { map.closePopup(); Android.annotate(lat, lng); };
  div.appendChild(document.createElement('br'));
  div.appendChild(b);
  L.popup().setLatLng(e.latlng).setContent(div).openOn(map);
});
</script></body></html>"""
    }

    private inner class Bridge {
        @JavascriptInterface
        fun annotate(lat: Double, lon: Double) {
            // JavascriptInterface methods run on a WebView background thread, so the dialog and
            // the WebView call are posted to the UI thread.
            runOnUiThread {
                AnnotationPoll.show(this@MapActivity, "Annotate this spot", lat, lon, 0.0,
                    "map", Annotations.mapFile(this@MapActivity)) {
                    // Takes the last record of the map file as the spot just saved; if the file is
                    // empty, nothing is added to the page.
                    val added = Annotations.read(Annotations.mapFile(this@MapActivity)).lastOrNull()
                    if (added != null) {
                        web.evaluateJavascript("addSpot(${spotJson(added)})", null)
                    }
                }
            }
        }
    }
}
