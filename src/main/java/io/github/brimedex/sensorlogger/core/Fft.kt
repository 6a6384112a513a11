/*
 * Overwrites re and im with their unscaled forward discrete Fourier transform (exponent sign
 * negative). The elements are first reordered by bit-reversed index, then log2(n) rounds of
 * butterflies merge transforms of size 2, 4, up to n.
 */
package io.github.brimedex.sensorlogger.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Iterative radix-2 Cooley–Tukey FFT, in place. Both arrays must have the same
 * power-of-two length.
 */
fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    require(n == im.size && n > 0 && n and (n - 1) == 0) { "FFT size must be a power of two" }

    // Bit-reversal permutation, so the butterflies below run in order.
    var j = 0
    for (i in 1 until n) {
        var bit = n ushr 1
        // j walks the bit-reversed counter. High set bits are cleared as a carry, then the next
        // clear bit is set. For n=8 and i=3 this gives j=6 (011 becomes 110).
        while (j and bit != 0) {
            j = j xor bit
            bit = bit ushr 1
        }
        j = j xor bit
        // Swapping only when i<j exchanges each pair once. Otherwise a second swap would undo the
        // first.
        if (i < j) {
            val tr = re[i]; re[i] = re[j]; re[j] = tr
            val ti = im[i]; im[i] = im[j]; im[j] = ti
        }
    }

    var size = 2
    while (size <= n) {
        val theta = -2.0 * PI / size
        val wre = cos(theta)
        val wim = sin(theta)
        var start = 0
        while (start < n) {
            var cre = 1.0
            var cim = 0.0
            for (k in 0 until size / 2) {
                val a = start + k
                val b = a + size / 2
                val tr = cre * re[b] - cim * im[b]
                val ti = cre * im[b] + cim * re[b]
                re[b] = re[a] - tr
                im[b] = im[a] - ti
                re[a] += tr
                im[a] += ti
                // The twiddle factor advances by one multiply by w=e^(-2πi/size) instead of
                // recomputing cos and sin for each k.
                val next = cre * wre - cim * wim
                cim = cre * wim + cim * wre
                cre = next
            }
            start += size
        }
        size = size shl 1
    }
}
