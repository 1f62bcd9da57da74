package net.torvoria.control

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

/**
 * Dibuja un efecto en la tira calculando un color por LED a partir de un tiempo
 * en ms.
 */
object FxRender {

    // ruido pseudoaleatorio estable por (i, bucket): mismo "parpadeo" en cada redibujo
    private fun hash(a: Int, b: Int): Double {
        // Int arithmetic wraps on overflow. Masking off the sign bit gives a value in 0..1, and
        // the same (a, b) always gives the same value.
        var x = a * 374761393 + b * 668265263
        x = x xor (x ushr 13); x *= 1274126177
        x = x xor (x ushr 16)
        return (x and 0x7fffffff).toDouble() / Int.MAX_VALUE
    }

    /** ruido que se mueve despacio y se interpola (para fuego, velas, aurora) */
    private fun noise(i: Int, phase: Double): Double {
        // floor keeps negative phases correct. Smoothstep blending between the buckets k and k+1
        // makes the value continuous as phase crosses an integer.
        val k = floor(phase).toInt()
        val f = phase - k
        val s = f * f * (3 - 2 * f)  // suavizado
        return hash(i, k) * (1 - s) + hash(i, k + 1) * s
    }

    private fun hue(deg: Double, v: Float = 1f) = Rgb.hsv(deg.toFloat(), 1f, v)

