/*
 * Runs the Bluetooth flow end to end in a single test, in order: auto-connect to a bonded board, a
 * drop with retries, connecting from the sheet, cancelling a connect that hangs, then discovery
 * and pairing. Each step starts from the state the previous one left. plugBt must be called before
 * each connect so the test board sits on the far end of the socket the app will open.
 */
package net.torvoria.control

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothTest : AppHarness() {
    /**
     * The same adapter the app reads, so shadow settings made here are what the app sees.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Builds a remote device and sets its name and bond state on its shadow.
     */
    private fun device(addr: String, name: String, bond: Int) = adapter.getRemoteDevice(addr).also {
        shadowOf(it).setName(name); shadowOf(it).setBondState(bond)
    }

    /**
     * Idles after sending so the app's receivers have run before the next check.
     */
    private fun broadcast(action: String, dev: BluetoothDevice? = null) {
        app.sendBroadcast(Intent(action).apply { dev?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) } })
        idle()
    }

    /**
     * The header text that means the link is up, reporting GPIO 16 and the WS2812B chip.
     */
    private val up = "Conectado · Bluetooth · GPIO 16 · WS2812B"

    @Test fun bondedAutoConnectSheetCancelReconnectAndPairing() {
        grantBt()
        shadowOf(adapter).setEnabled(true)
        val led = device("00:11:22:33:44:55", "LED_Controller", BluetoothDevice.BOND_BONDED)
        val speaker = device("66:77:88:99:AA:BB", "Altavoz", BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(speaker, led))
        plugBt(led)
        // Empty prefs and serve = false leave no WiFi target and no TCP server, so only the bonded
        // Bluetooth board can be reached.
        boot(emptyMap(), serve = false)
        until("auto-connect") { up in screen() }
        find("LED_Controller")

        // A drop: the app retries with a growing wait until the board is back.
        board.close()
        // After closing the board, the test waits for the second retry's log line. The 8000 ms
        // timeout is longer than the default to cover the growing wait.
        until("retry 2", 8000) { Luces.log.value.any { it.text == "Reintento 2 en 2 s." } }
        assertTrue(Luces.log.value.any { it.text == "Se perdió la conexión." })
        plugBt(led)
        until("back", 8000) { up in screen() }

        click("Desconectar"); find("Desconectado · Bluetooth")

        // The sheet lists the bonded boards, the controller first; a tap connects it.
        icon(Ic.TUNE).performClick(); idle()
        // Both bonded devices are listed, the controller with its address and a marker.
        find("00:11:22:33:44:55 · tu controlador"); find("Altavoz")
        plugBt(led)
        click("LED_Controller")
        until("sheet connect") { up in screen() }
        assertFalse("Placa y conexión" in screen())

        // Conectar, then Cancelar while the socket is still connecting.
        click("Desconectar")
        // block = true holds connect() pending, so Cancelar is pressed while connecting.
        // unblockConnect then releases the blocked thread.
        val s = plugBt(led, block = true)
        click("Conectar")
        until("connecting") { "Conectando por Bluetooth…" in screen() }
        click("Cancelar")
        find("Desconectado · Bluetooth")
        s.unblockConnect()

        // New boards: found ones are listed (bonded ones left out); a failed bond says so, a good one connects.
        icon(Ic.TUNE).performClick(); idle()
        click("Buscar placas nuevas")
        find("Buscando durante unos 12 segundos…")
        // setCreatedBond(true) lets the app's bond request go through on this device.
        val fresh = device("AA:BB:CC:DD:EE:FF", "LED_Controller", BluetoothDevice.BOND_NONE)
        shadowOf(fresh).setCreatedBond(true)
        broadcast(BluetoothDevice.ACTION_FOUND, fresh)
        broadcast(BluetoothDevice.ACTION_FOUND, speaker)
        adapter.cancelDiscovery(); broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        find("Toca una para emparejarla y conectar.")
        // The speaker was broadcast as found, but being bonded it appears once, from the bonded
        // list.
        assertEquals(1, views().count { it is android.widget.TextView && it.text == "66:77:88:99:AA:BB" })  // the bonded row only
        click("AA:BB:CC:DD:EE:FF")
        find("Emparejando con LED_Controller…")
        // A bond-state change to BOND_NONE is what the app reports as a failed pairing.
        shadowOf(fresh).setBondState(BluetoothDevice.BOND_NONE)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, fresh)
        find("No se pudo emparejar con LED_Controller.")
        shadowOf(fresh).setBondState(BluetoothDevice.BOND_BONDED)
        // The board is attached before the BONDED broadcast, so the connect that follows pairing
        // reaches it.
        plugBt(fresh)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, fresh)
        until("paired connect") { up in screen() }
        // A successful pairing also stores the new address in the "device" preference.
        assertTrue(app.getSharedPreferences("luces", 0).getString("device", null) == "AA:BB:CC:DD:EE:FF")
    }
}
