package net.torvoria.control

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Real-time FFT → logarithmic frequency bands → per-band gain/threshold → peak-tracked
 * levels.
 */
class SpectrumAnalyzer(
    val sampleRate: Int = 44100,
    val size: Int = 1024,
    val bands: Int = 10,
) {
    val levels = FloatArray(bands)       // 0..1 per band
    var loudness = 0.0f                  // average band level with slow release
        private set
    var rmsDb = -120f
        private set

    @Volatile var gain = 1.5f
    @Volatile var thresholdDb = -55f     // below this RMS level the bands are gated to zero
    @Volatile var smoothing = 0.65f      // release factor for falling levels

    // Hann window
    private val window = FloatArray(size) { (0.5 * (1 - Math.cos(2 * Math.PI * it / (size - 1)))).toFloat() }
    private val re = FloatArray(size); private val im = FloatArray(size)
    private val raw = FloatArray(bands)
    // Slowly decaying per-band peaks used to normalize each band.
    private val peaks = FloatArray(bands) { 0.001f }
    // Slowly decaying peak over all bands; sets a floor for the per-band peaks.
    private var globalPeak = 0.001f
    private val edges = IntArray(bands + 1)
    // Per-band weight that lifts higher bands: sqrt(centre frequency / 250 Hz).
    private val tilt = FloatArray(bands)

    init {
        // Logarithmic band edges (in FFT bins) from 60 Hz to 8 kHz, each band at least one bin wide.
        val binHz = sampleRate.toDouble() / size
        // The loop fills bands+1 edges. With the defaults, binHz is about 43.07, so 60 Hz is bin 1
        // and 8 kHz is bin 185.
        for (b in 0..bands) {
            val f = 60.0 * Math.pow(8000.0 / 60.0, b.toDouble() / bands)   // 60Hz → 8kHz
            edges[b] = (f / binHz).toInt().coerceAtLeast(1)
            // Edges are forced strictly increasing, so every band spans at least one bin.
            if (b > 0 && edges[b] <= edges[b - 1]) edges[b] = edges[b - 1] + 1
        }
        for (b in 0 until bands) {
            val center = (edges[b] + edges[b + 1]) / 2.0 * binHz
            tilt[b] = sqrt(center / 250.0).toFloat()
        }
    }

    /** Analyzes one block of PCM samples and returns the updated band levels. */
    fun process(samples: ShortArray): FloatArray {
        var sumSq = 0.0
        for (i in 0 until size) {
            // Short blocks are zero-padded and samples beyond size are ignored. Dividing by 32768
            // scales 16-bit PCM into [-1,1).
            val x = if (i < samples.size) samples[i] / 32768f else 0f
            sumSq += x * x
            re[i] = x * window[i]; im[i] = 0f
        }
        // The 1e-9 keeps log10 finite on silence, which then reads about -180 dB.
        rmsDb = (20 * log10(sqrt(sumSq / size) + 1e-9)).toFloat()
        Fft.fft(re, im)
        var maxRaw = 0f
        for (b in 0 until bands) {
            var acc = 0f
            val lo = edges[b]; val hi = max(edges[b + 1], lo + 1)
            for (k in lo until hi) acc += sqrt(re[k] * re[k] + im[k] * im[k])
            raw[b] = acc / (hi - lo) * tilt[b]
            if (raw[b] > maxRaw) maxRaw = raw[b]
        }
        // The global peak decays 0.3% per block but never drops below 0.001, which keeps every
        // per-band peak positive for the division below.
        globalPeak = max(maxRaw, max(globalPeak * 0.997f, 0.001f))
        val gate = rmsDb < thresholdDb
        // The cap at 0.97 means each release still moves at least 3% toward the target per block.
        val g = gain; val sm = smoothing.coerceIn(0f, 0.97f)
        for (b in 0 until bands) {
            // Per-band peak never drops below 12 % of the global peak.
            peaks[b] = max(raw[b], max(peaks[b] * 0.996f, globalPeak * 0.12f))
            val norm = raw[b] / peaks[b]
            val curve = norm.pow(0.8f)
            // A band at its peak gives 1 × 1.5 × 0.8 = 1.2 with the default gain, which is clamped
            // to 1.
            val amp = (curve * g * 0.80f).coerceIn(0f, 1f)
            val target = if (gate) 0f else amp
            // Instant attack, smoothed release.
            levels[b] = if (target > levels[b]) target else (levels[b] * sm + (1 - sm) * target)
        }
        // Loudness decays by the smoothing factor each block, and while gated it only decays.
        val atk = (loudness * sm)                  // slow release
        loudness = if (!gate) max((levels.sum() / bands), atk) else atk
        return levels
    }
}
