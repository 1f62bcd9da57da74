package net.torvoria.control

import android.content.Context
import android.widget.LinearLayout

/**
 * Tarjeta de efecto con vista previa en vivo: tick() dibuja un frame del efecto
 * en la franja, y la tarjeta activa lleva borde de acento.
 */
class EffectCard(ctx: Context, val fx: Fx) : LinearLayout(ctx) {
    private val strip = LedStripView(ctx, selectable = false, big = false)
    /**
     * One frame of 10 LEDs, reused on every tick.
     */
    private val buf = IntArray(Protocol.LED_COUNT)
    var active = false
        set(v) { field = v; restyle() }

    init {
        orientation = VERTICAL
        val p = px(12)
        setPadding(p, p, p, px(10))
        addView(ctx.text(fx.label, 15f, Pal.TEXT, bold = true))
        addView(ctx.text(fx.desc, 12f, Pal.MUTED).apply {
            // Two fixed lines keep every card the same height whatever the description length.
            maxLines = 2; minLines = 2
        }, lin(top = px(2), bottom = px(6)))
        addView(strip, lin())
        isClickable = true; isFocusable = true
        restyle()
    }

    private fun restyle() {
        val r = pxf(18)
        // La activa: borde de acento + capa más clara.
        val bg = roundRect(if (active) Pal.ACCENT_BG else Pal.CARD, r,
            strokePx = px(if (active) 2 else 1),
            strokeColor = if (active) Pal.ACCENT else Pal.LINE)
        background = ripple(bg, r)
    }

    /** Un frame del efecto con los colores que llevan las primarias en ESE momento. */
    fun tick(t: Long) {
        // Colours and speed are read on every tick, so the preview follows changes without
        // rebuilding the card.
        FxRender.render(fx, t,
            Luces.fxColor1(fx), Luces.fxColor2(fx), Luces.fxSpeed(fx), buf)
        strip.colors = buf
    }
}
