/*
 * Builds a single-screen Android UI over the shared Luces state. It has a status card with a
 * connection dot, the device name, a connect button and an LED strip preview, six tab pages
 * stacked in one FrameLayout, and a bottom tab bar. onCreate initializes Luces, builds the views,
 * then has bind() start coroutines that copy Luces flows into the header, and starts the Bluetooth
 * path either directly or after a permission request. While resumed, a repeating ValueAnimator
 * drives tick() at up to about 30 frames per second. Permission and Bluetooth-enable results
 * return through afterBtReady(), which picks Wi-Fi or Bluetooth and opens the device sheet when
 * autoConnect returns false.
 */
package net.torvoria.control

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Cáscara de actividad única: barra de estado arriba, página de la pestaña
 * actual en medio (las seis viven enteras, mostrar/ocultar sin volver a
 * crearlas) y navegación abajo.
 */
class MainActivity : Activity() {

    /**
     * Main-thread scope passed to every page and used by bind(); cancelling it in onDestroy stops
     * all of their coroutines with the activity.
     */
    private val ui = MainScope()
    /**
     * Non-null only between onResume and onPause; a fresh animator is made on each resume.
     */
    private var animator: ValueAnimator? = null

    private lateinit var dot: StatusDot
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var connectBtn: Pill
    private lateinit var headerStrip: LedStripView
    private lateinit var effectsPage: EffectsPage

