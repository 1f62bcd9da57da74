package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EffectsTest : AppHarness() {
    private fun preset(name: String) =
        views().filterIsInstance<SwatchView>()[Rgb.PRESETS.indexOfFirst { it.first == name }].performClick().also { idle() }

    @Test fun boardAndPhoneEffects() {
        boot(); connected()
        tab("Efectos")
        // A board card sends colour, effect and speed; the panel edits them.
        click("Respiración")
        until("board effect") { board.received().takeLast(3) == listOf("COLOR:0,150,255", "EFFECT:breathing", "SPEED:10") }
        click("Color principal")
        preset("Rojo"); click("Listo")
        until("colour") { board.received().takeLast(3) == listOf("COLOR:255,0,0", "EFFECT:breathing", "SPEED:10") }
        val speed = views().filterIsInstance<SliderView>().first()
        val y = speed.height / 2f
        drag(speed, speed.width * 0.2f to y, speed.width * 0.1f to y, 0f to y)
        until("speed") { board.received().last() == "SPEED:1000" }
        assertEquals(1, sent("SPEED:1000").size)
        assertEquals(1000, Luces.fxSpeed(Fx.B_BREATH))
        click("Detener")
        until("solid") { board.received().last() == "COLOR:255,255,255" }
        assertEquals(Mode.Solid, Luces.mode.value)

        // A phone card streams frames about every 50 ms; its colours change them.
        click("Sirena")
        find("Transmitido desde el teléfono, unas 20 veces por segundo.")
        val before = sent("MUSIC:").size
        until("frames") { sent("MUSIC:").size >= before + 10 }
        click("Color principal"); preset("Verde"); click("Listo")
        until("green frames") { sent("MUSIC:").last().startsWith("MUSIC:0,255,30") || sent("MUSIC:").last().contains(",0,255,30") }
        find("Transmitiendo · WiFi · GPIO 16 · WS2812B")
        // Its speed is kept in the app, not sent to the board.
        val speeds = sent("SPEED:").size
        val fxSpeed = views().filterIsInstance<SliderView>().first()
        drag(fxSpeed, fxSpeed.width / 2f to y, 0f to y)
        assertEquals(1000, Luces.fxSpeed(Fx.SIREN))
        assertEquals(speeds, sent("SPEED:").size)

        // The cards' previews move while the tab shows.
        val card = views().filterIsInstance<EffectCard>().first { it.fx == Fx.WAVE }
        val strip = views().filter { it is LedStripView && it.parent === card }.single() as LedStripView
        ctl.pause().resume(); idle(100)
        val a = strip.colors.toList()
        idle(500); ctl.pause().resume(); idle(100)
        assertNotEquals(a, strip.colors.toList())

        // Without a link the effect only shows in the app.
        click("Desconectar")
        click("Ola arcoíris")
        assertTrue(Luces.log.value.any { it.text == "Sin conexión: el efecto solo se ve en la app." })
    }
}
