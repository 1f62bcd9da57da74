/*
 * Catalog of lighting effect modes. Each entry carries its label and description, an optional
 * effect name known to the board, flags for whether the first color, second color and speed apply,
 * and default values for them. Entries with a board name run on the board and can be found again
 * from that name; entries with null are drawn by the app. The companion converts between a 0..1
 * slider position and milliseconds per step on a logarithmic scale, so equal slider moves change
 * the speed by equal ratios.
 */
package net.torvoria.control

import kotlin.math.roundToInt

/**
 * Modos de efecto. Los que tienen [board] corren en la placa; el resto los dibuja
 * la app.
 */
enum class Fx(
    val label: String,
    val desc: String,
    /** nombre del efecto en la placa; null = efecto propio de la app */
    val board: String?,
    val usesC1: Boolean,
    val usesC2: Boolean,
    val usesSpeed: Boolean,
    val defC1: Int,
    val defC2: Int,
    val defSpeed: Int, // ms por paso
) {
    // ── en la placa ──
    B_RAINBOW("Arcoíris", "Ciclo suave de colores", "rainbow", false, false, true, Rgb.BLACK, Rgb.BLACK, 20),
    /**
     * Board entries set usesC2 false and keep BLACK as the second default, so only the first color
     * applies to them.
     */
    B_BREATH("Respiración", "Sube y baja en tu color", "breathing", true, false, true, Rgb.of(0, 150, 255), Rgb.BLACK, 10),
    B_BLINK("Parpadeo", "Enciende y apaga", "blink", true, false, true, Rgb.of(255, 255, 255), Rgb.BLACK, 500),
    B_CHASE("Persecución", "Un punto que corre", "chase", true, false, true, Rgb.of(0, 220, 255), Rgb.BLACK, 90),
    B_COMET("Cometa", "Punto con estela", "comet", true, false, true, Rgb.of(255, 60, 200), Rgb.BLACK, 70),
    B_FIRE("Fuego", "Llama que titila", "fire", true, false, true, Rgb.of(255, 70, 0), Rgb.BLACK, 60),
    B_TWINKLE("Destellos", "Brillos al azar", "twinkle", true, false, true, Rgb.of(255, 220, 160), Rgb.BLACK, 60),

    // ── propios de la app ──
    WAVE("Ola arcoíris", "El arcoíris recorre la tira", null, false, false, true, Rgb.BLACK, Rgb.BLACK, 40),
    /**
     * Unlike B_CHASE, this app version also uses a second color, drawn on every LED except the
     * moving point.
     */
    CHASE("Persecución", "Un punto que corre", null, true, true, true, Rgb.of(0, 220, 255), Rgb.of(0, 0, 40), 90),
    COMET("Cometa", "Punto con estela", null, true, false, true, Rgb.of(255, 60, 200), Rgb.BLACK, 70),
    SCANNER("Escáner", "Va y vuelve de punta a punta", null, true, false, true, Rgb.of(255, 0, 0), Rgb.BLACK, 70),
    STROBE("Estrobo", "Destellos al ritmo que elijas", null, true, true, true, Rgb.of(255, 255, 255), Rgb.BLACK, 60),
    FADE("Fundido", "Pasa de un color a otro", null, true, true, true, Rgb.of(255, 0, 120), Rgb.of(0, 200, 255), 50),
    TWINKLE("Destellos", "Brillos al azar", null, true, true, true, Rgb.of(255, 220, 160), Rgb.of(0, 0, 25), 50),
    FIRE("Fuego", "Llama que titila", null, true, false, true, Rgb.of(255, 70, 0), Rgb.BLACK, 70),
    SIREN("Sirena", "Dos colores alternados", null, true, true, true, Rgb.of(255, 0, 0), Rgb.of(0, 40, 255), 90),
    GRADIENT("Degradado", "Dos colores que giran", null, true, true, true, Rgb.of(255, 0, 90), Rgb.of(60, 0, 255), 90),
    THEATER("Marquesina", "Luces de cartel que avanzan", null, true, true, true, Rgb.of(255, 170, 40), Rgb.of(20, 0, 0), 140),
    HEARTBEAT("Latido", "Doble pulso como un corazón", null, true, false, true, Rgb.of(255, 0, 40), Rgb.BLACK, 50),
    CANDLE("Vela", "Luz cálida que tiembla suave", null, true, false, true, Rgb.of(255, 110, 20), Rgb.BLACK, 80),
    METEOR("Meteoro", "Estela que se deshace en chispas", null, true, false, true, Rgb.of(180, 220, 255), Rgb.BLACK, 60),
    CONFETTI("Confeti", "Chispas de colores al azar", null, false, false, true, Rgb.BLACK, Rgb.BLACK, 70),
    AURORA("Aurora", "Verdes y violetas que ondulan", null, false, false, true, Rgb.BLACK, Rgb.BLACK, 60),
    BOUNCE("Rebote", "Dos puntos que se cruzan", null, true, true, true, Rgb.of(255, 0, 80), Rgb.of(0, 200, 255), 70);

    val onBoard get() = board != null

    companion object {
        /**
         * Returns the first entry whose board name equals name, or null if none matches; app-only
         * entries never match because their board is null.
         */
        fun fromBoardName(name: String): Fx? = entries.firstOrNull { it.board == name }

        // Velocidad logarítmica: el control 0..1 se mapea a ms por paso.
        const val SPEED_MIN = 5      // ms
        const val SPEED_MAX = 1000   // ms

        fun speedFromSlider(v: Float): Int {
            val t = v.coerceIn(0f, 1f)
            // Computes MAX * (MIN/MAX)^t: t=0 gives 1000 ms, t=1 gives 5 ms, and t=0.5 gives
            // 1000*sqrt(0.005) ≈ 70.7, which rounds to 71, so a higher slider means shorter steps.
            return (SPEED_MAX * Math.pow((SPEED_MIN.toDouble() / SPEED_MAX), t.toDouble())).roundToInt()
        }

        fun sliderFromSpeed(ms: Int): Float {
            // Clamping keeps the ratio inside the range so the result stays in 0..1; zero or
            // negative ms maps to 1.
            val c = ms.coerceIn(SPEED_MIN, SPEED_MAX)
            // Inverse of speedFromSlider: 71 ms gives about 0.50.
            return (Math.log(c.toDouble() / SPEED_MAX) / Math.log(SPEED_MIN.toDouble() / SPEED_MAX)).toFloat()
        }
    }
}
