package io.github.brimedex.sensorlogger.core

/** One GNSS fix: time plus latitude/longitude in WGS84 degrees. */
data class GeoPoint(val tMs: Long, val lat: Double, val lon: Double)
