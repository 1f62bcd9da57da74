/*
 * Draws a fixed-size round on/off button. When on, a fading radial halo sits behind a disc filled
 * with a diagonal two-color gradient, and the icon is white. When off, the disc is a flat fill and
 * the icon is muted. Setting on invalidates the view so onDraw repaints it in the new state.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** Botón-interruptor grande (gris apagado / degradado con halo encendido). */
class PowerButton(ctx: Context) : View(ctx) {
    var on = true
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { isClickable = true; isFocusable = true }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's size specs and always asks for a 72-unit square.
        setMeasuredDimension(px(72), px(72))
    }

    override fun onDraw(canvas: Canvas) {
        // With r at 32 units, the halo spans 1.15 × 32 ≈ 36.8 and the disc 0.92 × 32 ≈ 29.4, so
        // the halo extends beyond the disc.
        val cx = width / 2f; val cy = height / 2f; val r = pxf(32)
        if (on) {
            paint.shader = RadialGradient(cx, cy, r * 1.15f,
                0x668B6CFF, 0x008B6CFF, Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, r * 1.15f, paint)
            paint.shader = LinearGradient(cx - r, cy - r, cx + r, cy + r,
                Pal.ACCENT, Pal.ACCENT2, Shader.TileMode.CLAMP)
        } else {
            paint.shader = null
            paint.color = Pal.CARD2
        }
        canvas.drawCircle(cx, cy, r * 0.92f, paint)
        paint.shader = null
        val s = pxf(28)
        Icons.draw(canvas, Ic.POWER, cx - s / 2f, cy - s / 2f, s,
            if (on) Color.WHITE else Pal.MUTED)
    }
}
