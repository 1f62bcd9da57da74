/*
 * Draws a row of Protocol.LED_COUNT lights from colors, each lit one with a glow and a body whose
 * strength follows its brightness, and lets the user mark lights by tapping or dragging.
 * onTouchEvent turns the finger's x position into a cell index, flips that cell on touch down,
 * then gives the same mark to each new cell the finger enters. Every change to the marks,
 * including select, redraws and calls onSelection. Setting colors stores a copy and redraws only
 * when the contents differ, and dim draws every light as off.
 */
package net.torvoria.control

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * Diez luces dibujadas una al lado de la otra. Se puede pasar el dedo
 * por encima para "pintarlas" y marcar varias de una vez.
 */
class LedStripView(ctx: Context, private val selectable: Boolean, private val big: Boolean) : View(ctx) {

    private val n = Protocol.LED_COUNT
    var colors: IntArray = IntArray(n)
        set(value) { if (!value.contentEquals(field)) { field = value.copyOf(); invalidate() } }
    var dim = false
        set(v) { field = v; invalidate() }
    /**
     * Uses the same indexes as colors; writing entries directly neither redraws nor calls
     * onSelection.
     */
    val selected = BooleanArray(n)
    var onSelection: (() -> Unit)? = null
    fun selection(): List<Int> = (0 until n).filter { selected[it] }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dragMode = true // true: arrastrar marca; false: arrastrar desmarca
    /**
     * The cell last touched, so moves that stay inside one cell are ignored.
     */
    private var lastIdx = -1

    override fun onMeasure(wms: Int, hms: Int) {
        val w = MeasureSpec.getSize(wms)
        // Width is whatever the parent offers, while height is fixed and larger when big to leave
        // room for the number labels.
        val h = px(this, if (big) 78 else 26)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val cell = width.toFloat() / n
        val cy = if (big) pxf(this, 30) else height / 2f
        // The radius is 30% of a cell, capped per size; for example, width 400 over 10 cells gives
        // cells of 40 and a radius of 12, under the big cap of 13.
        val r = min(cell * 0.30f, pxf(this, if (big) 13 else 7.5f))

        for (i in 0 until n) {
            val cx = cell * (i + 0.5f)
            val c = colors[i]
            val lvl = if (dim) 0f else Rgb.level(c)
            // Anything at or below 0.02 is drawn as off, with no halo or shine.
            if (lvl > 0.02f) {
                // halo alrededor de la luz encendida
                val hot = Rgb.normalize(c)
                // The halo's centre alpha grows from 90 at level 0 to 210 at full; level 0.5 gives
                // 150, fading to transparent at 2.3 radii.
                val halo = (90 + 120 * lvl).toInt().coerceIn(0, 255)
                paint.shader = RadialGradient(cx, cy, r * 2.3f,
                    ((halo shl 24) or (hot and 0xFFFFFF)), hot and 0xFFFFFF, Shader.TileMode.CLAMP)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy, r * 2.3f, paint)
                paint.shader = null
            }
            // el bombillo
            paint.style = Paint.Style.FILL
            // The body blends from the off colour toward the light's colour, 35% at the faintest
            // level and 100% at full.
            paint.color = if (lvl > 0.02f) Rgb.lerp(Pal.LED_OFF, Rgb.normalize(c), 0.35f + 0.65f * lvl)
                          else Pal.LED_OFF
            canvas.drawCircle(cx, cy, r, paint)
            if (lvl > 0.02f) {
                paint.color = 0x55FFFFFF
                // A small translucent white spot up and to the left gives a shine.
                canvas.drawCircle(cx - r * 0.3f, cy - r * 0.3f, r * 0.32f, paint)
            }
            if (selectable && selected[i]) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = pxf(this, 2.5f)
                paint.color = Color.WHITE
                canvas.drawCircle(cx, cy, r + pxf(this, 5), paint)
            }
            if (big) {
                paint.style = Paint.Style.FILL
                paint.color = if (selected[i]) Pal.TEXT else Pal.MUTED
                paint.textSize = pxf(this, 11)
                paint.textAlign = Paint.Align.CENTER
                // Labels count from 1 while indexes count from 0.
                canvas.drawText("${i + 1}", cx, height - pxf(this, 6), paint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!selectable) return false
        // Width 400 over 10 cells and x 395 gives 9.875, so cell 9; x outside the view is clamped
        // to 0 or n−1.
        val idx = ((e.x / (width.toFloat() / n)).toInt()).coerceIn(0, n - 1)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true) // que el contenedor no se quede con el gesto
                dragMode = !selected[idx]   // si toco uno marcado, despinto al pasar
                selected[idx] = dragMode
                lastIdx = idx
                haptic()
                invalidate(); onSelection?.invoke()
            }
            MotionEvent.ACTION_MOVE -> {
                if (idx != lastIdx) {
                    lastIdx = idx
                    // Cells already in the wanted state are skipped, so the haptic and the
                    // callback fire only on real changes.
                    if (selected[idx] != dragMode) {
                        selected[idx] = dragMode
                        haptic()
                        invalidate(); onSelection?.invoke()
                    }
                }
            }
        }
        // Returning true keeps the MOVE events of this gesture coming to this view.
        return true
    }

    fun select(pred: (Int) -> Boolean) {
        for (i in 0 until n) selected[i] = pred(i)
        invalidate(); onSelection?.invoke()
    }
}
