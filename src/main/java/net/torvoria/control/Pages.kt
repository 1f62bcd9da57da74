/*
 * Creates the standard page shell, a padded vertical column inside a scroll view without scrollbar
 * or overscroll effect. Callers fill the column and attach the scroll view.
 */
package net.torvoria.control

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

internal fun page(ctx: Context): Pair<ScrollView, LinearLayout> {
    val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER }
    val col = vbox(ctx).apply {
        setPadding(px(ctx, 14), px(ctx, 6), px(ctx, 14), px(ctx, 24))
    }
    scroll.addView(col)
    // The scroll view is the root to attach, and the column is where content goes.
    return scroll to col
}
