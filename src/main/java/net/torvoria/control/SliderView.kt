/*
 * Draws a fixed track, a gradient fill up to the thumb and a shadowed thumb for a 0..1 value.
 * Touch maps the finger's x onto that value, gives haptic feedback across ten steps and reports
 * each change through onChange. Outside writes to value are ignored mid-drag.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

/** Custom rail slider: subtle constant track + value-gradient fill to thumb. */
class SliderView(ctx: Context) : View(ctx) {
    private var sliderValue = 0.5f
    var value: Float
        get() = sliderValue
        set(v) {
            if (dragging) return
            sliderValue = v.coerceIn(0f, 1f); invalidate()
        }
    /**
     * The arguments are the value and a commit flag that is true only for the final update on
     * ACTION_UP or ACTION_CANCEL.
     */
    var onChange: ((Float, Boolean) -> Unit)? = null
    var trackColors: IntArray = intArrayOf(Pal.ACCENT, Pal.ACCENT2)
        set(v) { field = v; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var dragging = false
        private set
    private var lastTick = -1

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), px(40))
    }

    override fun onDraw(canvas: Canvas) {
        val pad = pxf(14); val cy = height / 2f; val th = pxf(8)
        val left = pad; val right = width - pad
        val x = left + (right - left) * value
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = Pal.CARD2                             // constant track
        canvas.drawRoundRect(RectF(left, cy - th / 2, right, cy + th / 2), th, th, paint)
        // The gradient spans the full track, so the fill shows only its part up to the thumb, and
        // colours stay fixed in place as the value moves.
        paint.shader = LinearGradient(left, 0f, right, 0f, trackColors, null, Shader.TileMode.CLAMP)
        // The fill is at least th wide, so a rounded stub still shows at value 0.
        canvas.drawRoundRect(RectF(left, cy - th / 2, max(x, left + th), cy + th / 2), th, th, paint)
        paint.shader = null
        paint.color = 0x55000000                                     // thumb shadow
        canvas.drawCircle(x, cy + pxf(1.5f), pxf(12), paint)
        paint.color = Color.WHITE                             // white thumb
        canvas.drawCircle(x, cy, pxf(11), paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)         // override scroll while dragging
                dragging = true
                lastTick = (value * 10).toInt()
                update(e.x, false)
            }
            MotionEvent.ACTION_MOVE -> update(e.x, false)
            // dragging is cleared only after the commit callback, so value writes made inside that
            // callback are still ignored.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { update(e.x, true); dragging = false }
        }
        return true
    }

    private fun update(tx: Float, commit: Boolean) {
        val pad = pxf(14)
        // A touch at pad maps to 0, at width - pad to 1 and halfway between to 0.5; positions
        // beyond these are clamped.
        sliderValue = ((tx - pad) / (width - 2 * pad)).coerceIn(0f, 1f)
        // Rounding means 0.44 gives 4 and 0.46 gives 5, so haptic fires as the value crosses 0.45.
        val step = (value * 10).roundToInt()                          // 10 tactile steps
        if (step != lastTick) { lastTick = step; haptic() }
        invalidate(); onChange?.invoke(value, commit)
    }
}