    /**
     * pages and the three tab lists below are filled in the same index order, so index i means the
     * same tab in all four; selectTab depends on this.
     */
    private val pages = mutableListOf<View>()
    private val tabIcons = mutableListOf<IconView>()
    private val tabLabels = mutableListOf<TextView>()
    private val tabPills = mutableListOf<View>()
    /**
     * Index of the visible page; tick() treats 2 as the effects page and selectTab treats 5 as the
     * console, matching the order pages are added.
     */
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before build() and bind(), which both read Luces.
        Luces.init(this)
        setContentView(build())
        bind()
        // With permissions already granted the connect flow starts at once; otherwise it resumes
        // from onRequestPermissionsResult with REQ_BT.
        if (hasBt()) afterBtReady() else requestPermissions(btPerms(), REQ_BT)
    }

    /**
     * Besides returning the root view, this assigns the lateinit fields, so bind() must not run
     * before it.
     */
    private fun build(): View {
        val root = vbox().apply { setBackgroundColor(Pal.BG) }

        // --- Barra de estado ---
        val head = card().apply {
            addView(hbox().apply {
                dot = StatusDot(this@MainActivity); addView(dot)
                addView(vbox().apply {
                    title = text(Protocol.DEVICE_NAME, 17f, Pal.TEXT, bold = true).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }
                    subtitle = text("Desconectado", 13f, Pal.MUTED).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }
                    addView(title); addView(subtitle)
                }, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, left = px(8), right = px(8)))
                // Its text is replaced by bind() on every link state change.
                connectBtn = Pill(this@MainActivity, "Conectar", outlined = true).apply {
                    setOnClickListener { it.haptic(true); onConnectClick() }
                }
                addView(connectBtn)
                // Opens the device sheet directly, without trying autoConnect first.
                val knobs = iconButton(Ic.TUNE, 42, Pal.TEXT)
                knobs.setOnClickListener { openDevices() }
                addView(knobs, LinearLayout.LayoutParams(px(42), px(42)).apply { leftMargin = px(8) })
            })
            // Its colors and dim flag are set by tick() on each rendered frame.
            headerStrip = LedStripView(this@MainActivity, false, false)
            addView(headerStrip, lin(top = px(10)))
            setPadding(px(14), px(12), px(14), px(10))
        }
        root.addView(head, lin(left = px(12), top = px(10), right = px(12), bottom = px(8)))

        // --- Páginas (todas vivas desde el inicio) ---
        val content = FrameLayout(this)
        // Kept in a field as well as in pages so tick() can drive its animation.
        effectsPage = EffectsPage(this, ui)
        pages += AllPage(this, ui).view
        pages += LedsPage(this, ui).view
        pages += effectsPage.view
        pages += MusicPage(this, ui) { askMic() }.view
        pages += IrPage(this, ui).view
        pages += ConsolePage(this, ui).view
        // Every page fills the same FrameLayout; switching tabs only changes visibility, so each
        // page keeps its views and state.
        for (p in pages) content.addView(p, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(content, lin(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // --- Navegación ---
        root.addView(hbox().apply {
            setBackgroundColor(Pal.CARD)
            setPadding(px(4), px(6), px(4), px(8))
            val tabs = listOf(
                Ic.SUN to "Todos", Ic.LEDS to "LEDs", Ic.SPARK to "Efectos",
                Ic.MUSIC to "Música", Ic.REMOTE to "Control", Ic.TERM to "Consola")
            // The index i captured by each click listener is the page index passed to selectTab.
            tabs.forEachIndexed { i, (icon, label) ->
                val cell = vbox().apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    val pill = FrameLayout(this@MainActivity)
                    val iv = IconView(this@MainActivity, icon, Pal.MUTED)
                    pill.addView(iv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    addView(pill, LinearLayout.LayoutParams(px(50), px(30)))
                    val lb = text(label, 11f, Pal.MUTED, bold = true).apply {
                        maxLines = 1; gravity = Gravity.CENTER
                    }
                    addView(lb, lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = px(3)))
                    isClickable = true
                    setOnClickListener { it.haptic(); selectTab(i) }
                    // Appended in the same order as pages, keeping the shared index aligned.
                    tabIcons += iv; tabLabels += lb; tabPills += pill
                }
                addView(cell, lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }, lin())

        // Called only after the tab bar exists; earlier, the tab lists would be empty and no tab
        // would be highlighted.
        selectTab(0)
        return root
    }

    /**
     * Shows page i and hides the rest with GONE, then recolors every tab; for example i = 2 shows
     * the effects page and gives only the Efectos icon the accent pill background.
     */
    private fun selectTab(i: Int) {
        currentTab = i
        pages.forEachIndexed { k, p -> p.visibility = if (k == i) View.VISIBLE else View.GONE }
        for (k in tabIcons.indices) {
            val on = k == i
            tabIcons[k].set(tabIcons[k].icon, if (on) Pal.TEXT else Pal.MUTED)
            tabLabels[k].setTextColor(if (on) Pal.TEXT else Pal.MUTED)
            tabPills[k].background = if (on) roundRect(Pal.ACCENT_BG, pxf(16)) else null
        }
        // Abandonar la consola cierra el teclado.
        if (i != 5) {
            // Clears focus before hiding the keyboard, using that view's window token.
            val focus = currentFocus
            if (focus != null) {
                focus.clearFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(focus.windowToken, 0)
            }
        }
    }

    // --- Reactividad ---
    private fun bind() {
        ui.launch {
            // Emits the latest value of all five flows whenever any one changes; the values are
            // packed into an array and cast back by position, so the order here and in the casts
            // must match.
            combine(
                Luces.linkState, Luces.linkAttempt, Luces.streaming, Luces.transport, Luces.gpio
            ) { s, a, st, t, g -> arrayOf<Any?>(s, a, st, t, g) }
                .collect { v ->
                    val state = v[0] as LinkState
                    val attempt = v[1] as Int
                    val streaming = v[2] as Boolean
                    val transport = v[3] as Transport
                    val gpio = v[4] as Int?
                    title.text = Luces.deviceName()
                    // Joins only the non-null parts; for example a transport label L, GPIO 5 and a
                    // null chip give "L · GPIO 5".
                    val hw = listOfNotNull(
                        transport.label,
                        gpio?.let { "GPIO $it" },
                        Luces.chip.value,
                    ).joinToString(" · ")
                    // Each of the four link states sets the dot, subtitle and button label
                    // together, so the button text always names what onConnectClick will do.
                    when (state) {
                        LinkState.DISCONNECTED -> {
                            dot.color = Pal.MUTED; dot.pulse = false
                            subtitle.text = "Desconectado · ${transport.label}"
                            connectBtn.text = "Conectar"
                        }
                        LinkState.CONNECTING -> {
                            dot.color = Pal.WARN; dot.pulse = true
                            subtitle.text = "Conectando por ${transport.label}…"
                            connectBtn.text = "Cancelar"
                        }
                        LinkState.RECONNECTING -> {
                            dot.color = Pal.WARN; dot.pulse = true
                            subtitle.text = "Reconectando (intento $attempt)…"
                            connectBtn.text = "Cancelar"
                        }
                        LinkState.CONNECTED -> {
                            // While connected, streaming changes only the dot color and the first
                            // word of the subtitle.
                            dot.color = if (streaming) Pal.ACCENT2 else Pal.OK; dot.pulse = false
                            subtitle.text = "${if (streaming) "Transmitiendo" else "Conectado"} · $hw"
                            connectBtn.text = "Desconectar"
                        }
                    }
                    // Forces a redraw after color and pulse are set.
                    dot.invalidate()
                }
        }
        // Pantalla encendida mientras se transmite.
        ui.launch {
            // Ties the keep-screen-on flag to streaming; the collector ends when ui is cancelled.
            Luces.streaming.collect { on ->
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // --- Tick de la vista previa (≈30 Hz) ---
    private var lastTick = 0L
    /**
     * The animated value is unused; the animator only supplies per-frame callbacks, and tick()
     * throttles them.
     */
    override fun onResume() {
        super.onResume()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { tick() }
            start()
        }
    }
    /**
     * Cancelling stops preview rendering while the activity is not visible.
     */
    override fun onPause() { animator?.cancel(); animator = null; super.onPause() }

    /**
     * One reused buffer with one entry per LED; headerStrip receives the same array each frame.
     */
    private val preview = IntArray(Protocol.LED_COUNT)
    private fun tick() {
        val now = SystemClock.uptimeMillis()
        // Frames arriving less than 33 ms after the last render are skipped; at 60 Hz every other
        // frame renders, about 30 Hz.
        if (now - lastTick < 33) return
        lastTick = now
        val mode = Luces.mode.value
        // On-board effects are simulated locally from the current time and the effect's colors and
        // speed; any other mode shows the mirror held by Luces.
        if (mode is Mode.Effect && mode.fx.onBoard) {
            FxRender.render(mode.fx, now, Luces.fxColor1(mode.fx), Luces.fxColor2(mode.fx),
                Luces.fxSpeed(mode.fx), preview)
            headerStrip.colors = preview
        } else {
            headerStrip.colors = Luces.mirror.value
        }
        // The strip is drawn dimmed whenever power is off.
        headerStrip.dim = !Luces.powerOn.value
        if (currentTab == 2) effectsPage.tick(now)
    }

    // --- Conexión y permisos ---
    private fun onConnectClick() {
        // Connecting, reconnecting and connected all make this button cancel or disconnect,
        // matching the labels set in bind().
        if (Luces.linkState.value != LinkState.DISCONNECTED) { Luces.disconnect(); return }
        // Wi-Fi needs no Bluetooth permission or adapter checks.
        if (Luces.transport.value == Transport.WIFI) { Luces.autoConnect(); return }
        if (!hasBt()) { requestPermissions(btPerms(), REQ_BT); return }
        val a = Luces.bt.adapter
        if (a == null) { Luces.addLog(LogLine.Kind.ERR, "Este teléfono no tiene Bluetooth."); return }
        if (!a.isEnabled) {
            // The result comes back through onActivityResult, which continues with afterBtReady.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE)
            return
        }
        // When autoConnect returns false, the user picks a device from the sheet.
        if (!Luces.autoConnect()) openDevices()
    }

    private fun openDevices() {
        if (!hasBt()) { requestPermissions(btPerms(), REQ_BT); return }
        // The sheet gets hasBt as a function so it can check the permission again later.
        DeviceSheet(this) { hasBt() }.show()
    }

    /**
     * From Android 12 the nearby-device permissions are requested; older versions need fine
     * location for Bluetooth scanning.
     */
    private fun btPerms(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission in the list is granted.
     */
    private fun hasBt(): Boolean = btPerms().all {
        checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Unlike onConnectClick, this starts nothing when a link is already active, and returns
     * without a log when there is no adapter.
     */
    private fun afterBtReady() {
        // Por Wi-Fi no hace falta el Bluetooth.
        if (Luces.transport.value == Transport.WIFI) {
            if (Luces.linkState.value == LinkState.DISCONNECTED) Luces.autoConnect()
            return
        }
        val a = Luces.bt.adapter ?: return
        if (!a.isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE)
            return
        }
        if (Luces.linkState.value == LinkState.DISCONNECTED && !Luces.autoConnect()) openDevices()
    }

    /**
     * Called from the music page; on first use the result arrives as REQ_MIC.
     */
    private fun askMic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            Luces.startMusic()
        else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQ_BT -> if (granted) afterBtReady()
                      else Luces.addLog(LogLine.Kind.ERR, "Sin el permiso de dispositivos cercanos la app no puede usar el Bluetooth.")
            REQ_MIC -> if (granted) Luces.startMusic()
                       else Luces.addLog(LogLine.Kind.ERR, "Sin el permiso del micrófono no funciona el modo música.")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refusal or any other result code leaves the app disconnected.
        if (requestCode == REQ_ENABLE && resultCode == RESULT_OK) afterBtReady()
    }

    /**
     * Music capture is stopped whenever the activity leaves the screen.
     */
    override fun onStop() {
        super.onStop()
        // Sin música en segundo plano.
        if (Luces.musicOn.value) Luces.stopMusic()
    }

    override fun onDestroy() {
        ui.cancel()
        // Luces.shutdown is skipped when the activity is destroyed without finishing, such as on a
        // configuration change.
        if (isFinishing) Luces.shutdown()
        super.onDestroy()
    }

    /**
     * Distinct request codes route permission and activity results to the right continuation.
     */
    companion object {
        private const val REQ_BT = 1
        private const val REQ_MIC = 2
        private const val REQ_ENABLE = 3
    }
}
