/*
 * Computes an unscaled forward FFT in place. The code first reorders both arrays into bit-reversed
 * index order. It then runs butterfly stages of span 2, 4 and so on up to n, each using twiddles
 * e^(-2πik/len).
 */
package com.calvovio.equalizer314.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Iterative radix-2 complex FFT. */
object SimpleFFT {

    /** Forward transform in place of [re] + i·[im], both of one power-of-two length. */
    fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        // Bit-reversal permutation
        var j = 0
        // j holds i bit-reversed, incremented from the top bit with a downward carry; for n=8,
        // i=1,2,3 give j=4,2,6.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            // Swapping only when i<j exchanges each pair once.
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            val half = len / 2
            for (k in 0 until half) {
                val angle = -2.0 * PI * k / len
                val wr = cos(angle).toFloat()
                val wi = sin(angle).toFloat()
                for (start in 0 until n step len) {
                    val a = start + k
                    val b = a + half
                    val xr = re[b] * wr - im[b] * wi
                    val xi = re[b] * wi + im[b] * wr
                    // Butterfly: a becomes a+w·b and b becomes a−w·b.
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len *= 2
        }
    }
}
