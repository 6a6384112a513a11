package io.github.brimedex.sensorlogger

import android.app.AlertDialog
import android.provider.MediaStore
import io.github.brimedex.sensorlogger.core.GeoPoint
import io.github.brimedex.sensorlogger.core.PrivacyTrim
import io.github.brimedex.sensorlogger.core.RideName
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import libcore.content.type.MimeMap
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The download named [name], read back through the content resolver. */
    private fun download(name: String): ByteArray {
        val cursor = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME} = ?", arrayOf(name), null)!!
        cursor.moveToFirst()
        val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0))
        return app.contentResolver.openInputStream(uri)!!.readBytes()
    }

    @Test fun exportAllWritesTheTrimmedRidesIntoOneZip() {
        longRide(app, "20260801-100000", JSONObject().put("stopped_utc_ms", T0 + 9000).put("sensor_clock_checked", true))
        ride(app, "20260801-120000", track(52.5, 13.4, 2))
        val spots = Annotations.mapFile(app)
        Annotations.append(spots, "1,53.0,14.0,0.0,map,good,,,,,,,,,")
        Annotations.append(spots, "2,52.5,13.4005,0.0,map,bad,,,,,,,,,")
        val main = home()
        main.tap("Export all rides")
        main.waitForText(" exported to ")
        val done = Regex("1 exported to Downloads/BikeSensorLogger/(rides_[0-9-]+\\.zip), 1 skipped\\.").find(main.texts())!!
        val entries = HashMap<String, String>()
        ZipInputStream(download(done.groupValues[1]).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().decodeToString() }
        }
        val id = RideName.of(T0 + 2000, "abcd")
        val meta = JSONObject(entries.getValue("$id/meta.json"))
        for (gone in listOf("started_utc_ms", "stopped_utc_ms", "trim_start_m", "trim_end_m", "name_suffix")) assertFalse(meta.has(gone))
        assertEquals(T0 + 2000, meta.getLong("kept_from_utc_ms"))
        assertEquals(T0 + 5000, meta.getLong("kept_to_utc_ms"))
        assertEquals((2..5).map { "${T0 + it * 1000}.0" }, entries.getValue("$id/accel.csv").lines().drop(1).filter { it.isNotEmpty() }.map { it.substringBefore(',') })
        assertEquals(5, entries.getValue("$id/gps.csv").trim().lines().size)
        assertEquals(AnnotationPoll.HEADER + "1,53.0,14.0,0.0,map,good,,,,,,,,,\n", entries["map_annotations.csv"])
    }

    @Test fun gpxExportOfOneRide() {
        ride(app, "20260801-100000", track(52.5, 13.4, 3) + "1785000009000,1785000009000,52.6")
        ride(app, "20260801-120000", null)
        // MediaStore refuses a MIME type the phone's table lacks; Android's own has no GPX, a vendor's may.
        val withGpx = MimeMap.getDefault().buildUpon().addMimeMapping("application/gpx+xml", listOf("gpx")).build()
        MimeMap.setDefaultSupplier { withGpx }
        val main = home()
        main.tap(Rides.describe(File(Rides.root(app), "20260801-100000")))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).tap("Export GPX")
        main.waitForText("Saved Downloads/BikeSensorLogger/track_20260801-100000.gpx")
        val points = Regex("<trkpt [^\n]*").findAll(download("track_20260801-100000.gpx").decodeToString()).map { it.value }.toList()
        assertEquals(3, points.size)
        assertEquals("""<trkpt lat="52.5" lon="13.4"><ele>40.0</ele><time>2026-07-25T17:20:00.000Z</time></trkpt>""", points[0])
        main.tap(Rides.describe(File(Rides.root(app), "20260801-120000")))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).tap("Export GPX")
        main.waitForText("Ride 20260801-120000 has no GPS track.")
    }

    @Test fun theRulesTheExportsRestOn() {
        val home = GeoPoint(0, 52.5, 13.4)
        val onRadius = GeoPoint(1000, 52.5, 13.402)
        val points = listOf(home, onRadius, GeoPoint(2000, 52.5, 13.404), GeoPoint(3000, 52.5, 13.406), GeoPoint(4000, 52.5, 13.408))
        val radius = PrivacyTrim.distanceM(home, onRadius)
        // A point exactly on the radius is not kept; an end that never leaves it keeps nothing.
        assertEquals(2000L..3000L, PrivacyTrim.keepWindow(points, radius, 1.0))
        assertNull(PrivacyTrim.keepWindow(points, radius, 1e6))

        // An older ride: its sensor clock 8 s off the start, and still from the sixth fix.
        val old = longRide(app, "20260801-100000", JSONObject().put("still_since_utc_ms", T0 + 5000), sensorLagMs = 8000)
        val zip = File(app.cacheDir, "old.zip")
        val id = Exporter.packRide(old, zip)!!
        ZipFile(zip).use { z ->
            val meta = JSONObject(z.getInputStream(z.getEntry("$id/meta.json")).readBytes().decodeToString())
            assertEquals(JSONArray(listOf("accel.csv")).toString(), meta.getJSONArray("sensor_times_realigned").toString())
            // The track ends at the sixth fix, so the end trim now keeps up to the fourth.
            assertEquals(T0 + 3000, meta.getLong("kept_to_utc_ms"))
            assertEquals(listOf("${T0 + 2000}.0,0.1,0.2,9.8", "${T0 + 3000}.0,0.1,0.2,9.8"),
                z.getInputStream(z.getEntry("$id/accel.csv")).reader().readLines().drop(1))
        }

        assertEquals(listOf("a,b", "say \"hi\"", ""), Annotations.parseCsvLine("\"a,b\",\"say \"\"hi\"\"\","))
    }
}
