package io.github.brimedex.sensorlogger.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Picks the part of a recording that sits outside a privacy radius around its ends.
 * Kept free of storage and Android so the geodesic and window edges are
 * unit-testable.
 *
 * The radius is drawn uniformly per recording from [MIN_RADIUS_M], [MAX_RADIUS_M],
 * so the hidden location is not readable from a fixed radius across rides.
 */
object PrivacyTrim {

    const val MIN_RADIUS_M = 150.0
    const val MAX_RADIUS_M = 250.0

    /**
     * The range is [150, 250): the upper bound is exclusive.
     */
    fun randomRadiusM(random: Random): Double = random.nextDouble(MIN_RADIUS_M, MAX_RADIUS_M)

    /**
     * The window `[first beyond radius, last beyond radius]`: from the first point
     * farther than [startRadiusM] from the first fix to the last point farther than
     * [endRadiusM] from the last fix. Null when there are fewer than two points,
     * when either end never gets far enough, or when the window would be empty.
     */
    fun keepWindow(
        points: List<GeoPoint>,
        startRadiusM: Double,
        endRadiusM: Double = startRadiusM,
    ): LongRange? {
        if (points.size < 2) return null
        val home = points.first()
        val end = points.last()
        // Distance is measured from the first fix, not from the previous one. A point exactly on
        // the radius is not kept.
        val from = points.firstOrNull { distanceM(home, it) > startRadiusM } ?: return null
        val to = points.lastOrNull { distanceM(end, it) > endRadiusM } ?: return null
        // Equal times give null, so a window never collapses to a single instant.
        return if (from.tMs < to.tMs) from.tMs..to.tMs else null
    }

    /** Great-circle distance in meters (haversine, spherical-earth). */
    fun distanceM(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
            sin(dLon / 2).let { it * it }
        // Example: 0.001° of latitude is about 6,371,000 × 1.745e-5 ≈ 111 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    private const val EARTH_RADIUS_M = 6_371_000.0
}
