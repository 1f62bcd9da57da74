package net.torvoria.control

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WifiTest : AppHarness() {
    @Test fun typedIpDiscoveryTransportSwitchAndReconnect() {
        grantBt()
        boot(mapOf("transport" to "WIFI"))
        find("Desconectado · WiFi")
        icon(Ic.TUNE).performClick(); idle()
        // An empty field does nothing; a typed IP connects and closes the sheet.
        click("Usar"); find("Placa y conexión")
        field("IP de la placa, ej: 192.168.1.50").setText("127.0.0.1")
        click("Usar")
        connected()
        find("Conectado · WiFi · GPIO 16 · WS2812B")
        assertEquals("127.0.0.1", app.getSharedPreferences("luces", 0).getString("wifi_ip", null))

        // Switch to Bluetooth (no bonded board: nothing to connect) and back.
        icon(Ic.TUNE).performClick(); idle()
        click("Bluetooth")
        until("bt") { "Desconectado · Bluetooth" in screen() }
        click("WiFi")
        until("wifi back") { "Conectado · WiFi · GPIO 16 · WS2812B" in screen() }

        // mDNS: the network answers the search with this machine's address.
        click("Desconectar"); find("Desconectado · WiFi")
        icon(Ic.TUNE).performClick(); idle()
        click("Buscar la placa en la red")
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // A find ends the search; one started again before the first one's 8 s cut still ends at its own.
        val other = NsdServiceInfo().apply { serviceName = "Otra"; serviceType = "_ledctrl._tcp." }
        nsd.getDiscoveryListeners("_ledctrl._tcp.")!!.last().onServiceFound(other)
        click("Buscar la placa en la red")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(nsd.getDiscoveryListeners("_ledctrl._tcp.").isNullOrEmpty())
        click("Buscar la placa en la red")
        val found = NsdServiceInfo().apply { serviceName = "LED_Controller"; serviceType = "_ledctrl._tcp." }
        nsd.getDiscoveryListeners("_ledctrl._tcp.")!!.last().onServiceFound(found)
        val resolved = NsdServiceInfo().apply { serviceName = "LED_Controller"; host = InetAddress.getByName("127.0.0.1"); port = 7777 }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        until("mdns connect") { "Conectado · WiFi · GPIO 16 · WS2812B" in screen() }

        // The board drops the link: the app retries by itself and comes back.
        board.close()
        until("reconnecting") { "Reconectando (intento 1)…" in screen() }
        assertTrue(Luces.log.value.any { it.text == "Se perdió la conexión." })
        board.serve()
        until("back", 8000) { "Conectado · WiFi · GPIO 16 · WS2812B" in screen() }

        // An address where nothing listens: the failure is logged and retried.
        icon(Ic.TUNE).performClick(); idle()
        field("IP de la placa, ej: 192.168.1.50").setText("127.0.0.2")
        click("Usar")
        until("retry") { Luces.log.value.any { it.text.startsWith("Reintento 1 en 1 s") } }
        assertTrue(Luces.log.value.any { it.text.startsWith("No se pudo conectar a 127.0.0.2") })
    }
}
