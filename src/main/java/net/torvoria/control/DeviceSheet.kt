/*
 * Builds a sheet that picks the link to the LED board (paired Bluetooth or WiFi), pairs new
 * Bluetooth boards, sends WiFi credentials, accepts a manual IP, and changes the strip's GPIO pin
 * and LED chip. The whole layout is built once in init. bind() then keeps the changing parts in
 * step with Luces state flows, collected on a main-thread scope. A broadcast receiver feeds
 * discovery and bonding events into the found map and pendingBond. Dismissing the sheet cancels
 * the scope, unregisters the receiver and stops discovery, so each instance is meant to be shown
 * once.
 */
package net.torvoria.control

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Todo sobre la placa desde un mismo sitio: la conexión (Bluetooth emparejado
// o WiFi) y la tira de LED (GPIO y tipo).
@SuppressLint("MissingPermission")
class DeviceSheet(
    private val ctx: Context,
    private val canScan: () -> Boolean,
) : Sheet(ctx, "Placa y conexión") {

    /**
     * Scope for the flow collectors started in bind(). It is cancelled on dismiss so they stop
     * writing to this sheet's views once it closes.
     */
    private val ui = MainScope()
    /**
     * bind() sets this to GONE whenever the transport is not BT, so the paired and found lists
     * only show in Bluetooth mode.
     */
    private val btBox = vbox(ctx)

    // --- Bluetooth (emparejados y búsqueda) ---
    private val bondedList = vbox(ctx)
    private val foundList = vbox(ctx)
    private val scanBtn = Pill(ctx, "Buscar placas nuevas")
    private val scanNote = text(ctx, "", 13f, Pal.MUTED)

    /**
     * Devices seen in the current search, keyed by address so repeated ACTION_FOUND broadcasts for
     * one device replace its entry instead of adding another. Insertion order is kept, and
     * renderFound's stable sort preserves it among equal keys. startScan clears it.
     */
    private val found = LinkedHashMap<String, BluetoothDevice>()
    /**
     * Address of the device whose pairing was started from the found list. Only bond-state
     * broadcasts for this address connect or report failure. It stays set after a failure until
     * another device is tapped.
     */
    private var pendingBond: String? = null

    private val wifiState = text(ctx, "", 14f, Pal.TEXT)
    private val wifiNetsBox = vbox(ctx)
    private val wifiScanBtn = Pill(ctx, "Buscar redes")
    private val btPill = Pill(ctx, "Bluetooth")
    private val wifiPill = Pill(ctx, "WiFi")
    private val ipField = field(ctx, "IP de la placa, ej: 192.168.1.50", ascii = true)

    /**
     * Registered in init and unregistered on dismiss. Intents that arrive as null are dropped.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i != null) onDeviceReceived(i)
        }
    }

    init {
        // --- Cómo conectas ---
        body.addView(section(ctx, "Conectar por"), lin(bottom = px(ctx, 6)))
        val toggle = hbox(ctx)
        toggle.addView(btPill, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, right = px(ctx, 6)))
        toggle.addView(wifiPill, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, left = px(ctx, 6)))
        body.addView(toggle, lin(bottom = px(ctx, 4)))
        body.addView(
            text(ctx, "El WiFi se configura una vez por Bluetooth (más abajo). Después puedes usar cualquiera de los dos.", 12f, Pal.MUTED),
            lin(bottom = px(ctx, 14)),
        )

        // These only change Luces' transport. The highlighted pill is set later by the transport
        // collector in bind(), not here.
        btPill.setOnClickListener { Luces.setTransport(Transport.BT) }
        wifiPill.setOnClickListener { Luces.setTransport(Transport.WIFI) }

        // Bluetooth: emparejados arriba, buscar abajo.
        btBox.addView(section(ctx, "Placas emparejadas"), lin(bottom = px(ctx, 6)))
        btBox.addView(bondedList)
        btBox.addView(scanBtn, lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = px(ctx, 8)))
        btBox.addView(scanNote, lin(top = px(ctx, 6)))
        btBox.addView(foundList)
        body.addView(btBox)
        scanBtn.setOnClickListener { startScan() }
        // Filled only at construction. A successful pairing dismisses the sheet, so this list
        // never needs a refresh while the sheet is open.
        renderBonded()

        // --- WiFi ---
        body.addView(section(ctx, "WiFi de la placa"), lin(top = px(ctx, 22), bottom = px(ctx, 6)))
        body.addView(wifiState, lin(bottom = px(ctx, 8)))

        val row = FlowLayout(ctx, px(ctx, 8))
        row.addView(wifiScanBtn)
        row.addView(Pill(ctx, "Escribir el nombre").also {
            it.setOnClickListener { askPassword(null) }
        })
        row.addView(Pill(ctx, "Olvidar la red", danger = true).also {
            it.setOnClickListener {
                confirm(ctx, "Olvidar la red",
                    "La placa borra la red y la clave de su memoria y queda solo con Bluetooth.",
                    "Olvidar") { Luces.wifiForget() }
            }
        })
        body.addView(row)
        body.addView(wifiNetsBox, lin(top = px(ctx, 6)))
        wifiScanBtn.setOnClickListener { Luces.wifiScan() }

        // IP de la placa: la app la encuentra sola en la red; si no, se escribe a mano.
        val ipRow = hbox(ctx)
        ipRow.addView(ipField, lin(0, px(ctx, 46), 1f, right = px(ctx, 8)))
        ipRow.addView(Pill(ctx, "Usar").also {
            it.setOnClickListener {
                // The text is trimmed. A blank field does nothing and leaves the sheet open.
                val ip = ipField.text.toString().trim()
                if (ip.isNotEmpty()) {
                    Luces.connectWifi(ip)
                    dismiss()
                }
            }
        })
        body.addView(text(ctx, "La app encuentra la placa sola en tu red. Si no, escribe su IP:", 12f, Pal.MUTED),
            lin(top = px(ctx, 12), bottom = px(ctx, 6)))
        body.addView(ipRow)
        body.addView(Pill(ctx, "Buscar la placa en la red").also {
            it.setOnClickListener { Luces.discoverWifi() }
        }, lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = px(ctx, 8)))

        // --- Tira de LED ---
        body.addView(section(ctx, "Tira de LED"), lin(top = px(ctx, 22), bottom = px(ctx, 4)))
        body.addView(
            text(ctx, "Cambiar esto reinicia la placa unos segundos; la app se reconecta sola.", 13f, Pal.MUTED),
            lin(bottom = px(ctx, 10)),
        )

        body.addView(text(ctx, "Pin de datos (GPIO)", 15f), lin(bottom = px(ctx, 6)))
        val pins = FlowLayout(ctx, px(ctx, 8))
        // A snapshot taken at construction, so the highlight does not follow later changes. It is
        // null before the board reports a pin, and then no pill is highlighted.
        val curGpio = Luces.gpio.value
        for (g in Protocol.GPIO_OPTIONS) {
            // The pin that equals Luces.irPin is not offered, so the strip cannot be moved onto
            // it.
            if (g == Luces.irPin.value) continue
            pins.addView(Pill(ctx, "GPIO $g").also {
                it.on = curGpio != null && g == curGpio
                it.setOnClickListener {
                    // Tapping the active pin does nothing. Any other pin asks for confirmation,
                    // then calls setGpio and dismisses, because the board restarts.
                    if (g == Luces.gpio.value) return@setOnClickListener
                    // The extra warning is appended only for GPIO 12.
                    val sub = if (g == 12) " Ojo: el GPIO 12 puede impedir que la placa arranque si queda en alto." else ""
                    confirm(ctx, "Cambiar a GPIO $g",
                        "La placa guardará el pin $g y se reiniciará.$sub",
                        "Cambiar y reiniciar") { Luces.setGpio(g); dismiss() }
                }
            })
        }
        body.addView(pins, lin(bottom = px(ctx, 14)))

        body.addView(text(ctx, "Tipo de LED", 15f), lin(bottom = px(ctx, 6)))
        val chips = FlowLayout(ctx, px(ctx, 8))
        // Same pattern as the pins: the current chip is highlighted, a tap on it is ignored, and a
        // change needs confirmation and then closes the sheet.
        for (c in Protocol.CHIPS) {
            chips.addView(Pill(ctx, c).also {
                it.on = c == Luces.chip.value
                it.setOnClickListener {
                    if (c == Luces.chip.value) return@setOnClickListener
                    confirm(ctx, "Cambiar a $c",
                        "La placa usará el tiempo de señal del $c y se reiniciará.",
                        "Cambiar y reiniciar") { Luces.setChip(c); dismiss() }
                }
            })
        }
        body.addView(chips)
        if (Luces.gpio.value == null) {
            body.addView(text(ctx, "Conéctate para ver cuál está activo ahora.", 13f, Pal.MUTED),
                lin(top = px(ctx, 8)))
        }
        body.addView(
            text(ctx, "Alimenta la tira con 5 V aparte (no desde el 3,3 V del ESP32) y une las tierras (GND).",
                12f, Pal.MUTED),
            lin(top = px(ctx, 16)),
        )

        // Receptor de Bluetooth.
        val f = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // From Android 13 a receiver registered at run time must state whether it is exported, so
        // RECEIVER_EXPORTED is passed there. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED)
        else
            ctx.registerReceiver(receiver, f)

        // Each cleanup step swallows its own exception so the later steps still run.
        setOnDismissListener {
            ui.cancel()
            try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
            try { Luces.bt.adapter?.cancelDiscovery() } catch (_: SecurityException) {}
        }
        bind()
    }

    /**
     * The typed getParcelableExtra exists from Android 13. Earlier versions fall back to the
     * deprecated untyped call.
     */
    private fun device(i: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

    /**
     * Falls back to the address when the name is null or reading it throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    private fun name(d: BluetoothDevice): String =
        try { d.name ?: d.address } catch (_: SecurityException) { d.address }

    private fun onDeviceReceived(i: Intent) {
        when (i.action) {
            BluetoothDevice.ACTION_FOUND -> {
                val d = device(i) ?: return
                // Already-bonded devices are skipped because they are listed under the paired
                // boards.
                if (d.bondState == BluetoothDevice.BOND_BONDED) return
                found[d.address] = d
                renderFound()
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                // The end of a search cancelled for a new one, or for a pairing under way, leaves
                // their button and note.
                if (try { Luces.bt.adapter?.isDiscovering == true } catch (_: SecurityException) { false }) return
                scanBtn.text = "Buscar placas nuevas"
                // While the device in pendingBond is still bonding, its "Emparejando…" note is
                // kept instead of the search summary.
                if (pendingBond?.let { found[it] }?.bondState == BluetoothDevice.BOND_BONDING) return
                scanNote.text = if (found.isEmpty())
                    "No apareció ninguna. Revisa que la placa esté encendida."
                else "Toca una para emparejarla y conectar."
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val d = device(i) ?: return
                // Success clears pendingBond, connects to the board and closes the sheet.
                // BOND_NONE for the same address only shows a failure note. Events for other
                // addresses change nothing.
                if (d.address == pendingBond && d.bondState == BluetoothDevice.BOND_BONDED) {
                    pendingBond = null
                    Luces.connect(d.address)
                    dismiss()
                } else if (d.address == pendingBond && d.bondState == BluetoothDevice.BOND_NONE) {
                    scanNote.text = "No se pudo emparejar con ${name(d)}."
                }
            }
        }
    }

    /**
     * Starts four independent collectors. Each one writes only its own views.
     */
    private fun bind() {
        ui.launch {
            Luces.transport.collect { t ->
                btPill.on = t == Transport.BT
                wifiPill.on = t == Transport.WIFI
                btBox.visibility = if (t == Transport.BT) View.VISIBLE else View.GONE
            }
        }
        ui.launch {
            // Recomputes the WiFi status line whenever any of the four flows changes. The colour
            // is reset first, so WARN shows only while the status is "fallo".
            combine(Luces.wifiStatus, Luces.wifiSsid, Luces.wifiIp, Luces.linkState) { s, ssid, ip, ls ->
                wifiState.setTextColor(Pal.TEXT)
                wifiState.text = when {
                    ls != LinkState.CONNECTED && s == null ->
                        "Conéctate a la placa para ver o cambiar su WiFi." +
                            (if (ip != null) "\nÚltima IP conocida: $ip" else "")
                    s == null -> "La placa no informa WiFi: carga el firmware v2."
                    s == "off" -> "Sin red configurada."
                    s == "conectando" -> "Conectando a «$ssid»…"
                    s == "fallo" -> { wifiState.setTextColor(Pal.WARN); "No pudo conectarse a «$ssid». Revisa la clave o acerca la antena." }
                    else -> "Conectada a «$ssid» · IP $s"
                }
                // Prellena la IP conocida si todavía no has escrito una.
                if (ip != null && ipField.text.isEmpty()) ipField.setText(ip)
            }.collect {}
        }
        ui.launch {
            Luces.wifiScanning.collect { wifiScanBtn.text = if (it) "Buscando redes…" else "Buscar redes" }
        }
        ui.launch {
            Luces.wifiNets.collect { nets -> renderNets(nets) }
        }
    }

    // --- Pide la clave (y el nombre si no viene dado) y la envía a la placa. ---
    private fun askPassword(ssid: String?) {
        val s = Sheet(ctx, if (ssid != null) "Conectar a «$ssid»" else "Conectar a una red")
        var name: EditText? = null
        if (ssid == null) {
            name = field(ctx, "Nombre de la red (SSID)")
            s.body.addView(name, lin(ViewGroup.LayoutParams.MATCH_PARENT, px(ctx, 46), bottom = px(ctx, 8)))
        }
        val pass = field(ctx, "Clave del WiFi", password = true)
        s.body.addView(pass, lin(ViewGroup.LayoutParams.MATCH_PARENT, px(ctx, 46), bottom = px(ctx, 6)))
        s.body.addView(
            text(ctx, "La clave viaja a la placa y queda guardada solo en su memoria. El ESP32 usa redes de 2,4 GHz.",
                12f, Pal.MUTED),
            lin(bottom = px(ctx, 14)),
        )
        s.body.addView(Pill(ctx, "Conectar", primary = true).also {
            it.setOnClickListener {
                // name is non-null exactly when ssid was null, so ssid!! is reached only when a
                // network name was passed in.
                val netName = name?.text?.toString()?.trim() ?: ssid!!
                // An empty name, or one containing '|', is rejected silently and the sheet stays
                // open.
                if (netName.isEmpty() || '|' in netName) return@setOnClickListener
                // The password is sent as typed, neither trimmed nor checked, and may be empty.
                Luces.wifiJoin(netName, pass.text.toString()); s.dismiss()
            }
        })
        s.show()
    }

    // --- Redes vistas ---
    private fun renderNets(nets: List<Pair<Int, String>>) {
        wifiNetsBox.removeAllViews()
        for ((rssi, ssid) in nets) {
            // Bands are checked from strongest down. For example, -60 dBm fails ≥ -55 but meets ≥
            // -67, giving "Buena", and -80 dBm falls to "Muy débil".
            val bars = when {
                rssi >= -55 -> "Excelente"; rssi >= -67 -> "Buena"
                rssi >= -78 -> "Débil"; else -> "Muy débil"
            }
            wifiNetsBox.addView(
                row(Ic.WIFI, ssid, "Señal $bars ($rssi dBm)", Luces.wifiSsid.value == ssid) {
                    askPassword(ssid)
                },
                lin(top = px(ctx, 6)),
            )
        }
    }

    /**
     * Builds one clickable list row. A current row gets an accent border, an accent icon and a
     * trailing check mark; other rows get the plain card background and a muted icon.
     */
    private fun row(ic: Ic, title: String, sub: String, current: Boolean, onClick: () -> Unit): View {
        val r = hbox(ctx)
        val corner = pxf(ctx, 16)
        val bg = if (current) roundRect(Pal.ACCENT_BG, corner, px(ctx, 1), Pal.ACCENT) else roundRect(Pal.CARD2, corner)
        r.background = ripple(bg, corner)
        r.setPadding(px(ctx, 12), px(ctx, 10), px(ctx, 12), px(ctx, 10))
        r.isClickable = true
        r.setOnClickListener { onClick() }
        r.addView(IconView(ctx, ic, if (current) Pal.ACCENT else Pal.MUTED), LinearLayout.LayoutParams(px(ctx, 30), px(ctx, 30)))
        val col = vbox(ctx)
        col.addView(text(ctx, title, 15f, Pal.TEXT, true))
        col.addView(text(ctx, sub, 12f, Pal.MUTED))
        r.addView(col, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, left = px(ctx, 10)))
        if (current) r.addView(IconView(ctx, Ic.CHECK, Pal.ACCENT), LinearLayout.LayoutParams(px(ctx, 26), px(ctx, 26)))
        return r
    }

    // --- Dispositivos emparejados (para reconectar) ---
    private fun renderBonded() {
        bondedList.removeAllViews()
        // Sorting by descending Boolean puts boards named Protocol.DEVICE_NAME first. The sort is
        // stable, so the rest keep the order bondedDevices returned.
        val devs = Luces.bt.bondedDevices()
            .sortedByDescending { name(it) == Protocol.DEVICE_NAME } // "LED_Controller" arriba
        if (devs.isEmpty()) bondedList.addView(text(ctx, "No hay dispositivos emparejados.", 14f, Pal.MUTED))
        // The active target wins, otherwise the saved address, to decide which row is marked
        // current.
        val cur = Luces.bt.target ?: Luces.savedAddress
        for (d in devs) {
            val isLed = name(d) == Protocol.DEVICE_NAME
            val sub = d.address + (if (isLed) " · tu controlador" else "")
            bondedList.addView(row(Ic.BT, name(d), sub, d.address == cur) {
                Luces.connect(d.address); dismiss()
            }, lin(bottom = px(ctx, 6)))
        }
    }

    // --- Buscar placas nuevas y emparejarlas ---
    private fun renderFound() {
        foundList.removeAllViews()
        val devs = found.values.sortedByDescending { name(it) == Protocol.DEVICE_NAME }
        for (d in devs) {
            foundList.addView(row(Ic.BT, name(d), d.address, false) {
                // With no adapter the tap does nothing.
                val ad = Luces.bt.adapter ?: return@row
                // Discovery is stopped before bonding. Its DISCOVERY_FINISHED then finds
                // pendingBond bonding and leaves the pairing note in place.
                try { ad.cancelDiscovery() } catch (_: SecurityException) {}
                // pendingBond is set before createBond so the bond-state broadcasts are matched to
                // this device.
                pendingBond = d.address
                scanNote.text = "Emparejando con ${name(d)}…"
                // If createBond returns false the note reports it, but pendingBond keeps this
                // address.
                if (!d.createBond()) scanNote.text = "No se pudo iniciar el emparejamiento."
            }, lin(top = px(ctx, 6)))
        }
    }

    /**
     * Needs an adapter, which otherwise is a silent return, and the canScan permission check. A
     * SecurityException from any adapter call is shown as the same missing-permission note.
     */
    private fun startScan() {
        val ad = Luces.bt.adapter ?: return
        if (!canScan()) { scanNote.text = "Falta el permiso de dispositivos cercanos."; return }
        try {
            // A running search is cancelled first. Its late FINISHED broadcast arrives while the
            // new search is running and is ignored by onDeviceReceived.
            if (ad.isDiscovering) ad.cancelDiscovery()
            found.clear()
            renderFound()
            // The button and note change only if the adapter accepts the new search.
            if (ad.startDiscovery()) {
                scanBtn.text = "Buscando…"
                scanNote.text = "Buscando durante unos 12 segundos…"
            } else scanNote.text = "No se pudo buscar. ¿Está encendido el Bluetooth?"
        } catch (_: SecurityException) {
            scanNote.text = "Falta el permiso de dispositivos cercanos."
        }
    }
}
