/*
 * Turns audio band levels and an overall loudness into one colour per light, using a different
 * rule for each enum value. Callers pass a reusable output array whose size sets the light count.
 * Spectrum and single-colour modes read one band per light, so levels needs at least that many
 * entries; the pulse and beat modes read the first three bands. Beat mode keeps its state in one
 * shared Beat object across calls, so t should increase from call to call.
 */
package net.torvoria.control

/**
 * Modos de visualización musical. Cada uno transforma las bandas + volumen en un frame
 * de colores.
 */
enum class MusicMode(val label: String) {
    SPECTRUM("Espectro"),
    SINGLE("Un color"),
    VU("Vúmetro"),
    CENTER("Desde el centro"),
    PULSE("Pulso"),
    BEAT("Golpe");

    /** Rellena [out] con el siguiente frame (hasta [out].size luces). [levels]: bandas 0..1. */
    fun frame(levels: FloatArray, loud: Float, color: Int, t: Long, out: IntArray) {
        val n = out.size
        when (this) {
            SPECTRUM -> for (i in 0 until n) {
                val e = levels[i]
                out[i] = Rgb.hsv(i * 30f, 1f, e)
            }
            SINGLE -> for (i in 0 until n) out[i] = Rgb.scale(color, levels[i])
            VU -> {
                // The 1.3 gain fills the bar before loudness reaches 1. For example, loud 0.5 with
                // 10 lights gives lit 6.5: lights 0 to 5 are full, light 6 is at half and the rest
                // are off.
                val lit = (loud * 1.3f).coerceIn(0f, 1f) * n
                for (i in 0 until n) {
                    val f = (lit - i).coerceIn(0f, 1f)
                    out[i] = Rgb.hsv(120f - i * 13f, 1f, f)
                }
            }
            CENTER -> {
                val half = n / 2
                val lit = (loud * 1.3f).coerceIn(0f, 1f) * half
                for (i in 0 until n) {
                    // d is the distance from the middle pair of lights, so light half-1 and light
                    // half both get 0 and light up first.
                    val d = if (i < half) half - 1 - i else i - half
                    val f = (lit - d).coerceIn(0f, 1f)
                    out[i] = Rgb.scale(Rgb.lerp(color, Rgb.of(255, 255, 255), d / (half * 2f)), f)
                }
            }
            PULSE -> {
                val bass = ((levels[0] + levels[1] + levels[2]) / 3f).coerceIn(0f, 1f)
                // The hue moves one degree every 40 ms, so a full turn takes 14.4 seconds.
                val base = ((t / 40) % 360).toFloat()
                for (i in 0 until n) out[i] = Rgb.hsv(base + i * 8f, 1f, bass)
            }
            BEAT -> {
                val bass = ((levels[0] + levels[1] + levels[2]) / 3f).coerceIn(0f, 1f)
                Beat.update(bass, t)
                val c = Rgb.hsv(Beat.hue, 1f, Beat.env)
                out.fill(c)
            }
        }
    }

    /** Detector de golpes: envolvente que decae y salta de tono en cada golpe de graves. */
    private object Beat {
        var env = 0f
        private var prev = 0f
        var hue = 0f
        private var lastBeat = 0L
        private var lastT = 0L

        fun update(bass: Float, t: Long) {
            // The clamp to 0..200 ms stops a time jump or a backwards clock from wiping out the
            // envelope in one step.
            val dt = (t - lastT).coerceIn(0L, 200L)
            lastT = t
            env *= Math.pow(0.04, dt / 1000.0).toFloat()   // decae al 4 % por segundo
            // A beat needs loud bass, a rise of more than 0.12 since the last call, and a gap of
            // more than 160 ms since the last beat.
            if (bass > 0.55f && bass - prev > 0.12f && t - lastBeat > 160) {
                lastBeat = t
                // Each beat moves the hue forward by between 70 and 159 degrees.
                hue = (hue + 70f + (t % 90)) % 360f
                env = 1f
            }
            prev = bass
        }
    }
}
