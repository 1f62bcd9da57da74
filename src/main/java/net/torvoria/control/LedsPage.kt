/*
 * Builds the LED tab: a strip for choosing lights, a colour picker, and shortcut buttons, all of
 * which write light colours through Luces. A selection change loads the colour of a single chosen
 * light into the picker and refreshes the hint. A picker change writes its colour into a copy of
 * Luces.leds.value at each selected index, sending ledsLive while the colour is still changing and
 * ledsCommit when commit is set. A collector started in scope pushes each new Luces.leds value
 * back into the strip, so the strip shows what Luces holds rather than local edits.
 */
package net.torvoria.control

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// PESTAÑA · LED (elegir una o varias luces y pintarlas)
// ─────────────────────────────────────────────────────────────────────────────

class LedsPage(private val ctx: Context, scope: CoroutineScope) {

    val view: View
    private val strip = LedStripView(ctx, selectable = true, big = true)
    private val picker = ColorPicker(ctx)
    private val hint = ctx.text("", 13f, Pal.MUTED)

    init {
        val (scroll, col) = page(ctx); view = scroll

        // LAS LUCES
        val what = card(ctx)
        what.addView(section(ctx, "Elige los LED"), lin(bottom = px(ctx, 4)))
        what.addView(strip)
        what.addView(hint, lin(bottom = px(ctx, 10)))
        // atajos para elegir varias de una vez
        val pick = FlowLayout(ctx, px(ctx, 8))
        pick.addView(Pill(ctx, "Todos").apply { setOnClickListener { strip.select { true } } })
        pick.addView(Pill(ctx, "Ninguno").apply { setOnClickListener { strip.select { false } } })
        pick.addView(Pill(ctx, "Pares").apply { setOnClickListener { strip.select { it % 2 == 1 } } })     // 2,4,6,8,10
        pick.addView(Pill(ctx, "Impares").apply { setOnClickListener { strip.select { it % 2 == 0 } } })   // 1,3,5,7,9
        what.addView(pick)
        col.addView(what, lin(bottom = px(ctx, 12)))

        //QUÉ COLOR LES PONEMOS
        val colour = card(ctx)
        colour.addView(section(ctx, "Color de los elegidos"), lin(bottom = px(ctx, 6)))
        colour.addView(picker)
        col.addView(colour, lin(bottom = px(ctx, 12)))

        //LISTA DE COMANDOS 
        val shortcuts = card(ctx)
        shortcuts.addView(section(ctx, "Atajos"), lin(bottom = px(ctx, 8)))
        val sp = FlowLayout(ctx, px(ctx, 8))
        sp.addView(Pill(ctx, "Apagar elegidos").apply { setOnClickListener { applyTo(strip.selection()) { Rgb.BLACK } } })
        sp.addView(Pill(ctx, "Arcoíris").apply {
            setOnClickListener {
                // The hue steps 36 degrees per index: LED 0 gets 0°, LED 9 gets 324°.
                val arr = IntArray(Protocol.LED_COUNT) { i -> Rgb.hsv(i * 36f, 1f, 1f) }
                Luces.ledsCommit(arr, arr.indices.toList())
            }
        })
        sp.addView(Pill(ctx, "Rotar").apply {
            setOnClickListener {
                val cur = Luces.leds.value
                // Adding cur.size keeps the index non-negative at i = 0; [A, B, C] becomes [C, A,
                // B].
                val arr = IntArray(cur.size) { i -> cur[(i - 1 + cur.size) % cur.size] } // cada color pasa al LED siguiente
                // Every index is passed because a rotation may change every light.
                Luces.ledsCommit(arr, arr.indices.toList())
            }
        })
        sp.addView(Pill(ctx, "Invertir").apply {
            setOnClickListener {
                val arr = Luces.leds.value.reversedArray()
                Luces.ledsCommit(arr, arr.indices.toList())
            }
        })
        shortcuts.addView(sp)
        col.addView(shortcuts)

        //cuando marcan, el picker muestra ese color
        strip.selected[0] = true
        strip.onSelection = {
            val sel = strip.selection()
            if (sel.size == 1) picker.setColor(Luces.leds.value[sel[0]], notify = true)
            updateHint()
        }
        picker.setOnColor { rgb, commit ->
            val sel = strip.selection()
            // With nothing chosen, no colour is written; the warning stays until the next
            // selection change resets the hint.
            if (sel.isEmpty()) { hint.setTextColor(Pal.WARN); hint.text = "Primero toca uno o más LED de arriba." ; return@setOnColor }
            val arr = Luces.leds.value.copyOf()
            for (i in sel) arr[i] = rgb // la lista(sel) nos dice qué cambiar
            // A commit also names the changed indexes; a live update sends only the full array.
            if (commit) Luces.ledsCommit(arr, sel) else Luces.ledsLive(arr)
        }
        updateHint()

        // refresca la tira cuando cambian las luces
        scope.launch { Luces.leds.collect { strip.colors = it } }
    }

    private fun updateHint() {
        val sel = strip.selection()
        hint.setTextColor(Pal.MUTED)
        // The 0 and 1 cases are checked before the all-selected case.
        hint.text = when (sel.size) {
            0 -> "Toca o arrastra sobre los LED para elegirlos."
            1 -> "LED ${sel[0] + 1} elegido. Cambia su color abajo."
            Protocol.LED_COUNT -> "Los 10 LED elegidos."
            else -> "${sel.size} LED elegidos: ${sel.joinToString(", ") { "${it + 1}" }}."
        }
    }

    /**
     * Does nothing on an empty selection; f receives each index and returns that light's new
     * colour.
     */
    private fun applyTo(sel: List<Int>, f: (Int) -> Int) {
        if (sel.isEmpty()) return
        val arr = Luces.leds.value.copyOf()
        for (i in sel) arr[i] = f(i)
        Luces.ledsCommit(arr, sel)
    }
}
