/*
 * Opens a classic Bluetooth RFCOMM connection to a board address for StreamLink, which calls these
 * overrides to check availability, label the target and get a Conn. The adapter is looked up again
 * from the system service on every access, so turning Bluetooth off or on is seen at once. The
 * Conn returned by open carries a closer that shuts the input, then the output, then the socket.
 * SecurityException from missing permissions is caught around bonded-device reads and the
 * discovery cancel.
 */
package net.torvoria.control

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Enlace por Bluetooth clásico: RFCOMM al servicio SPP de la placa. */
@SuppressLint("MissingPermission")
class BtLink(
    private val app: Context,
    scope: CoroutineScope,
    onLine: (String) -> Unit,
    onInfo: (String, Boolean) -> Unit,
) : StreamLink(scope, onLine, onInfo) {

    /** El adaptador del teléfono, o null si no tiene Bluetooth. */
    val adapter: BluetoothAdapter?
        get() = app.getSystemService(BluetoothManager::class.java)?.adapter

    /** Dispositivos emparejados; vacío sin adaptador o sin permiso. */
    fun bondedDevices(): List<BluetoothDevice> =
        try { adapter?.bondedDevices?.toList().orEmpty() } catch (_: SecurityException) { emptyList() }

    /**
     * Returns null when a link can be tried. Otherwise it returns the message to show: one for no
     * adapter at all, another for Bluetooth being off.
     */
    override fun unavailable(): String? {
        val a = adapter ?: return "Este teléfono no tiene Bluetooth."
        return if (a.isEnabled) null else "El Bluetooth está apagado."
    }

    /**
     * The name comes only from bonded devices matched by exact address. An unbonded address, or a
     * denied permission, falls back to the bare address.
     */
    override fun describe(target: String): String {
        val name = try { bondedDevices().find { it.address == target }?.name } catch (_: SecurityException) { null }
        return if (name != null) "a $name ($target)" else "a $target"
    }

    /**
     * Blocks the calling thread until connect succeeds or throws. A missing adapter becomes an
     * IOException, so callers handle it like any other connect failure.
     */
    override fun open(target: String): Conn {
        val a = adapter ?: throw java.io.IOException("sin Bluetooth")
        val socket = a.getRemoteDevice(target).createRfcommSocketToServiceRecord(Protocol.SPP_UUID)
        // Una búsqueda en curso frena la conexión.
        try { a.cancelDiscovery() } catch (_: SecurityException) {}
        socket.connect()
        val input = socket.inputStream
        val output = socket.outputStream
        // Each stream close is wrapped in its own try, so a failure closing one stream still lets
        // the socket close.
        return Conn(input, output) {
            try { input.close() } catch (_: Exception) {}
            try { output.close() } catch (_: Exception) {}
            socket.close()
        }
    }
}
