package net.torvoria.control

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** Vista chica que pinta un [Icons] a un color dado. */
class IconView(ctx: Context, var icon: Ic, var tint: Int = Pal.TEXT, private val sizeDp: Float = 22f) : View(ctx) {
    /**
     * Draws a square icon centred in the view. For example, a 22 px icon in a 48 px wide view
     * starts at x = 13.
     */
    override fun onDraw(canvas: Canvas) {
        val s = pxf(this, sizeDp)
        Icons.draw(canvas, icon, (width - s) / 2f, (height - s) / 2f, s, tint)
    }
    /**
     * Assigning icon or tint directly does not redraw the view. This setter calls invalidate().
     */
    fun set(ic: Ic, color: Int) { icon = ic; tint = color; invalidate() }
}
