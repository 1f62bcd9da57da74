package net.torvoria.control

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** SliderView con su nombre a la izquierda y el valor legible ([format]) a la derecha. */
class LabeledSlider(ctx: Context, label: String, private val format: (Float) -> String) : LinearLayout(ctx) {
    val slider = SliderView(ctx)
    private val valueText: TextView = ctx.text("", 13f, Pal.MUTED)
    private var onChange: ((Float, Boolean) -> Unit)? = null

    init {
        orientation = VERTICAL
        val head = hbox(ctx)
        head.addView(ctx.text(label, 15f), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(valueText)
        addView(head)
        addView(slider, lin())
        slider.onChange = { v, fin -> valueText.text = format(v); onChange?.invoke(v, fin) }
        valueText.text = format(slider.value)
    }

    /** Pone el valor (0..1) sin avisar; se ignora mientras se arrastra. */
    fun setValue(v: Float) {
        slider.value = v
        valueText.text = format(slider.value)
    }

    fun setOnChange(f: (Float, Boolean) -> Unit) { onChange = f }
}
