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
        wheel.onPick = { _, _, fin -> wheel.value = value.value; emit(fin) }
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

    /** Muestra [c]; con [notify] avisa además a la escucha como color final. */
    fun setColor(c: Int, notify: Boolean = false) {
        val hsv = Rgb.toHsv(c)
        wheel.setHS(hsv[0], hsv[1])
        if (!value.dragging) { value.value = hsv[2]; wheel.value = hsv[2]; wheel.invalidate() }
        value.trackColors = intArrayOf(Rgb.BLACK, Rgb.hsv(hsv[0], hsv[1], 1f))
        if (notify) onColor?.invoke(c, true)
    }

    fun setOnColor(f: (Int, Boolean) -> Unit) { onColor = f }
}
