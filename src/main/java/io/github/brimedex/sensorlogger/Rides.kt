package io.github.brimedex.sensorlogger

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** On-disk layout: one directory per ride under app storage. */
object Rides {
    const val ACCEL_FILE = "accel.csv"
    const val GYRO_FILE = "gyro.csv"
    const val PRESSURE_FILE = "pressure.csv"
    const val GPS_FILE = "gps.csv"
    const val ANNOTATIONS_FILE = "annotations.csv"
    const val SOUND_FILE = "sound.csv"
    const val META_FILE = "meta.json"

    // Prefer app-specific external storage, falling back to internal storage.
    fun root(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "rides").apply { mkdirs() }
    }

    fun newRideDir(context: Context): File {
        // Names have one-second resolution and sort as text in time order, which list relies on;
        // two rides started in the same second share a directory.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        return File(root(context), stamp).apply { mkdirs() }
    }

    /** All rides, newest first. */
    fun list(context: Context): List<File> =
        root(context).listFiles { f -> f.isDirectory }?.sortedByDescending { it.name } ?: emptyList()

    /** Summary for the ride list: name, bike type, GPS fixes, size and upload label. */
    fun describe(ride: File): String {
        // Integer division rounds down, e.g. 1,500 bytes shows as 1 KB.
        val sizeKb = ride.walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024
        // Line count minus the header line; a ride without a GPS file shows 0.
        val fixes = File(ride, GPS_FILE).takeIf { it.exists() }
            ?.let { f -> f.bufferedReader().useLines { it.count() } - 1 } ?: 0
        // A missing or unreadable meta.json, an empty type or "unknown" all show no bike label.
        val bike = runCatching {
            JSONObject(File(ride, META_FILE).readText()).optString("bike_type", "")
        }.getOrDefault("").let { if (it.isEmpty() || it == "unknown") "" else "  ·  $it" }
        return "${ride.name}$bike  ·  $fixes GPS fixes  ·  $sizeKb KB\n${Upload.label(ride)}"
    }
}
