package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Rueda de color dibujada en Canvas (SweepGradient de tono + RadialGradient
 * de saturación).
 *
 * onPick(hue 0-360, sat 0-1, final) se invoca mientras se arrastra, con
 * final=true al soltar. Un toque que empieza fuera del disco no se atiende y
 * queda para el padre; uno que empieza dentro pide al padre que no intercepte
 * el gesto.
 */
class ColorWheelView(ctx: Context) : View(ctx) {
    var hue = 0f;   private set
    var sat = 0f;   private set
    var value = 1f
    var dragging = false; private set
    var onPick: ((Float, Float, Boolean) -> Unit)? = null

    fun setHS(h: Float, s: Float) {
        if (dragging) return           // la escucha ya manda durante el arrastre
        hue = h; sat = s; invalidate()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sweep: Shader? = null
    private var radial: Shader? = null
    private var lastTick = -1

    override fun onMeasure(w: Int, h: Int) {
        // The height is capped at 270 while the width takes the full offered size, so the wheel is
        // sized by the smaller of the two in radius().
        val side = MeasureSpec.getSize(w).coerceAtMost(px(270))
        setMeasuredDimension(MeasureSpec.getSize(w), side)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        val cx = w / 2f; val cy = h / 2f; val r = radius()
        // Seven evenly spaced stops at 0, 60 … 360 degrees, so the sweep ends on the same red it
        // starts with and has no seam at 3 o'clock.
        sweep = SweepGradient(cx, cy,
            IntArray(7) { Rgb.hsv(it * 60f, 1f, 1f) }, null)
        // Opaque white at the centre fading to transparent at r matches sat = distance / radius in
        // pick(): 0 at the centre, 1 on the rim.
        radial = RadialGradient(cx, cy, r, Color.WHITE,
            0x00FFFFFF, Shader.TileMode.CLAMP)
    }

    private fun radius(): Float = minOf(width, height) / 2f - pxf(14)

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val r = radius()
        // Disco de tono
        paint.style = Paint.Style.FILL
        paint.shader = sweep
        c.drawCircle(cx, cy, r, paint)
        // Blanco al centro
        paint.shader = radial
        c.drawCircle(cx, cy, r, paint)
        paint.shader = null
        // Brillo sobre el disco: velo negro
        if (value < 1f) {
            // Black veil with alpha (1 - value) * 200, so value 0.5 gives alpha 100 and value 0
            // gives 200, never fully opaque.
            paint.color = ((1f - value) * 200).toInt().coerceIn(0, 255) shl 24
            c.drawCircle(cx, cy, r, paint)
        }
        // Borde
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = pxf(1)
        paint.color = Pal.LINE
        c.drawCircle(cx, cy, r + pxf(1), paint)
        // Cursor: bolita dos capas (sombra + color real sobre aro blanco)
        val a = Math.toRadians(hue.toDouble())
        // Screen y grows downward, so this uses the same clockwise-from-3-o'clock angle as pick()
        // and the sweep gradient.
        val tx = cx + cos(a).toFloat() * sat * r
        val ty = cy + sin(a).toFloat() * sat * r
        paint.style = Paint.Style.FILL
        paint.color = 0x66000000
        c.drawCircle(tx, ty + pxf(2), pxf(15), paint)
        // The cursor shows the colour at full brightness, whatever value is.
        paint.color = Rgb.hsv(hue, sat, 1f)
        c.drawCircle(tx, ty, pxf(13), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = pxf(3.5f)
        paint.color = Color.WHITE
        c.drawCircle(tx, ty, pxf(13), paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val cx = width / 2f; val cy = height / 2f
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val d = hypot(e.x - cx, e.y - cy)
                // Accepts touches up to 24 beyond the rim so the edge is easy to grab; pick()
                // clamps sat to 1 there.
                if (d > radius() + pxf(24)) return false   // fuera: suelta al padre
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = true
                pick(e.x, e.y, false)
            }
            MotionEvent.ACTION_MOVE -> pick(e.x, e.y, false)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL also reports final=true with its last position. dragging is cleared
                // afterwards so setHS() works again.
                pick(e.x, e.y, true)
                dragging = false
            }
        }
        return true
    }

    private fun pick(x: Float, y: Float, final: Boolean) {
        val cx = width / 2f; val cy = height / 2f
        // atan2 gives -180..180, which is shifted into 0..360: a point straight above the centre
        // gives -90, which becomes 270.
        var a = Math.toDegrees(atan2((y - cy).toDouble(), (x - cx).toDouble())).toFloat()
        if (a < 0f) a += 360f
        hue = a
        sat = (hypot(x - cx, y - cy) / radius()).coerceIn(0f, 1f)
        // Vibración por cada 15°
        val tick = (hue / 15f).toInt()
        if (tick != lastTick) { lastTick = tick; haptic() }
        invalidate()
        onPick?.invoke(hue, sat, final)
    }
}
