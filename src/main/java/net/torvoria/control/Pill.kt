package net.torvoria.control

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/** Pastilla/botón redondeado basado en TextView (con soporte de estado activo). */
class Pill(
    ctx: Context, label: String, private val primary: Boolean = false, private val danger: Boolean = false,
    private val outlined: Boolean = false,
)
    : TextView(ctx) {

    /**
     * Setting this restyles at once, but it has no visible effect on primary or danger pills,
     * whose styles take precedence.
     */
    var on = false
        set(v) { field = v; restyle() }

    init {
        text = label
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER
        typeface = MEDIUM
        val h = px(16); val v = px(9)
        setPadding(h, v, h, v)
        minHeight = px(40)
        isClickable = true; isFocusable = true
        // The initializer of on does not run its setter, so the first style is applied here.
        restyle()
    }

    private fun restyle() {
        val r = pxf(20)
        // Precedence is primary, then danger, then on, then outlined, and the text color follows the same order.
        val bg: Drawable = when {
            primary -> GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF8B6CFF.toInt(), 0xFF3FC8FF.toInt())).apply { cornerRadius = r }
            danger  -> roundRect(0xFF3A1D24.toInt(), r, px(1), 0xFF6B2C38.toInt())
            on      -> roundRect(0xFF2A2450.toInt(), r, px(1.5f), 0xFF8B6CFF.toInt())
            outlined -> roundRect(0, r, px(1), 0xFF8B6CFF.toInt())
            else    -> roundRect(0xFF22252D.toInt(), r)
        }
        background = ripple(bg, r)
        setTextColor(when {
            primary -> 0xFFFFFFFF.toInt()
            danger -> 0xFFFFB3BC.toInt()
            on || outlined -> 0xFFECEEF3.toInt()
            else -> 0xFFC9CDD8.toInt()
        })
    }
}
