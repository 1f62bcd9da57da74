/*
 * Packs 8-bit channels into opaque ARGB ints, unpacks them, converts between HSV and RGB, blends,
 * dims and rescales colours, and formats hex. Every builder ends in of, so channel arithmetic that
 * overshoots 0..255 saturates instead of spilling into a neighbouring byte.
 */
package net.torvoria.control

import kotlin.math.floor
import kotlin.math.roundToInt

/** Packed ARGB colour helpers (alpha forced to 0xFF). */
object Rgb {
    /**
     * Example: of(300, -5, 10) clamps to 255, 0, 10, giving 0xFFFF000A.
     */
    fun of(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    fun r(c: Int) = (c shr 16) and 0xFF
    fun g(c: Int) = (c shr 8) and 0xFF
    fun b(c: Int) = c and 0xFF

    val BLACK = of(0, 0, 0)

    /** hue in degrees (wrapped into [0,360)), saturation & value [0,1] */
    fun hsv(h: Float, s: Float, v: Float): Int {
        val ss = s.coerceIn(0f, 1f)
        val vv = v.coerceIn(0f, 1f)
        // Kotlin's % keeps the dividend's sign, hence the +360 before the second %: h = -30 gives
        // 330, a sector value of 5.5.
        val hh = ((h % 360f) + 360f) % 360f / 60f
        val i = floor(hh).toInt()
        val f = hh - i
        val p = (1 - ss) * vv
        val q = (1 - ss * f) * vv
        val t = (1 - (1 - f) * ss) * vv
        val (r, g, b) = when (i) {
            0 -> Triple(vv, t, p)
            1 -> Triple(q, vv, p)
            2 -> Triple(p, vv, t)
            3 -> Triple(p, q, vv)
            4 -> Triple(t, p, vv)
            else -> Triple(vv, p, q)
        }
        // Example: hsv(120, 1, 1) has f = 0 and p = t = 0, so sector 2 yields pure green
        // 0xFF00FF00.
        return of((r * 255).roundToInt(), (g * 255).roundToInt(), (b * 255).roundToInt())
    }

    /** returns floatArrayOf(h, s, v) */
    fun toHsv(c: Int): FloatArray {
        val r = this.r(c) / 255f; val g = this.g(c) / 255f; val b = this.b(c) / 255f
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b); val d = mx - mn
        var h = when {
            d == 0f -> 0f
            mx == r -> 60f * (((g - b) / d) % 6f)
            mx == g -> 60f * ((b - r) / d + 2)
            else -> 60f * ((r - g) / d + 4)
        }
        // Magenta (255, 0, 255) takes the red branch with -60, which is shifted here to 300.
        if (h < 0) h += 360f
        val s = if (mx == 0f) 0f else d / mx
        return floatArrayOf(h, s, mx)
    }

    /**
     * Halfway from black to white gives 127.5 per channel, which rounds to 0xFF808080.
     */
    fun lerp(a: Int, b: Int, t: Float): Int {
        val tt = t.coerceIn(0f, 1f)
        return of(
            (r(a) + (r(b) - r(a)) * tt).roundToInt(),
            (g(a) + (g(b) - g(a)) * tt).roundToInt(),
            (this.b(a) + (this.b(b) - this.b(a)) * tt).roundToInt(),
        )
    }

    /**
     * f is clamped to 0..1, so this can only dim a colour.
     */
    fun scale(c: Int, f: Float): Int {
        val k = f.coerceIn(0f, 1f)
        return of((r(c) * k).roundToInt(), (g(c) * k).roundToInt(), (b(c) * k).roundToInt())
    }

    /** brightest channel as 0..1 */
    fun level(c: Int) = maxOf(r(c), g(c), b(c)) / 255f

    /** stretch so the brightest channel hits 255 (keeps hue, full brightness) */
    fun normalize(c: Int): Int {
        // Example: (0, 51, 102) has k = 2.5 and becomes (0, 128, 255).
        val m = maxOf(r(c), g(c), b(c))
        if (m == 0) return BLACK
        val k = 255f / m
        return of((r(c) * k).roundToInt(), (g(c) * k).roundToInt(), (b(c) * k).roundToInt())
    }

    /**
     * Alpha is dropped: the Cálido preset prints as #FF8C28.
     */
    fun hex(c: Int) = "#%02X%02X%02X".format(r(c), g(c), b(c))

    val PRESETS: List<Pair<String, Int>> = listOf(
        "Cálido" to of(255, 140, 40), "Frío" to of(200, 225, 255), "Blanco" to of(255, 255, 255),
        "Rojo" to of(255, 0, 0), "Ámbar" to of(255, 100, 0), "Amarillo" to of(255, 200, 0),
        "Verde" to of(0, 255, 30), "Cian" to of(0, 220, 255), "Azul" to of(0, 30, 255),
        "Morado" to of(140, 0, 255), "Rosa" to of(255, 20, 110),
    )
}
