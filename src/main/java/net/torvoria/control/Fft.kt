/*
 * Computes an in-place, unnormalized forward complex FFT over the paired re/im arrays, which must
 * have the same length. It first puts the samples in bit-reversed order. It then runs log2(n)
 * butterfly stages of growing span, so the output overwrites the input.
 */
package net.torvoria.control

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** FFT compleja radix-2 en el sitio; el tamaño debe ser potencia de dos. */
object Fft {
    fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        // Reordenamiento por inversión de bits.
        var j = 0
        // j tracks the bit reversal of i, built by carry from the top bit down. With n=8: i=1
        // gives j=4, i=2 gives j=2, i=3 gives j=6.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            // Swapping only when i<j swaps each pair once and leaves fixed points alone.
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            // The negative angle makes this the forward transform. The twiddle step for a span of
            // len is e^(-2πi/len).
            val ang = -2 * PI / len
            val wr = cos(ang).toFloat(); val wi = sin(ang).toFloat()
            for (s in 0 until n step len) {
                // The twiddle starts at 1 and is rotated by w after each butterfly, instead of
                // calling cos/sin for every k.
                var cr = 1f; var ci = 0f
                for (k in 0 until len / 2) {
                    val a = s + k; val b = a + len / 2
                    // Multiplies the upper element by the twiddle. The pair then becomes a+x and
                    // a−x.
                    val xr = re[b] * cr - im[b] * ci
                    val xi = re[b] * ci + im[b] * cr
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                    val nr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr; cr = nr
                }
            }
            len = len shl 1
        }
    }
}
