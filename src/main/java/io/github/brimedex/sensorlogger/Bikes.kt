package io.github.brimedex.sensorlogger

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The bikes you own — a type plus an optional name each, kept in the app's shared preferences as JSON. */
object Bikes {
    data class Bike(val type: String, val name: String) {
        /** "My bike (mountain)" — or just the type when no name was given. */
        val label: String get() = if (name.isBlank()) type else "$name ($type)"
    }

    /** The bike types to choose from. */
    val TYPES = listOf(
        "trekking", "city", "road / racing", "gravel", "mountain", "e-mountain",
        "e-bike", "cargo", "e-cargo", "folding", "recumbent", "velomobile", "other",
    )

    private const val PREFS = "bikes"
    private const val KEY = "list"

    fun list(context: Context): List<Bike> {
        // Nothing saved yet means no bikes, not an error.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        val arr = JSONArray(raw)
        // A missing name reads as "", so label falls back to the type; a missing type throws, as
        // does malformed JSON.
        return (0 until arr.length()).map { val o = arr.getJSONObject(it); Bike(o.getString("type"), o.optString("name")) }
    }

    fun save(context: Context, bikes: List<Bike>) {
        val arr = JSONArray(bikes.map { JSONObject().put("type", it.type).put("name", it.name) })
        // Each save replaces the whole stored list; apply() writes in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
