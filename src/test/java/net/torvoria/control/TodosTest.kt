package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TodosTest : AppHarness() {
    @Test fun powerBrightnessColourAndTimer() {
        boot(); connected()
        val prefs = app.getSharedPreferences("luces", 0)

        views().filterIsInstance<PowerButton>().first().performClick(); idle()
        find("Apagada")
        views().filterIsInstance<PowerButton>().first().performClick(); idle()
        until("power") { sent("POWER:") == listOf("POWER:OFF", "POWER:ON") }

        // Brightness: live values are throttled, the final one is sent and saved.
        val bright = views().filterIsInstance<SliderView>().first()
        val w = bright.width.toFloat(); val y = bright.height / 2f
        drag(bright, w * 0.5f to y, w * 0.6f to y, w * 0.7f to y, w * 0.8f to y, w to y)
        until("bright") { sent("BRIGHT:").lastOrNull() == "BRIGHT:255" }
        assertTrue(sent("BRIGHT:").size < 5)
        assertEquals(255, prefs.getInt("bright", 0))
        find("Encendida · brillo 100 %")

        // Colour: the wheel streams live frames, the release sends the solid colour.
        val wheel = views().filterIsInstance<ColorWheelView>().first()
        val cx = wheel.width / 2f; val cy = wheel.height / 2f; val r = minOf(cx, cy) - wheel.pxf(14)
        drag(wheel, cx to cy, cx + r / 2 to cy, cx + r to cy)
        until("colour") { sent("COLOR:").lastOrNull() == "COLOR:255,0,0" }
        assertTrue(sent("MUSIC:").isNotEmpty())
        assertEquals(Mode.Solid, Luces.mode.value)
        assertEquals(Rgb.of(255, 0, 0), prefs.getInt("color", 0))
        // The picker's own brightness bar down to black and back up keeps the hue.
        val bar = views().single { it is SliderView && it.parent is ColorPicker } as SliderView
        val by = bar.height / 2f
        drag(bar, bar.width / 2f to by, 0f to by)
        until("black") { sent("COLOR:").lastOrNull() == "COLOR:0,0,0" }
        drag(bar, 0f to by, bar.width.toFloat() to by)
        until("red again") { sent("COLOR:").lastOrNull() == "COLOR:255,0,0" }
        assertEquals(Rgb.of(255, 0, 0), Luces.color.value)

        // Sleep timer: each choice, the countdown, Cancelar, and the board switching off when it runs out.
        for (label in listOf("30 min", "1 h", "2 h", "15 min")) click(label)
        until("timers") { sent("TIMER:") == listOf("TIMER:30", "TIMER:60", "TIMER:120", "TIMER:15") }
        until("countdown") { screen().contains(Regex("Se apaga en 1[45]:\\d\\d")) }
        click("Cancelar")
        until("cancelled") { "Sin temporizador" in screen() }
        board.minuteMs = 200
        click("15 min")
        until("runs out") { "Apagada" in screen() && "Sin temporizador" in screen() }
    }
}
