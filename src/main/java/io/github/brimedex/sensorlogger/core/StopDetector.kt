package io.github.brimedex.sensorlogger.core

/**
 * Decides when a recording should end automatically: the rider has not left a small
 * area for [idleMs].
 *
 * "Still" is anchored, not instantaneous: a fix counts as movement only once it is
 * more than [radiusM] from the current anchor. Fixes less accurate than
 * [maxAccuracyM] are ignored.
 *
 * Kept free of storage and Android so the arithmetic is unit-testable.
 */
class StopDetector(
    startMs: Long,
    val radiusM: Double = 50.0,
    val idleMs: Long = 10 * 60_000L,
    val maxAccuracyM: Double = 30.0,
) {

    // Until the first usable fix arrives, the rider counts as still since the start.
    var stillSinceMs = startMs
        private set
    private var anchor: GeoPoint? = null

    fun onFix(point: GeoPoint, accuracyM: Double) {
        // A rejected fix neither moves the anchor nor resets the idle timer.
        if (accuracyM > maxAccuracyM) return
        val current = anchor
        // The first usable fix always sets the anchor and restarts the timer at its own time.
        // Drift inside the radius leaves both unchanged.
        if (current == null || PrivacyTrim.distanceM(current, point) > radiusM) {
            anchor = point
            stillSinceMs = point.tMs
        }
    }

    /**
     * Compares nowMs with fix times, so both must use the same clock. Example: still since 0
     * returns true from 600,000.
     */
    fun shouldStop(nowMs: Long): Boolean = nowMs - stillSinceMs >= idleMs
}
