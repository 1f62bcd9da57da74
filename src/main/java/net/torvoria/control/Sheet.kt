/*
 * A dialog that builds its whole view tree at construction: a rounded-top scroll view holding a
 * vertical body with a drag handle and a title row whose close button dismisses it. Callers add
 * content to body below the header, and onStart restyles the window into a full-width panel pinned
 * to the bottom.
 */
package net.torvoria.control

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView

/** Bottom-sheet dialog with rounded top corners, drag handle, title row and a scrolling body. */
open class Sheet(ctx: Context, title: String) : Dialog(ctx) {
    val body: LinearLayout

    init {
        // Feature requests must come before setContentView, which is the last step of this block.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = ScrollView(ctx).apply {
            isFillViewport = false
            val r = pxf(ctx, 26)
            background = GradientDrawable().apply {
                setColor(Pal.CARD)
                // Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
                setCornerRadii(floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f))   // top corners only
            }
        }
        body = vbox(ctx).apply {
            val p = px(ctx, 20)
            setPadding(p, px(ctx, 10), p, px(ctx, 28))
        }
        val handle = View(ctx).apply { background = roundRect(Pal.LINE, pxf(ctx, 3)) }
        body.addView(handle, LinearLayout.LayoutParams(px(ctx, 40), px(ctx, 5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = px(ctx, 14)
        })
        val header = hbox(ctx)
        // Zero width with weight 1 lets the title take the spare width and pushes the close button
        // to the end.
        header.addView(text(ctx, title, 19f, Pal.TEXT, true), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val close = ctx.iconButton(Ic.CLOSE, 38, Pal.MUTED)
        close.setOnClickListener { dismiss() }
        header.addView(close)
        body.addView(header, lin(bottom = px(ctx, 12)))
        root.addView(body)
        setContentView(root)
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            // Transparent, so the rounded background forms the sheet's edge instead of the default
            // dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setDimAmount(0.6f)
            // The keyboard resizes the window, so the scrolling body can still reach fields it
            // would cover.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }
}
