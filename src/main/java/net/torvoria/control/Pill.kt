/*
 * Draws a clickable rounded text label whose fill, border and text color depend on three
 * constructor flags and the mutable on state. The init block sets the text, size, padding and
 * minimum height, then calls restyle. Each later assignment to on calls restyle again, so the look
 * follows the state.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Color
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
     * Setting this rebuilds the background and text color right away, but primary or danger still
     * take precedence over it.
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
        restyle()
    }

    private fun restyle() {
        // A corner radius of 20 is half of the 40 minimum height, so at that height both ends are
        // full semicircles.
        val r = pxf(20)
        // Precedence is primary, then danger, then on, then outlined, and the text color follows the same order.
        val bg: Drawable = when {
            primary -> GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Pal.ACCENT, Pal.ACCENT2)).apply { cornerRadius = r }
            danger  -> roundRect(0xFF3A1D24.toInt(), r, px(1), 0xFF6B2C38.toInt())
            on      -> roundRect(Pal.ACCENT_BG, r, px(1.5f), Pal.ACCENT)
            outlined -> roundRect(0, r, px(1), Pal.ACCENT)
            else    -> roundRect(Pal.CARD2, r)
        }
        background = ripple(bg, r)
        setTextColor(when {
            primary -> Color.WHITE
            danger -> 0xFFFFB3BC.toInt()
            on || outlined -> Pal.TEXT
            else -> 0xFFC9CDD8.toInt()
        })
    }
}
