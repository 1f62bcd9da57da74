/*
 * Drives the console tab against the simulated board from AppHarness, checking what the board
 * receives, how the log colours each kind of line, and how STATUS replies update the shared Luces
 * state. Commands go out through the quick buttons, the IME send action and the Enter key. The
 * steps run in one test, in order, because each relies on the link, log and Luces state the
 * previous step left behind.
 */
package net.torvoria.control

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsoleTest : AppHarness() {
    /**
     * The log is the monospace TextView that is not an EditText, since EditText is itself a
     * TextView; first() throws if no such view is on screen.
     */
    private fun logView() = views().filterIsInstance<TextView>().first { it.typeface == android.graphics.Typeface.MONOSPACE && it !is android.widget.EditText }

    /** The colour of the console line that starts with [start]. */
    private fun colorOf(start: String): Int {
        // Only the first occurrence of start is used, and the colour is read from the spans
        // covering its first character.
        val t = logView().text as Spanned
        val at = t.indexOf(start)
        // last() takes the last of those spans and throws NoSuchElementException when none covers
        // that character.
        return t.getSpans(at, at + 1, ForegroundColorSpan::class.java).last().foregroundColor
    }

    @Test fun commandsStatusAndLineColours() {
        boot(); connected()
        tab("Consola")
        click("/help"); click("STATUS")
        // Waiting for any "OK: " line ensures the board has answered before more is typed.
        until("help") { Luces.log.value.any { it.text.startsWith("OK: ") } }
        val input = field("Comando, ej: COLOR:255,0,0")
        input.setText("BRIGHT:40"); input.onEditorAction(EditorInfo.IME_ACTION_SEND); idle()
        input.setText("SPEED:90"); input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); idle()
        // A whitespace-only entry must send nothing, which is why the received list checked below
        // holds exactly four commands.
        input.setText("   "); input.onEditorAction(EditorInfo.IME_ACTION_SEND); idle()
        until("typed") { board.received().takeLast(2) == listOf("BRIGHT:40", "SPEED:90") }
        assertEquals(listOf("/help", "STATUS", "BRIGHT:40", "SPEED:90"), board.received())
        until("answer") { "< OK: Velocidad 90 ms" in logView().text }
        // Sent lines (">"), board answers ("<") and local notes ("·") each carry a different
        // colour.
        assertEquals(0xFFB9A8FF.toInt(), colorOf("> BRIGHT:40"))
        assertEquals(0xFFECEEF3.toInt(), colorOf("< OK: Brillo 40"))
        assertEquals(0xFF8B91A1.toInt(), colorOf("· Conectado a 127.0.0.1."))

        // "music" moves a solid strip to individual, "solid" keeps it there; brightness 0 keeps the last one.
        board.effect = "music"; board.brightness = 0
        click("STATUS")
        until("music") { Luces.mode.value == Mode.Individual }
        board.effect = "solid"; click("STATUS")
        until("solid") { Luces.log.value.count { it.text.startsWith("STATUS:") } >= 4 }
        // Even though STATUS reported effect "solid", the mode stays Individual, and brightness
        // and power keep their earlier values.
        assertEquals(listOf(Mode.Individual, 128, true), listOf(Luces.mode.value, Luces.brightness.value, Luces.powerOn.value))

        // A STATUS line updates the shown state; the board's colour and mode are ignored while the phone streams.
        board.power = false; board.brightness = 60; board.color = 0x00FF00; board.effect = "fire"; board.speed = 80
        board.gpio = 4; board.chip = "SK6812"; board.irPin = 15; board.ssid = "Casa"; board.wifiConnected = true
        click("STATUS")
        until("status") { Luces.gpio.value == 4 }
        // The board's speed 80 is stored against Fx.B_FIRE, the effect that "fire" maps to, and
        // wifiStatus holds the address the board reported.
        assertEquals(listOf(false, 60, Rgb.of(0, 255, 0), Mode.Effect(Fx.B_FIRE), "SK6812", 15, "127.0.0.1", "Casa", 80),
            listOf(Luces.powerOn.value, Luces.brightness.value, Luces.color.value, Luces.mode.value, Luces.chip.value,
                Luces.irPin.value, Luces.wifiStatus.value, Luces.wifiSsid.value, Luces.fxSpeed(Fx.B_FIRE)))
        input.setText("TIMER:5"); input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // timerEndsAt is null until the TIMER command takes effect, so a non-null value is the
        // signal to go on.
        until("timer") { Luces.timerEndsAt.value != null }
        // From here the phone streams WAVE, so the blue "solid" STATUS that follows must not
        // change the colour or the mode.
        Luces.startEffect(Fx.WAVE)
        board.color = 0x0000FF; board.effect = "solid"
        click("STATUS")
        until("status 2") { Luces.log.value.count { it.text.startsWith("STATUS:") } >= 6 }
        assertEquals(Rgb.of(0, 255, 0), Luces.color.value)
        assertEquals(Mode.Effect(Fx.WAVE), Luces.mode.value)
        // Streaming is stopped so the offline checks below start from Solid.
        Luces.stopToSolid()

        // Without a link a command is refused in red; Limpiar empties the log.
        click("Desconectar")
        input.setText("STATUS"); input.onEditorAction(EditorInfo.IME_ACTION_SEND); idle()
        assertEquals(0xFFFF5C6C.toInt(), colorOf("! Sin conexión: no se envió «STATUS»."))
        click("Limpiar")
        // Limpiar leaves only the log's placeholder text.
        assertTrue(logView().text.startsWith("Aquí aparece lo que envías"))
    }
}
