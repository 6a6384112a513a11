package io.github.brimedex.sensorlogger

import android.content.Context
import io.github.brimedex.sensorlogger.core.GeoPoint
import io.github.brimedex.sensorlogger.core.PrivacyTrim
import java.io.File

/**
 * Reads the spots you pinned so they can be shown back on the map and exported with the data.
 * Spots live in each ride's own folder (annotations.csv) and in map_annotations.csv beside the
 * rides folder; every existing file is read and the results merged.
 */
object Annotations {

    /** One annotation row: its position plus every field as text (so the summary shows what you set). */
    class Spot(val lat: Double, val lon: Double, val fields: Map<String, String>) {
        /** A short readable summary of what's been set on this spot, one "key: value" per line. */
        val summary: String get() =
            fields
                .filterKeys { it !in setOf("t_utc_ms", "lat", "lon", "accuracy_m") }
                .filterValues { it.isNotBlank() }
                .entries.joinToString("\n") { "${it.key.replace('_', ' ')}: ${it.value.replace(';', ',')}" }
    }

    /** Every spot, from every ride's annotations.csv plus the off-log map_annotations.csv. */
    fun all(context: Context): List<Spot> {
        val files = Rides.list(context).map { File(it, "annotations.csv") } + mapFile(context)
        return files.flatMap { read(it) }
    }

    /** The file the map tagger appends spots to (lives beside the rides folder). */
    fun mapFile(context: Context): File = File(Rides.root(context).parentFile, "map_annotations.csv")

    /** Append one row, writing the header first if the file is new. */
    @Synchronized
    fun append(file: File, row: String) {
        // Synchronized, so two appends from this process can't both find the file missing and
        // write the header twice.
        if (!file.exists()) {
            file.writeText(AnnotationPoll.HEADER)
        }
        file.appendText(row + "\n")
    }

    /** The map file's rows, header first, minus any spot within 250 m of a ride's first or last GPS fix; empty if none remain. */
    fun exportableMapLines(context: Context): List<String> {
        val file = mapFile(context)
        if (!file.exists()) return emptyList()
        // Rides without a gps.csv add no endpoints; with none at all, every parseable row is
        // exported.
        val endpoints = Rides.list(context).flatMap { endPoints(File(it, "gps.csv")) }
        return file.readLines().filter { it.isNotBlank() }.let { lines ->
            if (lines.size < 2) return@let emptyList()
            lines.drop(1).filter { row ->
                val parts = parseCsvLine(row)
                // A row whose lat or lon won't parse is left out of the export, not kept.
                val point = GeoPoint(0L, parts.getOrNull(1)?.toDoubleOrNull() ?: return@filter false, parts.getOrNull(2)?.toDoubleOrNull() ?: return@filter false)
                endpoints.none { PrivacyTrim.distanceM(it, point) <= PrivacyTrim.MAX_RADIUS_M }
            }.takeIf { it.isNotEmpty() }?.let { listOf(lines[0]) + it } ?: emptyList()
        }
    }

    private fun endPoints(gps: File): List<GeoPoint> {
        if (!gps.exists()) return emptyList()
        // Skips the header line; lat and lon are columns 2 and 3, split on plain commas, and lines
        // where either won't parse are ignored.
        val points = gps.useLines { seq -> seq.drop(1).mapNotNull { line ->
            val parts = line.split(','); val lat = parts.getOrNull(2)?.toDoubleOrNull(); val lon = parts.getOrNull(3)?.toDoubleOrNull()
            if (lat == null || lon == null) null else GeoPoint(0L, lat, lon) }.toList() }
        return listOfNotNull(points.firstOrNull(), points.lastOrNull())
    }

    /** Minimal CSV splitter: handles quoted fields, embedded commas and doubled quotes. */
    fun parseCsvLine(line: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder(); var quoted = false; var i = 0
        while (i < line.length) {
            val c = line[i]
            // Inside quotes, a doubled quote stands for one literal quote, and both characters are
            // consumed: "a""b",c gives [a"b, c].
            if (quoted && c == '"' && i + 1 < line.length && line[i + 1] == '"') { cur.append('"'); i++ }
            else if (c == '"') quoted = !quoted else if (c == ',' && !quoted) { out.add(cur.toString()); cur.clear() }
            else cur.append(c)
            i++
        }
        // The last field is always added, so a trailing comma gives a trailing empty field and an
        // empty line gives [""].
        out.add(cur.toString()); return out
    }

    /** Read one annotations.csv into Spots, each row keyed by its header; rows without a valid lat/lon are skipped. */
    fun read(file: File): List<Spot> {
        if (!file.exists()) return emptyList()
        val lines = file.readLines().filter { it.isNotBlank() }
        if (lines.size < 2) return emptyList()
        val header = parseCsvLine(lines[0])
        return lines.drop(1).mapNotNull { line ->
            val map = header.zip(parseCsvLine(line)).toMap()
            val lat = map["lat"]?.toDoubleOrNull(); val lon = map["lon"]?.toDoubleOrNull()
            if (lat != null && lon != null) Spot(lat, lon, map) else null
        }
    }
}
