package io.github.brimedex.sensorlogger

import android.content.Context
import org.json.JSONObject
import java.io.File

/** gps.csv rows heading east from ([lat], [lon]) in steps of 0.002° (about 136 m at 52°), a second apart. */
fun track(lat: Double, lon: Double, n: Int, t0: Long = 1_785_000_000_000L): List<String> =
    (0 until n).map { "${t0 + it * 1000},${t0 + it * 1000},$lat,${lon + it * 0.002},40.0,4.0,5.0" }

/** A ride folder as the recorder leaves it: gps.csv (when [gps] is given) and meta.json. */
fun ride(context: Context, name: String, gps: List<String>?, bike: String = "unknown", meta: JSONObject = JSONObject()): File {
    val dir = File(Rides.root(context), name).apply { mkdirs() }
    gps?.let { File(dir, Rides.GPS_FILE).writeText("t_utc_ms,fix_utc_ms,lat,lon,alt_m,accuracy_m,speed_mps\n" + it.joinToString("") { r -> "$r\n" }) }
    File(dir, Rides.META_FILE).writeText(meta.put("bike_type", bike).toString())
    return dir
}
