/*
 * Runs the board settings through the UI over WiFi: strip pin and chip, IR receiver pin, and the
 * board's own WiFi join and forget. Each change goes through a confirm sheet. The checks then read
 * both the screen and the exact commands the test board received, so cancelled or rejected inputs
 * are shown to send nothing.
 */
package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardSetupTest : AppHarness() {
    /**
     * Opens the board and connection sheet from the tune icon.
     */
    private fun sheet() { icon(Ic.TUNE).performClick(); idle() }

    @Test fun pinsChipIrPinAndBoardWifi() {
        grantBt()
        board.irPin = 4
        // "Casa" appears twice with different signals, to check that only its strongest entry is
        // shown.
        board.networks = listOf(-80 to "Casa", -70 to "Vecino", -50 to "Casa", -60 to "Mi Red")
        boot(); connected()

        // Strip pin and chip, each after a confirm; the board restarts and the app comes back.
        sheet()
        // GPIO 4 is the IR receiver's pin, so it is not offered for the strip.
        assertFalse(shows("GPIO 4"))
        // Cancelling the confirm must send nothing. The single GPIO:5 in the check below proves
        // it.
        click("GPIO 2"); click("Cancelar")
        click("GPIO 5"); find("Cambiar a GPIO 5"); click("Cambiar y reiniciar")
        until("gpio 5", 8000) { "Conectado · WiFi · GPIO 5 · WS2812B" in screen() }
        assertEquals(listOf("GPIO:5"), sent("GPIO:"))
        assertTrue(Luces.log.value.any { it.text == "La placa se reinicia; la app se reconecta sola." })
        sheet(); click("SK6812"); click("Cambiar y reiniciar")
        until("chip", 8000) { "Conectado · WiFi · GPIO 5 · SK6812" in screen() }

        // IR receiver pin (the strip's pin is not offered) and "Apagado".
        tab("Control")
        find("Receptor en GPIO 4.")
        assertFalse(shows("GPIO 5"))
        click("GPIO 15"); find("Receptor en GPIO 15"); click("Cambiar y reiniciar")
        until("ir pin", 8000) { "Receptor en GPIO 15." in screen() }
        click("Apagado"); click("Cambiar y reiniciar")
        until("ir off", 8000) { "El receptor está apagado. Elige su pin abajo." in screen() }
        // IRPIN:0 is what "Apagado" sends.
        assertEquals(listOf("IRPIN:15", "IRPIN:0"), sent("IRPIN:"))

        // The board's WiFi: the strongest signal per name, a wrong and a right password, a typed name, forget.
        sheet()
        click("Buscar redes")
        until("scan") { "Señal Excelente (-50 dBm)" in screen() }
        // The duplicate "Casa" is merged into one row, shown at -50 dBm.
        assertEquals(1, views().count { it is android.widget.TextView && it.text == "Casa" })
        find("Señal Buena (-60 dBm)"); find("Señal Débil (-70 dBm)")
        click("Casa")
        field("Clave del WiFi").setText("corta"); click("Conectar")
        until("refused") { "No pudo conectarse a «Casa». Revisa la clave o acerca la antena." in screen() }
        click("Casa")
        field("Clave del WiFi").setText("clave1234"); click("Conectar")
        until("joined") { "Conectada a «Casa» · IP 127.0.0.1" in screen() }
        // The log shows the password masked, while the board still receives it in full.
        assertTrue(Luces.log.value.any { it.text == "WIFI:Casa|••••••••" })
        click("Escribir el nombre")
        // A name with '|' is refused. The sheet stays open and no command is sent for it.
        field("Nombre de la red (SSID)").setText("a|b"); click("Conectar")
        find("Conectar a una red")
        field("Nombre de la red (SSID)").setText("Oficina"); click("Conectar")
        until("typed name") { "No pudo conectarse a «Oficina». Revisa la clave o acerca la antena." in screen() }
        // Only join commands contain '|', so this filter keeps just the three join attempts,
        // including an empty password for the typed name.
        assertEquals(listOf("WIFI:Casa|corta", "WIFI:Casa|clave1234", "WIFI:Oficina|"), sent("WIFI:").filter { '|' in it })
        // Forgetting goes through its own confirm before the board reports no network.
        click("Olvidar la red"); click("Olvidar")
        until("forgotten") { "Sin red configurada." in screen() }
    }
}
