/*
 * Builds the music-mode screen as a scrollable column of three cards: a live visualizer with start
 * and stop buttons, a display-mode and color chooser, and three sensitivity sliders. User actions
 * go one way, into Luces or the askMic callback. Collectors launched in the given scope feed Luces
 * state back into the widgets. Widgets never change themselves directly: a pill highlight or
 * button swap appears only after Luces emits the new value. The caller attaches view and owns the
 * scope, so the collectors run as long as that scope lives.
 */
package net.torvoria.control

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Modo música: visualizador en vivo del micrófono + control de la tira. */
class MusicPage(private val ctx: Context, scope: CoroutineScope, private val askMic: () -> Unit) {

    private val viz = VisualizerView(ctx)
    private val startBtn = Pill(ctx, "Escuchar el micrófono", primary = true)
    private val stopBtn = Pill(ctx, "Detener", outlined = true)
    /**
     * Filled in MusicMode.entries order so the mode collector can find and highlight the matching
     * pill.
     */
    private val modePills = LinkedHashMap<MusicMode, Pill>()
    private val sw = SwatchView(ctx, 0, 30)
    /**
     * Holds the color label and swatch; it is shown only in SINGLE mode.
     */
    private val colorRow = hbox(ctx)

    val view: View

    init {
        val (scroll, col) = page(ctx)
        view = scroll
        val gap = 8
        val largeGap = 12

        // ── visualizador ──
        val cardViz = card(ctx)
        cardViz.addView(viz)
        val row = hbox(ctx)
        row.addView(startBtn, lin(w = 0, h = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
        row.addView(stopBtn, lin(w = 0, h = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
        cardViz.addView(row, lin(top = px(ctx, 10)))
        cardViz.addView(
            ctx.text("Capta el sonido del ambiente: pon la música cerca del teléfono.", 13f, Pal.MUTED),
            lin(top = px(ctx, gap))
        )
        col.addView(cardViz, lin(bottom = px(ctx, largeGap)))

        // ── cómo se ve ──
        val cardMode = card(ctx)
        cardMode.addView(section(ctx, "Cómo se ve"), lin(bottom = px(ctx, gap)))
        val flow = FlowLayout(ctx, px(ctx, gap))
        MusicMode.entries.forEach { m ->
            val p = Pill(ctx, m.label)
            p.setOnClickListener { it.haptic(); Luces.setMusicMode(m) }
            modePills[m] = p
            flow.addView(p)
        }
        cardMode.addView(flow)

        colorRow.addView(ctx.text("Color", 15f), lin(w = 0, h = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
        colorRow.addView(sw)
        colorRow.isClickable = true
        colorRow.setOnClickListener { pickColor() }
        cardMode.addView(colorRow, lin(top = px(ctx, gap)))
        col.addView(cardMode, lin(bottom = px(ctx, largeGap)))

        // ── sensibilidad ──
        val cardSense = card(ctx)
        cardSense.addView(section(ctx, "Sensibilidad"), lin(bottom = px(ctx, 6)))
        val an = Luces.analyzer
        // Slider position 0..1 maps linearly to gain 0.5..4.0, so v = 0 shows "x0.5" and v = 1
        // shows "x4.0".
        val gain = LabeledSlider(ctx, "Ganancia") { v -> "x" + "%.1f".format(0.5f + 3.5f * v) }
        // Inverts the same mapping so the slider starts at the analyzer's current gain, for
        // example gain 2.25 gives position 0.5.
        gain.setValue((an.gain - 0.5f) / 3.5f)
        gain.setOnChange { v, _ -> Luces.setMusicParams(gain = 0.5f + 3.5f * v) }
        cardSense.addView(gain)
        cardSense.addView(
            ctx.text("Más ganancia: reacciona a sonidos más suaves.", 12f, Pal.MUTED),
            lin(left = px(ctx, 4), bottom = px(ctx, gap))
        )
        // Position 0..1 maps to a threshold of -75..-20 dB, for example v = 1 gives -75 + 55 = -20
        // dB.
        val thr = LabeledSlider(ctx, "Umbral de silencio") { v -> "${(-75 + 55 * v).roundToInt()} dB" }
        thr.setValue((an.thresholdDb + 75f) / 55f)
        thr.setOnChange { v, _ -> Luces.setMusicParams(thr = -75f + 55f * v) }
        cardSense.addView(thr)
        cardSense.addView(
            ctx.text("Bajo este volumen la tira queda apagada (evita que titile con el ruido).", 12f, Pal.MUTED),
            lin(left = px(ctx, 4), bottom = px(ctx, gap))
        )
        val smooth = LabeledSlider(ctx, "Suavizado") { v -> "${(v * 100).roundToInt()} %" }
        // Smoothing spans 0..0.95, but the label shows slider percent rather than the factor:
        // smoothing 0.475 gives position 0.5, shown as "50 %".
        smooth.setValue(an.smoothing / 0.95f)
        smooth.setOnChange { v, _ -> Luces.setMusicParams(smooth = 0.95f * v) }
        cardSense.addView(smooth)
        cardSense.addView(
            ctx.text("Más suavizado: las luces bajan más lento.", 12f, Pal.MUTED),
            lin(left = px(ctx, 4))
        )
        col.addView(cardSense)

        // ── eventos ──
        startBtn.setOnClickListener { it.haptic(true); askMic() }
        stopBtn.setOnClickListener { it.haptic(true); Luces.stopMusic() }

        scope.launch {
            Luces.musicOn.collect { on ->
                startBtn.visibility = if (on) View.GONE else View.VISIBLE
                stopBtn.visibility = if (on) View.VISIBLE else View.GONE
                // When music stops, the visualizer gets an all-zero array of LED_COUNT entries so
                // the last frame does not linger.
                if (!on) viz.setColors(IntArray(Protocol.LED_COUNT))
            }
        }
        scope.launch { Luces.musicLevels.collect { viz.setColors(it) } }
        scope.launch {
            Luces.musicMode.collect { m ->
                modePills.forEach { (k, p) -> p.on = k == m }
                colorRow.visibility = if (m == MusicMode.SINGLE) View.VISIBLE else View.GONE
            }
        }
        scope.launch { Luces.musicColor.collect { sw.color = it } }
    }

    /**
     * Each picker change is sent to Luces immediately, so "Listo" only closes the sheet and
     * nothing is reverted.
     */
    private fun pickColor() {
        val s = Sheet(ctx, "Color de la música")
        val picker = ColorPicker(ctx)
        // Seeds the picker with the current music color so reopening starts from the active
        // choice.
        picker.setColor(Luces.musicColor.value, true)
        picker.setOnColor { c, _ -> Luces.setMusicColor(c) }
        s.body.addView(picker)
        val done = Pill(ctx, "Listo", primary = true)
        done.setOnClickListener { s.dismiss() }
        s.body.addView(done, lin(top = px(ctx, 14)))
        s.show()
    }
}
