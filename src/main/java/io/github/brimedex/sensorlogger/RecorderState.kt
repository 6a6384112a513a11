package io.github.brimedex.sensorlogger

import java.io.File

/** Live view of the recorder's health, readable from any thread. */
object RecorderState {
    @Volatile var recording = false
    @Volatile var rideDir: File? = null
    @Volatile var startedAtMs = 0L

    @Volatile var accelSamples = 0L
    @Volatile var gyroSamples = 0L
    @Volatile var pressureSamples = 0L
    @Volatile var gpsFixes = 0L
    @Volatile var annotations = 0
    @Volatile var lastFix: DoubleArray? = null

    // Latest derived readings.
    @Volatile var lastGpsAccuracyM = Float.NaN
    @Volatile var lastSpeedKmh = Float.NaN
    @Volatile var lastLaeqDb = Double.NaN

    // Raw microphone frames seen since start.
    @Volatile var soundFrames = 0L

    // Non-null when recording failed for a reason worth telling the user.
    @Volatile var error: String? = null

    // True when the last recording stopped on its own.
    @Volatile var autoStopped = false

    /**
     * Only counters and readings are reset; recording and rideDir are left to the caller. Fields
     * are volatile one by one, so a reader may see a mix of old and new values.
     */
    fun reset() {
        startedAtMs = System.currentTimeMillis()
        accelSamples = 0; gyroSamples = 0; pressureSamples = 0
        gpsFixes = 0; annotations = 0; lastFix = null; soundFrames = 0
        lastGpsAccuracyM = Float.NaN; lastSpeedKmh = Float.NaN; lastLaeqDb = Double.NaN
        error = null; autoStopped = false
    }
}
