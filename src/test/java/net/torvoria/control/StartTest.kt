package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppHarness() {
    private fun preview() = views().filterIsInstance<LedStripView>().first().colors

    @Test fun headerTabsAndPreview() {
        boot()
        connected()
        find("LED_Controller · 127.0.0.1"); find("Conectado · WiFi · GPIO 16 · WS2812B"); find("Desconectar")
        for (t in listOf("Todos", "LEDs", "Efectos", "Música", "Control", "Consola")) find(t)
        find("Toda la tira")
        tab("Consola"); find("/help")
        assertTrue("Toda la tira" !in screen())
        // The preview shows the last frame sent: the LEDs tab's rainbow.
        tab("LEDs"); click("Arcoíris")
        // Under Robolectric the preview's endless clock stops early: a resume restarts it.
        ctl.pause().resume(); idle(100)
        assertEquals(Rgb.hsv(36f, 1f, 1f), preview()[1])
        // A board effect is drawn by the app itself while it runs on the board.
        tab("Efectos"); click("Respiración")
        ctl.pause().resume(); idle(100)
        val a = preview().copyOf()
        idle(300); ctl.pause().resume(); idle(100)
        assertNotEquals(a.toList(), preview().toList())
        until("board effect") { board.received().takeLast(3) == listOf("COLOR:0,150,255", "EFFECT:breathing", "SPEED:10") }
    }
}
