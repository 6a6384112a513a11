package io.github.brimedex.sensorlogger

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Exports one ride's GPS track as a .gpx file to Downloads/BikeSensorLogger. */
object GpxExporter {

    /**
     * Unlike Exporter.Result, uri is never null here. The no-data case returns null from export
     * instead.
     */
    class Result(val uri: Uri, val fileName: String)

    /** Returns null if the ride has no GPS track or no track points. */
    fun export(context: Context, ride: File): Result? {
        val gps = File(ride, "gps.csv")
        if (!gps.exists()) return null
        /**
         * Times are formatted in UTC to match the literal Z suffix.
         */
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val fileName = "track_${ride.name}.gpx"
        val resolver: ContentResolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/gpx+xml")
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/BikeSensorLogger")
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Could not create $fileName in Downloads")

        var points = 0
        resolver.openOutputStream(uri)!!.bufferedWriter().use { out ->
            out.write("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
            out.write("""<gpx version="1.1" creator="Bike Sensor Logger" xmlns="http://www.topografix.com/GPX/1/1">""" + "\n")
            out.write("<trk><name>Ride ${ride.name}</name><type>cycling</type><trkseg>\n")
            gps.useLines { lines ->
                lines.drop(1).forEach { line ->
                    // UTC ms in column 1; lat, lon and elevation in columns 2-4
                    val f = line.split(',')
                    // Rows with fewer than five columns or no integer time are skipped and are not
                    // counted as points.
                    if (f.size < 5) return@forEach
                    val lat = f[2]; val lon = f[3]; val ele = f[4]
                    val time = iso.format(Date(f[1].toLongOrNull() ?: return@forEach))
                    out.write("""<trkpt lat="$lat" lon="$lon"><ele>$ele</ele><time>$time</time></trkpt>""" + "\n")
                    points++
                }
            }
            out.write("</trkseg></trk>\n</gpx>\n")
        }
        /**
         * The file already holds the GPX header and footer. With no track points it is removed.
         */
        if (points == 0) {
            resolver.delete(uri, null, null)
            return null
        }
        return Result(uri, fileName)
    }
}
