/*
 * Draws a filled colour circle with a thin outline, or a thicker white ring when marked. Setting
 * color or marked redraws it right away.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Muestra redonda de un color; [marked] le pone un aro blanco. */
class SwatchView(ctx: Context, color: Int, private val sizeDp: Int = 36) : View(ctx) {
    var color = color
        set(v) { field = v; invalidate() }
    var marked = false
        set(v) { field = v; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's specs. The view is always sizeDp plus 6 dp square, leaving 3 dp
        // around the circle for the ring.
        setMeasuredDimension(px(sizeDp + 6), px(sizeDp + 6))
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val r = pxf(sizeDp / 2f)
        paint.style = Paint.Style.FILL
        // Forces full alpha, so a plain RGB value such as 0x123456 draws as 0xFF123456 instead of
        // being invisible.
        paint.color = color or (0xFF shl 24)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = pxf(if (marked) 2.5f else 1f)
        paint.color = if (marked) Color.WHITE else Pal.LINE
        // Shrinks the radius by half the stroke so the ring lies inside the filled circle's edge.
        canvas.drawCircle(cx, cy, r - paint.strokeWidth / 2f, paint)
    }
}
