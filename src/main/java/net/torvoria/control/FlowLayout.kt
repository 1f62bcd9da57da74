/*
 * Places children left to right and wraps them into rows, with the same gap horizontally and
 * vertically. onMeasure and onLayout repeat the same wrapping walk, so any change to one must be
 * mirrored in the other, or children get drawn outside the measured size. GONE children are
 * skipped in both.
 */
package net.torvoria.control

import android.content.Context
import android.view.ViewGroup

/** Fila que salta de línea cuando los hijos no caben; [gap] px entre ellos en ambos ejes. */
class FlowLayout(ctx: Context, private val gap: Int) : ViewGroup(ctx) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // With an UNSPECIFIED width there is no limit, so nothing ever wraps and every child stays
        // on one row.
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var x = 0; var y = 0; var rowH = 0; var widest = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            measureChild(c, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 test means a child wider than the row never wraps onto an empty row. It
            // sits alone and overflows instead.
            if (bounded && x > 0 && x + c.measuredWidth > maxW) { x = 0; y += rowH + gap; rowH = 0 }
            // x keeps a trailing gap, which widest removes. With children 40 and 30 px and gap 8,
            // x goes 48 then 86, and widest ends at 78.
            x += c.measuredWidth + gap
            rowH = maxOf(rowH, c.measuredHeight)
            widest = maxOf(widest, x - gap)
        }
        // An EXACTLY spec takes the full content width. Otherwise the width shrinks to the widest
        // row.
        val w = if (bounded && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) maxW else widest
        setMeasuredDimension(w + paddingLeft + paddingRight,
            resolveSize(y + rowH + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            // Wraps against the real laid-out width. This matches onMeasure whenever the measured
            // width was bounded.
            if (x > 0 && x + c.measuredWidth > maxW) { x = 0; y += rowH + gap; rowH = 0 }
            c.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + c.measuredWidth, paddingTop + y + c.measuredHeight)
            x += c.measuredWidth + gap
            rowH = maxOf(rowH, c.measuredHeight)
        }
    }
}
