/*
 * Builds a scrolling page of three cards: one power switch for the whole strip with overall
 * brightness, preset sleep timers, and a color picker. Taps and slider or picker moves go straight
 * out as Luces calls. The widgets show state only from Luces flows, collected in coroutines on the
 * given scope. The timer label is re-read from Luces.timerEndsAt once a second rather than
 * collected, so the countdown keeps ticking between emissions.
 */
package net.torvoria.control

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** Encendido de toda la tira a la vez + temporizador + color. */
class AllPage(ctx: Context, scope: CoroutineScope) {

    /**
     * Root to attach to a parent: the scroll container from page(ctx), assigned first in init.
     */
    val view: View

    private val power = PowerButton(ctx)
    private val stateText = text(ctx, "", 13f, Pal.MUTED, false)
    private val bright = LabeledSlider(ctx, "Brillo") { "${(it * 100).roundToInt()} %" }
    private val picker = ColorPicker(ctx)
    private val timerText = text(ctx, "Sin temporizador", 13f, Pal.MUTED, true)
    private val timerCancel = Pill(ctx, "Cancelar", danger = true)

    init {
        val (scroll, col) = page(ctx)
        view = scroll

        // --- encendido + brillo general ---
        val cOn = card(ctx).also { c ->
            c.addView(hbox(ctx).also { row ->
                row.addView(power)
                row.addView(vbox(ctx).also { v ->
                    v.addView(text(ctx, "Toda la tira", 18f, Pal.TEXT, true))
                    v.addView(stateText, lin(top = px(ctx, 2)))
                }, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, px(ctx, 14)))
            })
            c.addView(bright, lin(top = px(ctx, 10)))
        }
        col.addView(cOn, lin(bottom = px(ctx, 12)))

        // --- temporizador ---
        val cTimer = card(ctx).also { c ->
            c.addView(hbox(ctx).also { h ->
                h.addView(section(ctx, "Apagar en"), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                h.addView(timerText)
            }, lin(bottom = px(ctx, 8)))
            val flow = FlowLayout(ctx, px(ctx, 8))
            // Each preset passes its minutes to Luces.setTimer, so "1 h" sends 60.
            listOf("15 min" to 15, "30 min" to 30, "1 h" to 60, "2 h" to 120).forEach { (label, min) ->
                val p = Pill(ctx, label)
                p.setOnClickListener { haptic(it, true); Luces.setTimer(min) }
                flow.addView(p)
            }
            flow.addView(timerCancel)
            // Cancel sends 0 minutes. Whether it shows is decided only by the timer loop below.
            timerCancel.setOnClickListener { haptic(it, true); Luces.setTimer(0) }
            c.addView(flow)
        }
        col.addView(cTimer, lin(bottom = px(ctx, 12)))

        // --- color ---
        val cColor = card(ctx).also { c ->
            c.addView(section(ctx, "Color para los 10 LED"), lin(bottom = px(ctx, 6)))
            c.addView(picker)
        }
        col.addView(cColor)

        // --- listeners ---
        power.setOnClickListener { haptic(it, true); Luces.togglePower() }
        bright.setOnChange { v, fin ->
            val lvl = (v * 255).roundToInt().coerceAtLeast(1)
            // fin marks the end of a gesture. In-between values go to brightnessLive, the final
            // value to brightnessCommit.
            if (fin) Luces.brightnessCommit(lvl) else Luces.brightnessLive(lvl)
        }
        picker.setOnColor { c, fin -> if (fin) Luces.colorCommit(c) else Luces.colorLive(c) }

        // --- estado reactivo ---
        scope.launch {
            // combine emits once both flows have a value and again on every change to either, so
            // the switch, slider and label always show the latest pair together.
            combine(Luces.powerOn, Luces.brightness) { on, b -> on to b }.collect { (on, b) ->
                power.on = on
                bright.setValue(b / 255f)
                // Percent shown from the 0..255 level: 128 gives 128*100/255 = 50.2, shown as 50
                // %.
                stateText.text = if (on) "Encendida · brillo ${(b * 100 / 255f).roundToInt()} %" else "Apagada"
            }
        }
        scope.launch {
            Luces.color.collect { c -> picker.setColor(c) }
        }
        scope.launch {
            // Runs until the scope is cancelled, which delay honours.
            while (true) {
                val ends = Luces.timerEndsAt.value
                // Whole seconds left, floored by integer division, or null with no timer. For
                // example, 90 500 ms left gives 90, shown as "1:30".
                val rem = ends?.let { ((it - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0) }
                // A null or past end time both show the idle text and hide Cancel.
                if (rem == null || rem <= 0) {
                    timerText.text = "Sin temporizador"; timerText.setTextColor(Pal.MUTED)
                    timerCancel.visibility = View.GONE
                } else {
                    timerText.text = "Se apaga en %d:%02d".format(rem / 60, rem % 60)
                    timerText.setTextColor(Pal.ACCENT2)
                    timerCancel.visibility = View.VISIBLE
                }
                delay(1_000)
            }
        }
    }
}
