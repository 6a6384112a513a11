package io.github.brimedex.sensorlogger

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import io.github.brimedex.sensorlogger.core.GeoPoint
import io.github.brimedex.sensorlogger.core.PrivacyTrim
import io.github.brimedex.sensorlogger.core.RideName
import io.github.brimedex.sensorlogger.core.SensorClock

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Packages rides for sharing.
 *
 * `export` writes each finished ride into ONE zip in Downloads/BikeSensorLogger.
 * `packRide` builds the same privacy-preserving package as a single file
 * (the privacy code is written in exactly one place).
 *
 * Privacy ([PrivacyTrim]): each end of the GPS track is trimmed by the
 * distances stored in meta.json, and rides with nothing left after the trim
 * are omitted. meta.json omits start/stop times.
 */
object Exporter {

    /** Trim distance in metres used when meta.json stores none. */
    private const val LEGACY_RADIUS_M = 200.0

    class Result(
        val uri: Uri?,          // null when nothing was exported
        val fileName: String,
        val exported: Int,
        val skipped: Int,       // rides that were not exported
    )

    /**
     * Writes a finished ride to a zip holding the same privacy-preserving
     * package as [export], but as a single file. Rides with no data left after
     * the trim return null and the target file is deleted.
     *
     * The package builder ([writeRide]) is the only place the privacy code is
     * written, so both paths produce the same content.
     */
    fun packRide(ride: File, target: File): String? {
        /**
         * The zip is closed by use before the delete below, so the partly written file is no
         * longer open when it is removed.
         */
        val rideId = ZipOutputStream(target.outputStream().buffered())
            .use { writeRide(ride, it) }
        if (rideId == null) target.delete()
        return rideId
    }

    /**
     * Per-file time shift (ms) onto the GPS clock for the sensor files, derived
     * from each file's first sample time and meta.json's started_utc_ms.
     * Empty for rides whose sensor clock was already checked
     * (sensor_clock_checked=true) or that have no start time.
     */
    private fun sensorShifts(ride: File, meta: JSONObject): Map<String, Double> {
        // A ride whose sensor clock was already checked has its sensor files copied with no shift.
        if (meta.optBoolean("sensor_clock_checked", false)) return emptyMap()
        val startedUtcMs = meta.optLong("started_utc_ms", 0L)
        // A missing start time reads as 0, which leaves nothing to align to.
        if (startedUtcMs <= 0) return emptyMap()
        val shifts = LinkedHashMap<String, Double>()
        for (name in listOf("accel.csv", "gyro.csv", "pressure.csv")) {
            val f = File(ride, name)
            if (!f.exists()) continue
            // Skips the header and takes the first row whose first column parses as a number. A
            // file with no such row gets no shift.
            val firstTMs = f.useLines { lines -> lines.drop(1).mapNotNull {
                it.substringBefore(',').toDoubleOrNull()
            }.firstOrNull() } ?: continue
            val shift = SensorClock.realignShiftMs(firstTMs, startedUtcMs)
            // A zero shift stays out of the map, so that file's rows are copied unchanged and the
            // file is not listed as realigned.
            if (shift != 0.0) shifts[name] = shift
        }
        return shifts
    }

