/*
 * Builds a scrolling page of effect cards, split into effects stored on the board and effects
 * streamed from the phone, above a settings panel for the running effect. Taps on cards, colour
 * rows, the speed slider and the stop pill only send requests to Luces. Cards are highlighted and
 * the panel is rebuilt only when Luces.mode emits and showSettings runs. The field current,
 * assigned only there, is the effect that the slider, colour rows and fxVersion collector act on.
 * Nothing here schedules tick, so cards animate only if the owner calls it.
 */
package net.torvoria.control

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EffectsPage(private val ctx: Context, scope: CoroutineScope) {

    val view: View
    /**
     * Filled by addGrid during init; the mode collector and tick walk it in that order.
     */
    private val cards = mutableListOf<EffectCard>()

    // panel de ajustes del efecto en marcha
    private val settings = card(ctx)
    private val settingsTitle = text(ctx, "", 17f, Pal.TEXT, true)
    private val settingsNote = text(ctx, "", 13f, Pal.MUTED)
    private val c1Row = hbox(ctx)
    private val c2Row = hbox(ctx)
    /**
     * Both swatches are refreshed from the current effect's colour 1 and colour 2 on every
     * showSettings call and every fxVersion emission.
     */
    private val sw1 = SwatchView(ctx, 0, 30)
    private val sw2 = SwatchView(ctx, 0, 30)
    private val speed = LabeledSlider(ctx, "Velocidad") { v ->
        "un paso cada " + Fx.speedFromSlider(v) + " ms"
    }

    /**
     * Null whenever the mode is not an Effect. The panel is hidden then, and the slider and
     * pickColor do nothing.
     */
    private var current: Fx? = null

    init {
        val (scroll, col) = page(ctx)
        view = scroll

        settings.visibility = View.GONE
        val head = hbox(ctx)
        head.addView(settingsTitle, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        Pill(ctx, "Detener", danger = true).also {
            it.setOnClickListener { v -> haptic(v, true); Luces.stopToSolid() }
            head.addView(it)
        }
        settings.addView(head)
        settings.addView(settingsNote, lin(top = px(ctx, 4), bottom = px(ctx, 8)))

        c1Row.addView(text(ctx, "Color principal", 15f), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        c1Row.addView(sw1)
        c2Row.addView(text(ctx, "Color de fondo / segundo", 15f), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        c2Row.addView(sw2)
        // The number paired with each row (1 or 2) travels through pickColor into setFxColor as
        // the colour slot.
        for ((row, which) in listOf(c1Row to 1, c2Row to 2)) {
            row.isClickable = true
            row.background = ripple(roundRect(0, pxf(ctx, 12)), pxf(ctx, 12))
            row.setPadding(px(ctx, 4), px(ctx, 2), 0, px(ctx, 2))
            row.setOnClickListener { pickColor(which) }
            settings.addView(row, lin(bottom = px(ctx, 4)))
        }

        settings.addView(speed, lin(top = px(ctx, 4)))
        // The fin flag from the slider is passed on unchanged, so Luces can tell a drag in
        // progress from its end.
        speed.setOnChange { v, fin ->
            current?.let { Luces.setFxSpeed(it, Fx.speedFromSlider(v), fin) }
        }
        col.addView(settings, lin(bottom = px(ctx, 12)))

        // los que quedan grabados en la placa
        col.addView(section(ctx, "En la placa"), lin(left = px(ctx, 4)))
        col.addView(
            text(ctx, "Los anima el ESP32: siguen aunque cierres la " +
                    "app y se pueden poner con el control IR.", 13f, Pal.MUTED),
            lin(left = px(ctx, 4), bottom = px(ctx, 8)),
        )
        addGrid(col, Fx.entries.filter { it.onBoard })

        // los que tocan en vivo y se transmiten desde el teléfono
        col.addView(section(ctx, "Desde el teléfono"), lin(left = px(ctx, 4), top = px(ctx, 10)))
        col.addView(
            text(ctx, "Con dos colores. La app debe quedar abierta.",
                13f, Pal.MUTED),
            lin(left = px(ctx, 4), bottom = px(ctx, 8)),
        )
        // Effects in this set are left out of the phone grid even though they are not onBoard.
        val repetidos = setOf(Fx.CHASE, Fx.COMET, Fx.FIRE, Fx.TWINKLE)
        addGrid(col, Fx.entries.filter { !it.onBoard && it !in repetidos })

        // seguir el estado global
        scope.launch {
            Luces.mode.collect { m ->
                val fx = (m as? Mode.Effect)?.fx
                // A non-Effect mode yields a null fx, so no card matches, all become inactive and
                // the panel hides.
                for (c in cards) c.active = (c.fx == fx)
                showSettings(fx)
            }
        }
        scope.launch {
            // Keeps the swatches in step with colour changes from any source, including the picker
            // sheet below.
            Luces.fxVersion.collect { current?.let { refreshSwatches(it) } }
        }
    }

    private fun addGrid(col: LinearLayout, list: List<Fx>) {
        // Pairs make two-column rows; for example, five effects give rows of 2, 2 and 1.
        for (pair in list.chunked(2)) {
            val row = hbox(ctx)
            row.gravity = Gravity.TOP
            pair.forEachIndexed { k, fx ->
                val c = EffectCard(ctx, fx)
                c.setOnClickListener { v ->
                    haptic(v, true); Luces.startEffect(fx)
                }
                cards.add(c)
                // The first card gets a right margin and the second a left margin, so the gap
                // falls only between them.
                row.addView(
                    c, lin(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, left = if (k == 1) px(ctx, 6) else 0,
                        right = if (k == 0) px(ctx, 6) else 0,
                    )
                )
            }
            // hueco para que una tarjeta sola no ocupe toda la fila
            if (pair.size == 1) row.addView(View(ctx), lin(0, 1, 1f, px(ctx, 6)))
            col.addView(row, lin(bottom = px(ctx, 12)))
        }
    }

    private fun showSettings(fx: Fx?) {
        current = fx
        if (fx == null) {
            settings.visibility = View.GONE
            return
        }
        settings.visibility = View.VISIBLE
        settingsTitle.text = fx.label
        settingsNote.text = if (fx.onBoard)
            "Corre en la placa; color y velocidad quedan guardados en ella."
        else
            "Transmitido desde el teléfono, unas 20 veces por segundo."
        c1Row.visibility = if (fx.usesC1) View.VISIBLE else View.GONE
        c2Row.visibility = if (fx.usesC2) View.VISIBLE else View.GONE
        speed.visibility = if (fx.usesSpeed) View.VISIBLE else View.GONE
        // The stored speed is turned back into a slider position so the slider matches the board
        // or phone value.
        if (fx.usesSpeed) speed.setValue(Fx.sliderFromSpeed(Luces.fxSpeed(fx)))
        refreshSwatches(fx)
    }

    private fun refreshSwatches(fx: Fx) {
        sw1.color = Luces.fxColor1(fx)
        sw2.color = Luces.fxColor2(fx)
    }

    private fun pickColor(which: Int) {
        // The effect is captured when the sheet opens, so colours keep going to it even if the
        // mode changes while the sheet is up.
        val fx = current ?: return
        val s = Sheet(ctx, if (which == 1) "Color principal" else "Segundo color")
        val picker = ColorPicker(ctx)
        picker.setColor(
            if (which == 1) Luces.fxColor1(fx) else Luces.fxColor2(fx),
            notify = true,
        )
        // On-board effects ignore intermediate colours, while phone effects receive every change
        // during the drag.
        picker.setOnColor { c, fin ->
            // los de la placa solo se mandan al terminar el gesto
            if (fin || !fx.onBoard) Luces.setFxColor(fx, which, c)
        }
        s.body.addView(picker)
        s.body.addView(
            Pill(ctx, "Listo", primary = true).apply { setOnClickListener { s.dismiss() } },
            lin(top = px(ctx, 14)),
        )
        s.show()
    }

    /**
     * Forwards the time value to every card, with no filtering by active state.
     */
    fun tick(t: Long) {
        for (c in cards) c.tick(t)
    }
}
