package net.torvoria.control

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Iconos provisionales: cada uno es una sola forma llena del color pedido con su
 * palabra encima en oscuro, hasta que haya dibujos de verdad.
 */
object Icons {
    private val words = mapOf(
        Ic.POWER to "ON", Ic.BT to "BT", Ic.TUNE to "AJUS", Ic.SUN to "SOL", Ic.LEDS to "LED",
        Ic.SPARK to "FX", Ic.MUSIC to "MÚS", Ic.TERM to ">_", Ic.SEND to "ENV", Ic.CHECK to "OK",
        Ic.STOP to "STOP", Ic.MIC to "MIC", Ic.SEARCH to "BUS", Ic.CLOSE to "X", Ic.REMOTE to "IR",
        Ic.WIFI to "WIFI", Ic.TRASH to "BOR",
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }

    fun draw(canvas: Canvas, ic: Ic, x: Float, y: Float, size: Float, tint: Int) {
        paint.color = tint
        canvas.drawRoundRect(RectF(x, y, x + size, y + size), size * 0.3f, size * 0.3f, paint)
        val word = words.getValue(ic)
        label.color = Pal.BG
        label.textSize = size * 0.45f
        // La palabra se achica hasta caber en la forma.
        val w = label.measureText(word)
        if (w > size * 0.86f) label.textSize *= size * 0.86f / w
        canvas.drawText(word, x + size / 2f, y + size / 2f - (label.descent() + label.ascent()) / 2f, label)
    }
}
