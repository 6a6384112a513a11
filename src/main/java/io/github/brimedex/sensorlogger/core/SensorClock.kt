package io.github.brimedex.sensorlogger.core

import kotlin.math.abs

/**
 * Converts a sensor's event timestamps (elapsed-realtime nanoseconds) into UTC
 * milliseconds, based on the boot time in UTC.
 *
 * The lag between an event's timestamp and its arrival is tracked: when it moves by
 * more than [MAX_LAG_MS] from the current offset, the offset is re-measured (a lag
 * within [MAX_LAG_MS] counts as no offset at all). [correctionMs] keeps the largest
 * offset applied so far.
 */
class SensorClock(private val bootUtcMs: Long) {

    private var offsetMs = 0.0

    /** Largest offset applied so far, in milliseconds. */
    var correctionMs: Double = 0.0
        private set

    /** This sensor event's timestamp in UTC milliseconds. */
    fun utcMs(eventNs: Long, arrivalElapsedNs: Long): Double {
        // Lag is positive when the event is older than its arrival.
        val lagMs = (arrivalElapsedNs - eventNs) / 1e6
        // Example: with offset 0, a lag of 1500 sets the offset to 1500. A later lag of 1800 is
        // within 1000 of that, so the offset stays.
        if (abs(lagMs - offsetMs) > MAX_LAG_MS) {
            // Any lag within ±1000 resets the offset to exactly 0 rather than to the small lag.
            offsetMs = if (abs(lagMs) <= MAX_LAG_MS) 0.0 else lagMs
            // Compares sizes but keeps the sign of the larger offset.
            if (abs(offsetMs) > abs(correctionMs)) correctionMs = offsetMs
        }
        return bootUtcMs + eventNs / 1e6 + offsetMs
    }

    companion object {
        /** Start gap beyond which a recording's timeline is shifted. */
        const val MAX_START_GAP_MS = 5_000.0

        /**
         * The shift to add to sensor timestamps so the first row lines up with
         * [startedUtcMs]: the negated gap when it exceeds [MAX_START_GAP_MS],
         * otherwise `0`.
         */
        fun realignShiftMs(firstRowUtcMs: Double, startedUtcMs: Long): Double {
            val gap = firstRowUtcMs - startedUtcMs
            // Example: a first row 8000 ms after the start gives −8000, and one 3000 ms after
            // gives 0.
            return if (abs(gap) > MAX_START_GAP_MS) -gap else 0.0
        }

        /** Lag change that triggers a re-measured offset. */
        const val MAX_LAG_MS = 1_000.0
    }
}
