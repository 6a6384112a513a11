package io.github.brimedex.sensorlogger

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The time of a test track's first fix. */
const val T0 = 1_785_000_000_000L

/** gps.csv rows heading east from ([lat], [lon]) in steps of 0.002° (about 136 m at 52°), a second apart. */
fun track(lat: Double, lon: Double, n: Int): List<String> =
    (0 until n).map { "${T0 + it * 1000},${T0 + it * 1000},$lat,${lon + it * 0.002},40.0,4.0,5.0" }

/** A ride folder as the recorder leaves it: gps.csv (when [gps] is given) and meta.json. */
fun ride(context: Context, name: String, gps: List<String>?, bike: String = "unknown", meta: JSONObject = JSONObject()): File {
    val dir = File(Rides.root(context), name).apply { mkdirs() }
    gps?.let { File(dir, Rides.GPS_FILE).writeText("t_utc_ms,fix_utc_ms,lat,lon,alt_m,accuracy_m,speed_mps\n" + it.joinToString("") { r -> "$r\n" }) }
    File(dir, Rides.META_FILE).writeText(meta.put("bike_type", bike).toString())
    return dir
}

/** Eight fixes 136 m apart, trimmed at 200 m: the kept window runs from the third fix to the sixth. */
fun longRide(context: Context, name: String, meta: JSONObject = JSONObject(), sensorLagMs: Long = 0): File {
    val dir = ride(context, name, track(52.5, 13.4, 8), meta = meta.put("started_utc_ms", T0)
        .put("trim_start_m", 200.0).put("trim_end_m", 200.0).put("name_suffix", "abcd"))
    File(dir, Rides.ACCEL_FILE).writeText("t_utc_ms,x,y,z\n" +
        (0 until 8).joinToString("") { "${T0 + sensorLagMs + it * 1000}.0,0.1,0.2,9.8\n" })
    return dir
}
