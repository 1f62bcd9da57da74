/*
 * Draws a faint halo and a solid core in color; with pulse on, the halo alpha oscillates and each
 * draw schedules the next frame.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Small status LED with an optional pulse. */
class StatusDot(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var color: Int = Pal.MUTED
        set(v) { field = v; invalidate() }
    var pulse = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(px(22), px(22))

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // k cycles through 0..1 with a period of 2π·160 ms, about one second; the halo alpha runs
        // 0..60 and replaces color's own alpha.
        val k = if (pulse) ((Math.sin(System.currentTimeMillis() / 160.0) + 1) / 2).toFloat() else 1f
        paint.color = (60 * k).toInt() shl 24 or (color and 0x00FFFFFF)   // glow halo
        canvas.drawCircle(cx, cy, pxf(10), paint)
        paint.color = color
        canvas.drawCircle(cx, cy, pxf(5), paint)              // core
        if (pulse) postInvalidateOnAnimation()
    }
}
