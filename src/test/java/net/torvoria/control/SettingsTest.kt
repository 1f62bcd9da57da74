/*
 * Seeds the "luces" preferences before the app starts, then checks that brightness, colour, music
 * tuning, connection settings and one effect's colour and speed come back on screen and in what is
 * sent. It goes on to check the keep-screen-on flag while the phone streams, and that leaving or
 * closing the activity stops music and the link.
 */
package net.torvoria.control

import android.Manifest
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppHarness() {
    /**
     * Kotlin's named infix "and" binds tighter than "!=", so this reads as (flags and
     * FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun screenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test fun savedSettingsComeBackAndTheAppLifecycle() {
        grantBt(); grant(Manifest.permission.RECORD_AUDIO)
        app.getSharedPreferences("luces", 0).edit().putInt("bright", 64).putInt("color", Rgb.of(0, 0, 255))
            .putString("music_mode2", "VU").putFloat("music_gain", 4f).putFloat("music_thr", -20f).putFloat("music_smooth", 0f)
            .putInt("fx_B_BREATH_c1", Rgb.of(255, 0, 0)).putInt("fx_B_BREATH_ms", 1000).commit()
        // With serve = false the board is not yet listening, so the saved values are seen before
        // any STATUS can overwrite them.
        boot(serve = false)
        // The saved brightness of 64 out of 255 shows as 25 %.
        find("Encendida · brillo 25 %")
        assertEquals(List(10) { Rgb.of(0, 0, 255) }, Luces.mirror.value.toList())
        tab("Música"); find("x4.0"); find("-20 dB"); find("0 %")
        assertTrue((find("Vúmetro") as Pill).on)
        icon(Ic.TUNE).performClick(); idle()
        assertEquals("127.0.0.1", field("IP de la placa, ej: 192.168.1.50").text.toString())
        assertTrue((find("WiFi") as Pill).on)
        icon(Ic.CLOSE).performClick(); idle()
        board.serve()
        connected()
        tab("Efectos"); click("Respiración")
        // The saved fx_B_BREATH colour and speed replace the card's own values.
        until("saved effect") { board.received().takeLast(3) == listOf("COLOR:255,0,0", "EFFECT:breathing", "SPEED:1000") }

        // The screen stays on while the phone streams.
        assertFalse(screenOn())
        click("Sirena"); assertTrue(screenOn())
        click("Detener"); assertFalse(screenOn())

        // Music stops when the app leaves the screen.
        tab("Música"); click("Escuchar el micrófono")
        assertTrue(Luces.musicOn.value && screenOn())
        // Only pausing and stopping the activity, with no tap, turns music off.
        ctl.pause().stop(); idle()
        assertFalse(Luces.musicOn.value)
        ctl.start().resume(); idle()

        // Closing the app shuts the link.
        activity.finish()
        ctl.pause().stop().destroy(); idle()
        // The 1.5 s wait gives the link time to close before its state is read.
        idle(1500)
        assertEquals(LinkState.DISCONNECTED, Luces.tcp.state.value)
    }
}