    /**
     * Writes one ride's privacy-preserving package into an open zip and returns
     * the ride id used in the archive paths, or null if the ride has no data
     * left after the trim. Callers own the zip lifecycle.
     *
     * meta.json drops the absolute start/stop times, still_since_utc_ms, the
     * trim distances and the name suffix, and records the kept time window.
     * Every data file keeps only the rows whose first-column time lies in that
     * window; rows are copied unchanged unless their time had to be shifted.
     */
    private fun writeRide(ride: File, zip: ZipOutputStream): String? {
        val metaFile = File(ride, "meta.json")
        val gpsFile = File(ride, "gps.csv")
        // Without both files the ride counts as having no data and is skipped.
        if (!metaFile.exists() || !gpsFile.exists()) return null
        val meta = JSONObject(metaFile.readText())
        // With no still time, every point passes the filter below. Otherwise points later than
        // still_since_utc_ms are dropped before the trim.
        val stillSinceMs = meta.optLong("still_since_utc_ms", Long.MAX_VALUE)

        val points = gpsFile.useLines { lines ->
            lines.drop(1).mapNotNull { line ->
                // time in column 0, lat and lon in columns 2 and 3
                val f = line.split(',')
                // Short rows, and rows whose time, lat or lon do not parse, are dropped without
                // failing the ride.
                if (f.size < 4) return@mapNotNull null
                GeoPoint(f[0].toLongOrNull() ?: return@mapNotNull null,
                    f[2].toDoubleOrNull() ?: return@mapNotNull null,
                    f[3].toDoubleOrNull() ?: return@mapNotNull null)
            }.filter { it.tMs <= stillSinceMs }.toList()
        }
        // Nothing left once both ends are trimmed: skip the ride.
        val span = PrivacyTrim.keepWindow(
            points, meta.optDouble("trim_start_m", LEGACY_RADIUS_M),
            meta.optDouble("trim_end_m", LEGACY_RADIUS_M)) ?: return null

        val suffix = meta.optString("name_suffix", "")
        // getString throws when ride_id is absent. In export, that failure counts the ride as
        // skipped.
        val rideId = if (suffix.isEmpty()) meta.getString("ride_id")
            else RideName.of(span.first, suffix)
        meta.put("ride_id", rideId)
        meta.put("privacy_trim", "random 150-250 m at each end")
        meta.put("kept_from_utc_ms", span.first)
        meta.put("kept_to_utc_ms", span.last)
        // Sensor files recorded before the clock check are shifted onto the
        // GPS clock (see sensorShifts); the shifted files are listed in meta.json.
        val shifts = sensorShifts(ride, meta)
        if (shifts.isNotEmpty()) {
            meta.put("sensor_times_realigned",
                JSONArray(shifts.keys.sorted()))
        }
        for (key in arrayOf("started_utc_ms", "stopped_utc_ms", "still_since_utc_ms",
            "trim_start_m", "trim_end_m", "name_suffix"))
            meta.remove(key)

        // All of a ride's entries sit under its id. A second ride with the same id makes
        // ZipOutputStream reject the duplicate entry name.
        zip.putNextEntry(ZipEntry("$rideId/meta.json"))
        zip.write(meta.toString(2).toByteArray(Charsets.UTF_8))
        zip.closeEntry()

        for (name in listOf("accel.csv", "gyro.csv", "pressure.csv", "gps.csv",
            "sound.csv", "annotations.csv")) {
            val f = File(ride, name)
            if (!f.exists()) continue
            zip.putNextEntry(ZipEntry("$rideId/$name"))
            // Buffered so each line isn't a separate write to the zip stream.
            val out = zip.bufferedWriter()
            val shift = shifts[name] ?: 0.0
            // The header is copied; data rows are kept only if their
            // first-column time, after the shift, lies inside the kept window.
            f.useLines { lines ->
                val it = lines.iterator()
                // An empty file still gets an entry, but with no content.
                if (it.hasNext()) out.write(it.next() + "\n")
                while (it.hasNext()) {
                    val line = it.next()
                    val tRaw = line.substringBefore(',').toDoubleOrNull() ?: continue
                    val t = tRaw + shift
                    // Both ends of the window are inclusive.
                    if (t < span.first || t > span.last) continue
                    // Example: time 1000.0 with shift 2500.0 is written as "3500.0" followed by
                    // the rest of the line from its first comma. Locale.US keeps the decimal point
                    // a dot, so the row stays comma-separated.
                    if (shift == 0.0) out.write(line + "\n")
                    else out.write(String.format(Locale.US, "%.1f",
                        t) + line.substring(line.indexOf(',')) + "\n")
                }
            }
            // The writer is not closed, because that would close the zip itself. Flushing before
            // closeEntry keeps its buffered bytes in this entry.
            out.flush()
            zip.closeEntry()
        }
        return rideId
    }

    fun export(
        context: Context,
        rides: List<File>,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result {
        // The stamp is local time with second resolution.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val fileName = "rides_$stamp.zip"
        val resolver: ContentResolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/BikeSensorLogger")
            // The entry stays hidden from other apps until IS_PENDING is cleared after a
            // successful export.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("Could not create $fileName in Downloads")

        var exported = 0
        var skipped = 0
        try {
            // A null stream throws here, and the catch below then removes the entry.
            resolver.openOutputStream(uri)!!.use { out ->
                ZipOutputStream(out).use { zip ->
                    rides.forEachIndexed { i, ride ->
                        progress(i, rides.size)
                        val added = runCatching { writeRide(ride, zip) }
                            .getOrElse {
                                // Keep the rest of the zip valid if one ride
                                // fails to write.
                                runCatching { zip.closeEntry() }
                                null
                            }
                        // Rides with no data left and rides that threw are both counted as
                        // skipped.
                        if (added != null) exported++ else skipped++
                    }
                    progress(rides.size, rides.size)
                    // One copy of the map annotations for the whole zip.
                    val annotations = Annotations.exportableMapLines(context)
                    // Nothing is added when no ride was exported, since the archive is then
                    // deleted.
                    if (exported > 0 && annotations.isNotEmpty()) {
                        zip.putNextEntry(ZipEntry("map_annotations.csv"))
                        val csv = annotations.joinToString("\n",
                            postfix = "\n").toByteArray(Charsets.UTF_8)
                        zip.write(csv)
                        zip.closeEntry()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure removes the pending entry and rethrows, so no partial archive is left
            // visible.
            resolver.delete(uri, null, null)
            throw e
        }

        if (exported == 0) {
            // Nothing exported: remove the empty archive.
            resolver.delete(uri, null, null)
            return Result(null, fileName, 0, skipped)
        }

        // Cleared so that the update changes only IS_PENDING.
        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return Result(uri, fileName, exported, skipped)
    }
}
