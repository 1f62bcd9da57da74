package net.torvoria.control

import android.content.Context
import android.widget.LinearLayout

/**
 * Rueda de tono y saturación + barra de brillo + colores rápidos ([presets]).
 * La escucha recibe (color, final): final = true al soltar o al tocar un color rápido.
 */
class ColorPicker(ctx: Context, presets: Boolean = true) : LinearLayout(ctx) {
    private val wheel = ColorWheelView(ctx)
    private val value = SliderView(ctx)
    private var onColor: ((Int, Boolean) -> Unit)? = null

    /** Color elegido ahora. */
    val color: Int get() = Rgb.hsv(wheel.hue, wheel.sat, value.value)

    init {
        orientation = VERTICAL
        addView(wheel, lin())
        addView(value, lin(top = px(8)))
        // La barra arranca con el brillo con que la rueda se dibuja.
        value.value = wheel.value
        track()
        wheel.onPick = { _, _, fin -> wheel.value = value.value; track(); emit(fin) }
        value.onChange = { v, fin -> wheel.value = v; wheel.invalidate(); emit(fin) }
        if (presets) {
            val row = FlowLayout(ctx, px(8))
            for ((_, c) in Rgb.PRESETS) row.addView(SwatchView(ctx, c, 28).apply {
                isClickable = true
                setOnClickListener { haptic(); setColor(c, true) }
            })
            addView(row, lin(top = px(10)))
        }
    }

    private fun emit(fin: Boolean) { onColor?.invoke(color, fin) }

    /** El degradé de la barra va del negro al tono y saturación de la rueda. */
    private fun track() { value.trackColors = intArrayOf(Rgb.BLACK, Rgb.hsv(wheel.hue, wheel.sat, 1f)) }

    /**
     * Muestra [c]; con [notify] avisa además a la escucha como color final. Un color que ya se
     * muestra deja el tono y la saturación como están (el negro, por ejemplo, no tiene tono).
     */
    fun setColor(c: Int, notify: Boolean = false) {
        if (c != color) {
            val hsv = Rgb.toHsv(c)
            wheel.setHS(hsv[0], hsv[1])
            if (!value.dragging) { value.value = hsv[2]; wheel.value = hsv[2]; wheel.invalidate() }
            track()
        }
        if (notify) onColor?.invoke(c, true)
    }

    fun setOnColor(f: (Int, Boolean) -> Unit) { onColor = f }
}
