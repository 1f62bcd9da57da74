/*
 * Defines the app's dark-theme colors as packed ARGB Ints, each with alpha FF so every color is
 * fully opaque.
 */
package net.torvoria.control

/** Paleta (modo oscuro). */
object Pal {
    /**
     * The hex literals exceed Int's range as Long, so toInt() keeps the bit pattern and produces
     * the negative Int that Android color APIs expect.
     */
    const val BG = 0xFF0D0E12.toInt()
    const val CARD = 0xFF17191F.toInt()
    const val CARD2 = 0xFF22252D.toInt()
    const val LINE = 0xFF2E323C.toInt()
    const val TEXT = 0xFFECEEF3.toInt()
    const val MUTED = 0xFF8B91A1.toInt()
    const val ACCENT = 0xFF8B6CFF.toInt()
    const val ACCENT2 = 0xFF3FC8FF.toInt()
    const val ACCENT_BG = 0xFF2A2450.toInt()
    const val OK = 0xFF3DDC84.toInt()
    const val WARN = 0xFFFFB547.toInt()
    const val ERR = 0xFFFF5C6C.toInt()
    const val LED_OFF = 0xFF2A2E37.toInt()
}
