/*
 * Each helper takes a Context or View explicitly and also comes as a Context or View extension
 * that only delegates. The explicit form holds the logic, so behaviour changes belong there.
 */
package net.torvoria.control

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

// Ayudantes de UI comunes a todas las páginas: medidas en dp, cajas, textos,
// tarjetas, fondos redondeados, vibración, botones de icono y hojas de aviso.

/** dp → px redondeado. */
fun px(ctx: Context, dp: Number): Int = pxf(ctx, dp).toInt()
/**
 * Multiplies by the screen density. For example, 16 dp at density 2.75 gives 44.0.
 */
fun pxf(ctx: Context, dp: Number): Float = dp.toFloat() * ctx.resources.displayMetrics.density
@JvmName("ctxPx") fun Context.px(dp: Number): Int = px(this, dp)
@JvmName("ctxPxf") fun Context.pxf(dp: Number): Float = pxf(this, dp)
/**
 * The View forms just reuse the view's context for the density.
 */
fun px(v: View, dp: Number): Int = px(v.context, dp)
fun pxf(v: View, dp: Number): Float = pxf(v.context, dp)
@JvmName("viewPx") fun View.px(dp: Number): Int = px(context, dp)
@JvmName("viewPxf") fun View.pxf(dp: Number): Float = pxf(context, dp)

/** Tipografía de los botones. */
val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

fun vbox(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
/**
 * Children of a row are centred vertically. Column boxes keep the LinearLayout default.
 */
fun hbox(ctx: Context) = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
}
@JvmName("ctxVbox") fun Context.vbox() = vbox(this)
@JvmName("ctxHbox") fun Context.hbox() = hbox(this)

/**
 * Size is in sp, so text follows the user's font-scale setting.
 */
fun text(ctx: Context, s: String, sp: Float, color: Int = Pal.TEXT, bold: Boolean = false) =
    TextView(ctx).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }
@JvmName("ctxText") fun Context.text(s: String, sp: Float, color: Int = Pal.TEXT, bold: Boolean = false) = text(this, s, sp, color, bold)

/** Tarjeta oscura redondeada (columna). */
fun card(ctx: Context) = vbox(ctx).apply {
    // The card has 20 dp corners, a 1 dp outline, and 16 dp side padding with 14 dp top and
    // bottom.
    background = roundRect(Pal.CARD, pxf(ctx, 20), px(ctx, 1), Pal.LINE)
    val p = px(ctx, 16)
    setPadding(p, px(ctx, 14), p, px(ctx, 14))
}
@JvmName("ctxCard") fun Context.card() = card(this)

/** Título de sección. */
fun section(ctx: Context, title: String) = text(ctx, title, 15f, Pal.TEXT, true)

/** LayoutParams de LinearLayout: ancho, alto, peso y márgenes. */
fun lin(
    w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    weight: Float = 0f, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0,
) = LinearLayout.LayoutParams(w, h, weight).apply {
    leftMargin = left; topMargin = top; rightMargin = right; bottomMargin = bottom
}

/**
 * The stroke is applied only when strokePx > 0, so strokeColor is ignored otherwise.
 */
fun roundRect(color: Int, radius: Float, strokePx: Int = 0, strokeColor: Int = 0) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
    if (strokePx > 0) setStroke(strokePx, strokeColor)
}

/** Fondo con onda al tocar, recortada a las esquinas dadas. */
fun ripple(bg: Drawable?, radius: Float): Drawable =
    RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), bg, roundRect(Color.WHITE, radius))

/**
 * strong picks the CONFIRM feedback, and the default is the lighter CLOCK_TICK.
 */
@JvmName("viewHaptic") fun View.haptic(strong: Boolean = false) {
    performHapticFeedback(if (strong) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.CLOCK_TICK)
}
fun haptic(v: View, strong: Boolean = false) = v.haptic(strong)

/** Botón redondo con un icono (sin texto propio: el icono lleva su palabra). */
fun iconButton(ctx: Context, ic: Ic, dp: Int, tint: Int, bg: Int = 0): View =
    IconView(ctx, ic, tint, dp * 0.6f).apply {
        // A radius of half the button size makes both the fill and the ripple mask a circle. A bg
        // of 0 means no fill, only the ripple.
        val r = pxf(ctx, dp / 2f)
        layoutParams = LinearLayout.LayoutParams(px(ctx, dp), px(ctx, dp))
        background = ripple(if (bg != 0) roundRect(bg, r) else null, r)
        isClickable = true; isFocusable = true
    }
@JvmName("ctxIconButton") fun Context.iconButton(ic: Ic, dp: Int, tint: Int, bg: Int = 0) = iconButton(this, ic, dp, tint, bg)

/** Hoja que pide confirmar una acción; [onOk] corre solo al aceptar. */
fun confirm(ctx: Context, title: String, message: String, okLabel: String, onOk: () -> Unit) {
    // OK dismisses the sheet before running onOk. Cancel only dismisses it.
    val s = Sheet(ctx, title)
    s.body.addView(text(ctx, message, 14f, Pal.MUTED), lin(bottom = px(ctx, 16)))
    val row = hbox(ctx)
    row.addView(Pill(ctx, "Cancelar").apply { setOnClickListener { s.dismiss() } },
        lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, right = px(ctx, 6)))
    row.addView(Pill(ctx, okLabel, primary = true).apply { setOnClickListener { s.dismiss(); onOk() } },
        lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, left = px(ctx, 6)))
    s.body.addView(row)
    s.show()
}

/** Campo de texto redondeado; [ascii] pide teclado latino, [password] oculta lo escrito. */
fun field(ctx: Context, hint: String, ascii: Boolean = false, password: Boolean = false) = EditText(ctx).apply {
    this.hint = hint
    setHintTextColor(Pal.MUTED)
    setTextColor(Pal.TEXT)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
    setSingleLine(true)
    // The password variation replaces the no-suggestions flag, so password fields do not get
    // NO_SUGGESTIONS.
    inputType = InputType.TYPE_CLASS_TEXT or
        (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
    if (ascii) imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
    background = roundRect(Pal.CARD2, pxf(ctx, 14))
    // Vertical padding is 0, so the text height and background decide how tall the field is.
    setPadding(px(ctx, 14), 0, px(ctx, 14), 0)
}
