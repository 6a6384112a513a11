package io.github.brimedex.sensorlogger.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Third-octave band levels and overall A-weighted level for a short-time frame, computed from
 * the magnitude spectrum. Band membership is assigned per FFT bin (by its centre frequency
 * falling inside the band's geometric edges), so the bands are disjoint and their energies are
 * non-negative.
 */
class ThirdOctaveAnalyzer(
    val sampleRate: Int,
    val frameSeconds: Double = 0.125,   // 125 ms frame
) {
    val frameSamples: Int = (sampleRate * frameSeconds).toInt()
    /**
     * Smallest power of two not below frameSamples. For example, 6000 samples at 48 kHz give
     * highestOneBit(5999) = 4096, shifted to 8192, while 4096 samples stay 4096.
     */
    private val fftSize: Int = Integer.highestOneBit(frameSamples - 1) shl 1

    /**
     * Gives 26 centres from about 50 Hz to 15.8 kHz, one per NOMINAL entry, before the Nyquist
     * filter drops any.
     */
    val bandCenters: DoubleArray = (-13..12)
        .map { 1000.0 * 10.0.pow(it / 10.0) }
        .filter { it * BAND_EDGE_FACTOR < sampleRate / 2.0 }   // band must sit below Nyquist
        .toDoubleArray()
    val bandLabels: List<String> = bandCenters.map { nominalLabel(it) }

    private val window = DoubleArray(frameSamples) { 0.5 - 0.5 * cos(2.0 * PI * it / (frameSamples - 1)) }
    private val windowPower = window.fold(0.0) { acc, w -> acc + w * w }
    // FFT bin -> third-octave band index (or -1 if outside all bands), and its A-weight.
    private val binBand = IntArray(fftSize / 2 + 1) { bin ->
        val f = bin.toDouble() * sampleRate / fftSize
        // Edges are half-open and adjacent bands share an edge, so each bin falls in at most one
        // band; -1 means it falls in none.
        bandCenters.indexOfFirst { f >= it / BAND_EDGE_FACTOR && f < it * BAND_EDGE_FACTOR }
    }
    private val binAWeight = DoubleArray(fftSize / 2 + 1) { bin ->
        val f = bin.toDouble() * sampleRate / fftSize
        // Bins outside 20 Hz to 20 kHz add nothing to the A-weighted total.
        if (f < 20.0 || f > 20000.0) 0.0 else 10.0.pow(aWeightingDb(f) / 10.0)
    }

    /**
     * Scratch buffers reused by every call, so one instance must not process two frames at once.
     */
    private val re = DoubleArray(fftSize)
    private val im = DoubleArray(fftSize)

    /**
     * @param samples  full-scale 16-bit PCM, at least [frameSamples] long
     * @param offset   start index of the frame within [samples]
     */
    fun process(samples: ShortArray, offset: Int = 0): Result {
        require(samples.size - offset >= frameSamples) { "Need $frameSamples samples" }
        for (i in 0 until frameSamples) re[i] = (samples[offset + i] / 32768.0) * window[i]
        // re and im still hold the previous frame, so the padding and im must be cleared on every
        // call.
        for (i in frameSamples until fftSize) re[i] = 0.0
        im.fill(0.0)
        return analyse()
    }

    /** Same as [process] for samples already normalised to ±1. */
    fun process(samples: DoubleArray, offset: Int = 0): Result {
        require(samples.size - offset >= frameSamples) { "Need $frameSamples samples" }
        for (i in 0 until frameSamples) re[i] = samples[offset + i] * window[i]
        for (i in frameSamples until fftSize) re[i] = 0.0
        im.fill(0.0)
        return analyse()
    }

    private fun analyse(): Result {
        fft(re, im)
        val bands = DoubleArray(bandCenters.size)
        var wholeA = 0.0
        // Parseval: sum(re^2+im^2) over all bins = fftSize * (sum of windowed time^2). Divide so the
        // total is the window-weighted mean-square of the frame. One-sided doubling, DC and
        // Nyquist excluded.
        val scale = fftSize * windowPower
        for (bin in 0..fftSize / 2) {
            var ms = (re[bin] * re[bin] + im[bin] * im[bin]) / scale
            if (bin != 0 && bin != fftSize / 2) ms *= 2.0
            val band = binBand[bin]
            if (band >= 0) bands[band] += ms   // per-bin mask
            wholeA += ms * binAWeight[bin]
        }
        val bandDb = DoubleArray(bands.size) { toDb(bands[it]) }
        return Result(bandDb, toDb(wholeA))
    }

    /**
     * bandDb follows bandCenters and bandLabels index by index.
     */
    class Result(val bandDb: DoubleArray, val laeqDb: Double)

    companion object {
        // Geometric band edges at center / and * 10^(1/20).
        val BAND_EDGE_FACTOR: Double = 10.0.pow(1.0 / 20.0)
        private const val FLOOR_DB = -200.0     // silence floor

        private val NOMINAL = intArrayOf(
            50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250,
            1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000,
        )

        /**
         * Zero energy maps to FLOOR_DB instead of negative infinity. A mean square of 1.0 (full
         * scale) gives 0 dB.
         */
        private fun toDb(meanSquare: Double): Double =
            if (meanSquare <= 0.0) FLOOR_DB else max(FLOOR_DB, 10.0 * log10(meanSquare))

        private fun nominalLabel(center: Double): String =
            NOMINAL.minBy { kotlin.math.abs(log10(it.toDouble()) - log10(center)) }.toString()

        /** A-weighting gain in dB at frequency [f]. */
        fun aWeightingDb(f: Double): Double {
            val f2 = f * f
            val ra = 12200.0 * 12200.0 * f2 * f2 /
                ((f2 + 20.6 * 20.6) * sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12200.0 * 12200.0))
            // The +2 dB offset brings the gain to about 0 dB at 1 kHz.
            return 20.0 * log10(ra) + 2.0
        }
    }
}
