package net.torvoria.control

import android.Manifest
import android.media.AudioRecord
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAudioRecord

class MusicTest : AppHarness() {
    @Volatile private var hz = 100.0
    @Volatile private var broken = false
    private var t = 0L

    private fun lv(c: IntArray) = c.map { Rgb.level(it) }
    private fun low(c: IntArray) = lv(c).let { it[1] > 0.5f && it.drop(5).all { x -> x < 0.1f } }
    private fun high(c: IntArray) = lv(c).let { it[9] > 0.5f && it.take(6).all { x -> x < 0.1f } }
    private fun dark(c: IntArray) = lv(c).all { it == 0f }
    private fun strip() = sent("MUSIC:").lastOrNull()?.drop(6)?.split(',')?.map { it.toInt() }
        ?.chunked(3)?.map { (r, g, b) -> Rgb.of(r, g, b) }?.toIntArray() ?: IntArray(10)
    private fun viz() = views().filterIsInstance<VisualizerView>().single()
        .let { v -> VisualizerView::class.java.getDeclaredField("colors").apply { isAccessible = true }.get(v) as IntArray }
    /** Levels, visualizer, header preview and the board's strip all match [p]. */
    private fun everywhere(p: (IntArray) -> Boolean) = p(Luces.musicLevels.value) && p(viz()) && p(Luces.mirror.value) && p(strip())
    private fun slide(label: String, to: Float) =
        (find(label).parent.parent as LabeledSlider).slider.let { s -> drag(s, s.width / 2f to 20f, s.width * to to 20f) }

    @Test fun microphoneDrivesTheStrip() {
        grant(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                if (broken) return AudioRecord.ERROR_DEAD_OBJECT
                // A tone at -23 dB RMS (amplitude 0.1).
                for (i in off until off + size) buf[i] = (3277 * sin(2 * PI * hz * t++ / 44100)).toInt().toShort()
                return size
            }
        })
        boot(); connected()
        tab("Música"); click("Escuchar el micrófono")
        // A low tone lights the low bands, a high one the high bands: on screen and on the strip.
        until("low bands") { everywhere(::low) }
        find("Detener"); assertTrue("Transmitiendo" in screen()); assertEquals(Mode.Music, Luces.mode.value)
        hz = 5000.0
        until("high bands") { everywhere(::high) }

        // Another look changes the frames: the VU meter lights from LED 0 in green.
        click("Vúmetro")
        until("vu frames") { sent("MUSIC:").last().startsWith("MUSIC:0,255,0,") }
        assertTrue((find("Vúmetro") as Pill).on && !(find("Espectro") as Pill).on)

        // The sliders tune the analyzer and are saved; the tone is now under the threshold: dark.
        slide("Ganancia", 1f); slide("Suavizado", 0f); slide("Umbral de silencio", 1f)
        assertEquals(listOf(4f, 0f, -20f), Luces.analyzer.run { listOf(gain, smoothing, thresholdDb) })
        val p = app.getSharedPreferences("luces", 0)
        assertEquals(listOf(4f, 0f, -20f), listOf("music_gain", "music_smooth", "music_thr").map { p.getFloat(it, 9f) })
        until("silence") { everywhere(::dark) }

        // Detener leaves the last solid colour.
        click("Detener")
        until("solid colour") { board.received().last() == "COLOR:255,255,255" }
        assertEquals(Mode.Solid, Luces.mode.value); find("Escuchar el micrófono")
        idle(200); assertEquals("COLOR:255,255,255", board.received().last())

        // A new activity shows the saved sensitivity.
        ctl.pause().stop().destroy()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); idle()
        tab("Música"); find("x4.0"); find("0 %"); find("-20 dB")

        // A microphone that stops answering ends the capture and says so.
        broken = true
        click("Escuchar el micrófono")
        until("mic error") { Luces.log.value.any { it.text == "El micrófono se detuvo: la lectura devolvió -6" } }
        until("stopped") { !Luces.musicOn.value }; find("Escuchar el micrófono")
    }
}