    /** Pinta un frame. [t] ms de reloj · [c1]/[c2] colores · [stepMs] el "tempo" del efecto */
    fun render(fx: Fx, t: Long, c1: Int, c2: Int, stepMs: Int, out: IntArray) {
        val n = out.size
        // The max(…, 1) guard stops a stepMs of zero or less from dividing by zero. step counts
        // whole steps, while p keeps the fraction for smooth motion.
        val step = t / max(stepMs, 1)
        // p avanza un paso de efecto por cada stepMs, con fracción entre pasos
        val p = t.toDouble() / max(stepMs, 1)
        when (fx) {
            // ── efectos de la placa ──
            Fx.B_RAINBOW -> { val off = (step % 256); for (i in 0 until n) out[i] = hue(((off + i * 25) % 256).toDouble() / 256 * 360) }
            // This is a 0→255→0 triangle over 510 steps. For example, step 300 gives phase 300,
            // level 210, and brightness of about 0.82.
            Fx.B_BREATH -> { val phase = step % 510; val lvl = if (phase < 255) phase else 510 - phase; out.fill(Rgb.scale(c1, lvl / 255f)) }
            Fx.B_BLINK -> out.fill(if (step % 2 == 0L) c1 else Rgb.BLACK)
            Fx.B_CHASE, Fx.B_COMET, Fx.B_FIRE, Fx.B_TWINKLE -> {
                // los mismos de la app, con color único
                render(when (fx) {
                    Fx.B_CHASE -> Fx.CHASE; Fx.B_COMET -> Fx.COMET
                    Fx.B_FIRE -> Fx.FIRE; else -> Fx.TWINKLE
                }, t, c1, Rgb.BLACK, stepMs, out)
            }

            // LEDs are 36° apart in hue, and the hue advances 6° per step.
            Fx.WAVE -> for (i in 0 until n) out[i] = hue(i * 36.0 + p * 6)

            Fx.CHASE -> {                      // un punto que corre
                // mod keeps the position in 0..n-1, so the strip must have at least one LED here.
                val pos = floor(p).toLong().mod(n.toLong()).toInt()
                for (i in 0 until n) out[i] = if (i == pos) c1 else c2
            }
            Fx.COMET -> {                      // cabeza brillante + estela que se apaga
                val pos = (p % n)
                val tail = 4.0
                for (i in 0 until n) {
                    // This is the wrapped distance behind the head. With a tail of 4, d = 2 gives
                    // (1 − 0.5)² = 0.25 brightness.
                    val d = ((pos - i) % n + n) % n   // distancia detrás de la cabeza
                    out[i] = if (d < tail) Rgb.scale(c1, (1 - d / tail).pow(2).toFloat()) else Rgb.BLACK
                }
            }
            Fx.SCANNER -> {                    // rebota punta a punta como un K2000
                val span = (n - 1) * 2.0
                val x = p % span
                // The head moves 0→n-1→0 as a triangle wave over 2(n-1) steps. An LED one step
                // from the head gets (1 − 1/2.2)^1.5 ≈ 0.40 brightness.
                val head = if (x <= n - 1) x else span - x
                for (i in 0 until n) {
                    val d = abs(i - head)
                    out[i] = Rgb.scale(c1, max(0.0, 1 - d / 2.2).pow(1.5).toFloat())
                }
            }
            // c1 shows on one step in three, and c2 on the other two.
            Fx.STROBE -> out.fill(if (floor(p).toLong() % 3 == 0L) c1 else c2)

            Fx.FADE -> {                        // c1 <-> c2 suave
                // A full c1→c2→c1 cycle takes 25 steps. At p = 12.5 the colour is pure c2.
                val ph = (1 - cos(p / 25.0 * 2 * Math.PI)) / 2
                out.fill(Rgb.lerp(c1, c2, ph.toFloat()))
            }
            Fx.TWINKLE -> {                     // brillos al azar sobre el fondo c2
                val period = 20.0
                for (i in 0 until n) {
                    // A per-LED offset keeps the LEDs out of sync. Each 20-step window lights when
                    // its hash exceeds 0.45, and peaks at full c1 mid-window.
                    val phase = (p + hash(i, 999) * period)
                    val bucket = floor(phase / period).toInt()
                    val pos = (phase % period) / period          // 0..1 dentro del destello
                    val up = 1 - abs(2 * pos - 1)                // triángulo
                    val twinkling = hash(i, bucket) > 0.45
                    out[i] = if (twinkling) Rgb.lerp(c2, c1, up.toFloat()) else c2
                }
            }
            Fx.FIRE -> {                        // color c1 modulado por ruido + chispas
                for (i in 0 until n) {
                    val a = noise(i, p / 2.0)
                    val b = noise(i + 37, p / 1.3)
                    // The level stays within 0.3..1.0. Above 0.82 it is pushed toward warm white,
                    // up to 60% at level 1. A level of 0.91 gives 0.3.
                    val lvl = (0.3 + 0.7 * (a * 0.7 + b * 0.3))
                    var col = Rgb.lerp(Rgb.scale(c1, 0.2f), c1, lvl.toFloat())
                    // chispas calientes hacia blanco
                    if (lvl > 0.82) col = Rgb.lerp(col, Rgb.of(255, 200, 90), (((lvl - 0.82) / 0.18) * 0.6).toFloat())
                    out[i] = col
                }
            }
            Fx.SIREN -> {                       // mitad c1, mitad c2, parpadean alternado
                // This is an 8-step cycle. Steps 0 and 2 flash the first half in c1, steps 4 and 6
                // flash the second half in c2, and odd steps are dark. With an odd n, the second
                // half gets the extra LED.
                val phase = floor(p).toLong().mod(8L)
                val flashC1 = phase == 0L || phase == 2L
                val flashC2 = phase == 4L || phase == 6L
                val half = n / 2
                for (i in 0 until n) out[i] = when {
                    flashC1 -> if (i < half) c1 else Rgb.BLACK
                    flashC2 -> if (i >= half) c2 else Rgb.BLACK
                    else -> Rgb.BLACK
                }
            }
            Fx.GRADIENT -> {                    // degradado que gira, c1 -> c2 -> c1
                for (i in 0 until n) {
                    // The gradient makes one full turn every 40 steps. The LED at pos 0 is c1, and
                    // the LED at pos 0.5 is c2.
                    val pos = (i.toDouble() / n + p / 40.0) % 1.0
                    val ph = (1 - cos(pos * 2 * Math.PI)) / 2
                    out[i] = Rgb.lerp(c1, c2, ph.toFloat())
                }
            }
            Fx.THEATER -> {                     // grupos de 3 que avanzan (marquesina)
                val off = floor(p).toLong()
                // Every third LED is c1, and the pattern shifts one LED per step.
                for (i in 0 until n) out[i] = if ((i + off).mod(3L) == 0L) c1 else c2
            }
            Fx.HEARTBEAT -> {                   // dos golpes cortos y una pausa larga
                // This is a 22-step cycle with Gaussian beats at 1.5 and 5.0, the second at 65%
                // height. Brightness never drops below 6%.
                val beat = p % 22
                fun bump(center: Double, width: Double): Double =
                    exp(-((beat - center) / width) * ((beat - center) / width))
                val v = max(bump(1.5, 1.1), bump(5.0, 1.3) * 0.65)
                out.fill(Rgb.scale(c1, (0.06 + 0.94 * v).toFloat()))
            }
            Fx.CANDLE -> {                      // parpadeo orgánico de vela
                // The 77 and 78 indices give one flicker shared by the whole strip. It drives 80%
                // of the level, with 20% coming from each LED's own noise. The level stays within
                // 0.45..1.0.
                val flick = 0.6 * noise(77, p / 3.0) + 0.4 * noise(78, p / 1.1)
                for (i in 0 until n) {
                    val lvl = (0.45 + 0.55 * (0.8 * flick + 0.2 * noise(i, p / 2.0)))
                    out[i] = Rgb.scale(c1, lvl.toFloat())
                }
            }
            Fx.METEOR -> {                      // estela larga con chispas que caen
                // The extra 8 steps let the 8-LED tail leave the strip before the head wraps. At d
                // = 4 the brightness is (1 − 0.5)² = 0.25.
                val span = n + 8
                val head = (p % span)
                for (i in 0 until n) {
                    val d = head - i						   // detrás de la cabeza
                    out[i] = when {
                        d < 0 || d > 8 -> Rgb.BLACK
                        d < 1 -> c1								// cabeza brillante
                        else -> {								// cola que se apaga y titila
                            // About 75% of tail LEDs light on each step, and the choice changes
                            // every whole step.
                            val spark = hash(i, floor(p).toInt()) > 0.25
                            if (spark) Rgb.scale(c1, (1 - d / 8).let { it * it }.toFloat()) else Rgb.BLACK
                        }
                    }
                }
            }
            Fx.CONFETTI -> {                    // destellos de color que salen al azar y se desvanecen
                for (i in 0 until n) {
                    var col = Rgb.BLACK
                    // cada LED puede "disparar" una chispa por ventana de tiempo
                    val now = floor(p).toInt()
                    // This looks back 10 steps for the latest step whose hash exceeds 0.82, and
                    // shows black if there is none. A spark 5 steps old gets 0.5² = 0.25
                    // brightness.
                    for (j in 0 until 10) {
                        val k = now - j
                        if (hash(i, k) > 0.82) {
                            val fade = (1 - (p - k) / 10).coerceIn(0.0, 1.0)
                            col = Rgb.hsv((hash(k, i + 31) * 360).toFloat(), 1f, (fade * fade).toFloat())
                            break
                        }
                    }
                    out[i] = col
                }
            }
            Fx.AURORA -> {                      // verdes y violetas que se ondulan
                for (i in 0 until n) {
                    // i / 3 is integer division, so the hue noise seed changes every third LED.
                    // The i·0.37 phase still varies it per LED.
                    val wave = noise(i / 3, p / 25.0 + i * 0.37)
                    val hueShift = 110 + 180 * wave   // 110 verde -> 290 violeta
                    val bright = 0.25 + 0.75 * noise(i + 50, p / 18.0)
                    out[i] = Rgb.hsv(hueShift.toFloat(), 0.9f, bright.toFloat())
                }
            }
            Fx.BOUNCE -> {                      // dos c1/c2 rebotando encontrándose
                val span = (n - 1) * 2.0
                val x = p % span
                val a = if (x <= n - 1) x else span - x
                // b mirrors a, so the two dots meet at the middle of the strip.
                val b = n - 1 - a
                for (i in 0 until n) {
                    val da = max(0.0, 1 - abs(i - a) / 1.6)
                    val db = max(0.0, 1 - abs(i - b) / 1.6)
                    // mezcla aditiva de los dos puntos
                    val ca = Rgb.scale(c1, da.toFloat()); val cb = Rgb.scale(c2, db.toFloat())
                    // Channels are summed so the dots blend additively where they overlap.
                    out[i] = Rgb.of(Rgb.r(ca) + Rgb.r(cb), Rgb.g(ca) + Rgb.g(cb), Rgb.b(ca) + Rgb.b(cb))
                }
            }
        }
    }
}
