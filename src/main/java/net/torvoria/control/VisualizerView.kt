/*
 * Draws one vertical bar per LED from the latest color array, with bar height taken from each
 * color's level and a white peak marker that falls slowly; setColors updates the peaks and
 * requests a redraw, which onDraw then renders.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.max

/** Bargraph estilo ecualizador + picos, redibujado sobre canvas a cada cambio de color. */
class VisualizerView(ctx: Context) : View(ctx) {
    private val barCount = Protocol.LED_COUNT
    private var colors = IntArray(barCount)
    private val peaks = FloatArray(barCount)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setColors(arr: IntArray) {
        // Copied so that later changes to the caller's array do not alter what is drawn.
        colors = arr.copyOf()
        for (i in 0 until barCount) {
            // Peaks jump up at once but drop 0.025 per call: a peak of 0.5 with a new level of 0.2
            // becomes 0.475.
            peaks[i] = max(Rgb.level(colors[i]), peaks[i] - 0.025f)
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            px(this, 190)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cell = width.toFloat() / barCount
        // Each bar fills 62% of its cell and is centered: a 50 px cell gives a 31 px bar starting
        // 9.5 px in.
        val bw = cell * 0.62f
        val top = pxf(this, 8)
        val bottom = height - pxf(this, 8)
        val full = bottom - top
        val rr = pxf(this, 6)

        for (i in 0 until barCount) {
            val x = i * cell + (cell - bw) / 2

            // Ranura de fondo.
            paint.shader = null
            paint.color = Pal.CARD2
            canvas.drawRoundRect(RectF(x, top, x + bw, bottom), rr, rr, paint)

            val lvl = Rgb.level(colors[i])
            val col = if (lvl > 0.01f) Rgb.normalize(colors[i]) else Pal.LED_OFF
            // The minimum height keeps an empty bar visible as a stub.
            val h = max(pxf(this, 6), full * lvl)
            paint.shader = LinearGradient(
                0f, bottom - h, 0f, bottom, col,
                Rgb.lerp(col, Pal.CARD2, 0.55f), Shader.TileMode.CLAMP
            )
            canvas.drawRoundRect(RectF(x, bottom - h, x + bw, bottom), rr, rr, paint)
            // Cleared so the peak marker draws in its plain color.
            paint.shader = null

            // Barra de pico.
            if (peaks[i] > 0.03f) {
                paint.color = 0xCCFFFFFF.toInt()
                val py = bottom - peaks[i] * full
                canvas.drawRoundRect(
                    RectF(x, py - pxf(this, 4), x + bw, py),
                    pxf(this, 2), pxf(this, 2), paint
                )
            }
        }
    }
}
