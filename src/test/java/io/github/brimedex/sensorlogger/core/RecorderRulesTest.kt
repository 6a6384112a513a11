package io.github.brimedex.sensorlogger.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

/** The rules the recorder rests on. */
class RecorderRulesTest {
    private val s = 1_000_000_000L

    @Test fun sensorClockFollowsLagJumpsOnly() {
        val clock = SensorClock(bootUtcMs = 100_000)
        // A lag within a second counts as none.
        assertEquals(101_000.0, clock.utcMs(s, s + 600_000_000), 1e-6)
        // A jump past a second is measured; drift within a second of it keeps it.
        assertEquals(104_500.0, clock.utcMs(2 * s, 2 * s + 2_500_000_000), 1e-6)
        assertEquals(105_500.0, clock.utcMs(3 * s, 3 * s + 3_000_000_000), 1e-6)
        assertEquals(2_500.0, clock.correctionMs, 1e-6)
        // Back to a small lag: no offset, the largest one stays recorded.
        assertEquals(104_000.0, clock.utcMs(4 * s, 4 * s), 1e-6)
        assertEquals(2_500.0, clock.correctionMs, 1e-6)
        assertEquals(-8_000.0, SensorClock.realignShiftMs(18_000.0, 10_000), 1e-6)
        assertEquals(0.0, SensorClock.realignShiftMs(15_000.0, 10_000), 1e-6)
    }

    @Test fun stopDetectorAnchorsOnAccurateFixesOutsideItsRadius() {
        val detector = StopDetector(startMs = 0)
        detector.onFix(GeoPoint(60_000, 52.5, 13.4), 5.0)
        // 0.0003° of latitude is about 33 m: drift, the anchor stays.
        detector.onFix(GeoPoint(300_000, 52.5003, 13.4), 5.0)
        // 0.001° is about 111 m, but the fix is too inaccurate to count.
        detector.onFix(GeoPoint(400_000, 52.501, 13.4), 50.0)
        assertEquals(60_000, detector.stillSinceMs)
        assertFalse(detector.shouldStop(659_999))
        assertTrue(detector.shouldStop(660_000))
        detector.onFix(GeoPoint(500_000, 52.501, 13.4), 5.0)
        assertEquals(500_000, detector.stillSinceMs)
    }

    @Test fun thirdOctaveBandsPlaceASineAndFloorSilence() {
        val analyzer = ThirdOctaveAnalyzer(44_100)
        val sine = DoubleArray(analyzer.frameSamples) { 0.5 * sin(2 * PI * 1000 * it / 44_100) }
        val loud = analyzer.process(sine)
        assertEquals("1000", analyzer.bandLabels[loud.bandDb.indices.maxBy { loud.bandDb[it] }])
        // A sine of amplitude 0.5 has a mean square of 0.125, about -9 dB; A-weighting is 0 dB at 1 kHz.
        assertEquals(-9.0, loud.laeqDb, 0.5)
        val quiet = analyzer.process(ShortArray(analyzer.frameSamples))
        assertEquals(-200.0, quiet.laeqDb, 0.0)
        assertTrue(quiet.bandDb.all { it == -200.0 })
    }
}
