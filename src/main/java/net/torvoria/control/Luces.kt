package net.torvoria.control

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

// =====================================================================
//  Luces — ESTADO COMPARTIDO, el "cerebro".
//
//  Fuente de verdad para pantallas, efectos y música. Un singleton que
//  vive con el proceso y NO depende de la pantalla abierta.
// =====================================================================
object Luces {

    private const val N = Protocol.LED_COUNT

    private var ready = false
    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences

    /**
     * SupervisorJob keeps one failing child from cancelling the rest. Main.immediate runs state
     * updates on the main thread, at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Transporte (Bluetooth o WiFi) y enlaces. El resto de la app los
    // maneja a través de `link`, sin preguntarse por debajo qué es.
    val transport = MutableStateFlow(Transport.BT)
    val linkState = MutableStateFlow(LinkState.DISCONNECTED)
    val linkAttempt = MutableStateFlow(0)
    lateinit var bt: BtLink
        private set
    lateinit var tcp: TcpLink
        private set

    /** Canal por el que van los comandos y el tiro de los LED. */
    val link: StreamLink get() = if (transport.value == Transport.BT) bt else tcp

    // ---- estado mostrable -----------------------------------------
    val brightness = MutableStateFlow(128)
    val powerOn = MutableStateFlow(true)
    val color = MutableStateFlow(Rgb.of(255, 255, 255))
    val leds = MutableStateFlow(IntArray(N) { Rgb.of(255, 255, 255) })
    /** Último cuadro enviado (para el PREVIEW, también en audio). */
    val mirror = MutableStateFlow(IntArray(N) { Rgb.of(255, 255, 255) })
    val mode = MutableStateFlow<Mode>(Mode.Solid)

    val gpio = MutableStateFlow<Int?>(null)
    val chip = MutableStateFlow<String?>(null)

    val log = MutableStateFlow<List<LogLine>>(emptyList())

    // ---- render propio (efectos en vivo + música) ------------------
    val streaming = MutableStateFlow(false)   // NO persiste: se apaga con el proceso
    val fxVersion = MutableStateFlow(0)        // cambia al editar un efecto

    val musicOn = MutableStateFlow(false)
    val musicLevels = MutableStateFlow(IntArray(N))
    val musicMode = MutableStateFlow(MusicMode.SPECTRUM)
    val musicColor = MutableStateFlow(Rgb.of(0, 200, 255))

    // ---- WiFi (redes, IP) y pin de IR ------------------------------
    val wifiStatus = MutableStateFlow<String?>(null)
    val wifiSsid = MutableStateFlow("")
    val wifiIp = MutableStateFlow<String?>(null)
    val wifiNets = MutableStateFlow<List<Pair<Int, String>>>(emptyList())
    val wifiScanning = MutableStateFlow(false)
    private val scanBuf = mutableListOf<Pair<Int, String>>()
    val irPin = MutableStateFlow<Int?>(null)

    // ---- mando IR: aprendizaje y acciones --------------------------
    val irLearning = MutableStateFlow(false)
    val irMap = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val irLast = MutableStateFlow<String?>(null)
    val irCaptured = MutableSharedFlow<Pair<String, String?>>(extraBufferCapacity = 4)
    private val irBuf = mutableListOf<Pair<String, String>>()

    // ---- temporizador de apagado (fin en tiempo monotónico) --------
    val timerEndsAt = MutableStateFlow<Long?>(null)

    // ---- grupos de efectos -----------------------------------------
    val groups = MutableStateFlow<Map<Int, List<Int>>>(emptyMap())
    private val groupBuf = mutableMapOf<Int, List<Int>>()

    private var fxJob: Job? = null
    private val audio = AudioEngine()
    private var lastMusicSend = 0L
    private var discovering = false

    val analyzer: SpectrumAnalyzer get() = audio.analyzer
    val savedAddress: String? get() = prefs.getString("device", null)

    /**
     * Live colour frames go out at most once every 50 ms. The brightness throttle below uses 120
     * ms.
     */
    private val frameThrottle = Throttle<IntArray>(scope, 50L) { arr ->
        link.sendFrame(Protocol.frame(arr))
    }
    private val brightThrottle = Throttle<Int>(scope, 120L) { v ->
        send(Protocol.bright(v), log = false)
    }

    // =====================================================================
    //  Init
    // =====================================================================
    fun init(ctx: Context) {
        // Repeated calls do nothing, so the links and preferences are created only once per
        // process.
        if (ready) return
        ready = true
        app = ctx.applicationContext
        prefs = app.getSharedPreferences("luces", Context.MODE_PRIVATE)

        brightness.value = prefs.getInt("bright", 128)
        color.value = prefs.getInt("color", Rgb.of(255, 255, 255))
        // Both arrays start filled with the saved colour, so the preview matches the strip before
        // the first STATUS.
        leds.value = IntArray(N) { color.value }
        mirror.value = IntArray(N) { color.value }

        musicMode.value = MusicMode.entries.find {
            it.name == prefs.getString("music_mode2", null)
        } ?: MusicMode.SPECTRUM
        musicColor.value = prefs.getInt("music_color", musicColor.value)
        analyzer.gain = prefs.getFloat("music_gain", 1.5f)
        analyzer.thresholdDb = prefs.getFloat("music_thr", -55f)
        analyzer.smoothing = prefs.getFloat("music_smooth", 0.65f)

        transport.value =
            if (prefs.getString("transport", "BT") == "WIFI") Transport.WIFI else Transport.BT
        wifiIp.value = prefs.getString("wifi_ip", null)

        val info: (String, Boolean) -> Unit = { text, err ->
            addLog(if (err) LogLine.Kind.ERR else LogLine.Kind.INFO, text)
        }
        bt = BtLink(app, scope, { line -> onLine(line) }, info)
        tcp = TcpLink(scope, { line -> onLine(line) }, info,
            { tries -> if (tries >= 2) scope.launch { discoverWifi() } })
        // El estado que se muestra es el del canal activo.
        scope.launch { combine(transport, bt.state, tcp.state) { t, b, w -> if (t == Transport.BT) b else w }.collect { linkState.value = it } }
        scope.launch { combine(transport, bt.attempt, tcp.attempt) { t, b, w -> if (t == Transport.BT) b else w }.collect { linkAttempt.value = it } }

        // Enlace WiFi de arranque: la IP guardada si existe; si no, tras
        // una espera se busca la placa por mDNS.
        scope.launch {
            // A blank saved IP counts as none: wait 4 s, then search by mDNS only if no link came
            // up meanwhile.
            val manual = prefs.getString("wifi_ip", "")!!.trim()
            if (manual.isNotEmpty()) {
                tcp.connect(manual)
            } else {
                delay(4000)
                if (!tcp.isConnected) discoverWifi()
            }
        }
    }

    /** Al abrir la app: (re)conecta según el canal activo. Sin IP
     *  guardada busca la placa en la red WiFi en segundo plano; sin
     *  dirección BT ni placa vinculada devuelve false. */
    fun autoConnect(): Boolean {
        if (transport.value == Transport.WIFI) {
            val ip = wifiIp.value
            if (ip != null) {
                tcp.connect(ip)              // reconecta con este mismo IP
                return true
            }
            addLog(LogLine.Kind.INFO, "Buscando la placa en tu red WiFi…")
            scope.launch { discoverWifi() }
            return true
        }
        // The saved address wins. Otherwise take the first bonded device named "LED_Controller".
        // If reading a name throws SecurityException, that device is skipped.
        val addr = savedAddress ?: bt.bondedDevices()
            .firstOrNull { try { it.name == Protocol.DEVICE_NAME } catch (_: SecurityException) { false } }
            ?.address ?: return false
        connect(addr)
        return true
    }

    fun connect(addr: String) {
        prefs.edit().putString("device", addr).apply()
        // reconnect = false, because setTransport would otherwise run autoConnect and race this
        // explicit connect.
        if (transport.value != Transport.BT) setTransport(Transport.BT, reconnect = false)
        bt.connect(addr)
    }

    /** Conecta por WiFi a la IP dada y deja ese canal activo. */
    fun connectWifi(ip: String) {
        setWifiIp(ip)
        if (transport.value != Transport.WIFI) setTransport(Transport.WIFI, reconnect = false)
        tcp.connect(ip)
    }

    /** Cambia el canal activo: para los streams, corta el canal actual y,
     *  si `reconnect`, conecta el elegido. */
    fun setTransport(t: Transport, reconnect: Boolean = true) {
        if (t == transport.value) return
        // Order matters: `link` resolves from transport.value, so streams stop and the old channel
        // closes before the switch.
        stopStreams()
        link.disconnect()
        transport.value = t
        prefs.edit().putString("transport", t.name).apply()
        addLog(LogLine.Kind.INFO, "Canal: ${t.label}.")
        if (reconnect) autoConnect()
    }

    fun disconnect() {
        stopStreams()
        link.disconnect()
        addLog(LogLine.Kind.INFO, "Desconectado.")
    }

    fun deviceName(): String {
        if (transport.value == Transport.WIFI)
            return wifiIp.value?.let { "${Protocol.DEVICE_NAME} · $it" } ?: Protocol.DEVICE_NAME
        val a = bt.target ?: savedAddress ?: return Protocol.DEVICE_NAME
        return try {
            bt.bondedDevices().find { it.address == a }?.name ?: a
        } catch (_: SecurityException) {
            a
        }
    }

    private fun setWifiIp(ip: String) {
        wifiIp.value = ip
        prefs.edit().putString("wifi_ip", ip).apply()
    }

    /** Busca la placa por mDNS en la red WiFi; si ya estaba buscando, no
     *  hace nada. */
    fun discoverWifi() {
        // Only one search at a time. The flag goes back to false in stopAll or when
        // discoverServices throws.
        if (discovering) return
        val nsd = app.getSystemService(NsdManager::class.java) ?: return
        discovering = true
        var discovery: NsdManager.DiscoveryListener? = null
        var active = true
        // Parada idempotente: el corte por tiempo y el listener pueden
        // pedirla ambos. Solo detiene esta búsqueda, no una posterior.
        val stopAll = {
            if (active) {
                active = false
                discovering = false
                try { discovery?.let { nsd.stopServiceDiscovery(it) } } catch (_: Exception) {}
            }
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { stopAll() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Stops at the first service found. Only that one is resolved, and later finds are
                // ignored.
                stopAll()
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val ip = serviceInfo.host?.hostAddress ?: return
                        // Connects through scope so link and state changes happen on the main
                        // dispatcher, not in the NSD callback.
                        scope.launch { connectWifi(ip) }
                    }
                })
            }
        }
        discovery = listener
        try {
            nsd.discoverServices(Protocol.NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // The listener was never registered, so clear the flag without calling
            // stopServiceDiscovery.
            discovering = false
            return
        }
        // Corte por tiempo de la búsqueda.
        scope.launch {
            // An 8 s cap. If a service was already found, stopAll does nothing, even while a later
            // search runs.
            delay(8000)
            stopAll()
        }
    }

    fun send(cmd: String, log: Boolean = true): Boolean {
        val ok = link.send(cmd)
        if (log) if (ok) addLog(LogLine.Kind.TX, cmd)
                 else addLog(LogLine.Kind.ERR, "Sin conexión: no se envió «$cmd».")
        return ok
    }

    fun addLog(kind: LogLine.Kind, text: String) {
        val cur = log.value
        // Caps the log at 400 lines. With 400 lines, drop(1) keeps 399, and the new line makes 400
        // again.
        log.value = (if (cur.size >= 400) cur.drop(cur.size - 399) else cur) + LogLine(kind, text)
    }

    fun clearLog() { log.value = emptyList() }

    // =====================================================================
    //  Respuestas de la placa
    // =====================================================================
    private fun onLine(line: String) {
        // Bulk list lines (scan, IR map, groups) are buffered and return before the RX log, so
        // only their END line is logged.
        Protocol.parseNet(line)?.let { scanBuf += it; return }
        if (line.startsWith("WIFI:SCANEND")) {
            // Balizas por SSID: se queda con la señal más fuerte de cada red.
            wifiNets.value = scanBuf.groupBy { it.second }
                .map { (_, v) -> v.maxBy { e -> e.first } }
                .sortedByDescending { it.first }
            scanBuf.clear()
            wifiScanning.value = false
            addLog(LogLine.Kind.RX, "Redes encontradas: ${wifiNets.value.size}")
            return
        }
        Protocol.parseIrMap(line)?.let { irBuf += it; return }
        Protocol.parseGroup(line)?.let { groupBuf[it.first] = it.second; return }
        if (line.startsWith("GROUP:END")) {
            groups.value = groupBuf.toMap(); groupBuf.clear(); return
        }
        if (line.startsWith("IR:END")) {
            irMap.value = irBuf.toList(); irBuf.clear(); return
        }

        // Every line that gets this far is logged, even when it also matches a case below.
        addLog(LogLine.Kind.RX, line)

        // Mando IR: captura, disparo, aprendizaje.
        if (line.startsWith("IR:CODE ")) {
            irLearning.value = false
            val rest = line.removePrefix("IR:CODE ").trim()
            // Example: "IR:CODE A1B2 NEC" gives key "A1B2"; the protocol name is not needed.
            val sp = rest.indexOf(' ')
            val key = if (sp > 0) rest.substring(0, sp) else rest
            irLast.value = key
            // The assign sheet gets the button's current function (null for a new button).
            irCaptured.tryEmit(key to irMap.value.firstOrNull { it.first == key }?.second)
            return
        }
        if (line.startsWith("IR:TIMEOUT")) { irLearning.value = false; return }
        if (line.startsWith("IR:RX ")) {
            irLast.value = line.removePrefix("IR:RX ").trim(); return
        }
        if (line.startsWith("IR:RUN ")) {
            val rest = line.removePrefix("IR:RUN ").trim()
            irLast.value = rest.substringBefore(' ')
            // Una acción del mando corta el stream del lado de la app.
            stopStreams()
            return
        }
        if (line.startsWith("OK: Esperando un boton")) { irLearning.value = true; return }

        // WiFi: la placa informa la conexión, el olvido o el fallo.
        if (line.startsWith("WIFI: conectado IP=")) {
            val ip = line.substringAfter("IP=").trim()
            setWifiIp(ip); wifiStatus.value = ip; return
        }
        if (line.startsWith("WIFI: olvidado")) { wifiStatus.value = "off"; wifiSsid.value = ""; return }
        if (line.startsWith("WIFI: no se pudo")) { wifiStatus.value = "fallo"; return }

        // Temporizador: se pide STATUS para reflejar la cuenta regresiva.
        if (line.startsWith("TIMER:")) { send("STATUS", log = false); return }
        if (line.startsWith("OK: Temporizador") || line.startsWith("OK: Apago en")) {
            send("STATUS", log = false); return
        }

        val st = Protocol.parseStatus(line) ?: return
        st.gpio?.let { gpio.value = it }
        st.chip?.let { chip.value = it }
        st.irPin?.let { irPin.value = it }
        // A wifi value that starts with a digit is taken as the board's IP and saved for later
        // reconnects.
        st.wifi?.let { wifiStatus.value = it; if (it.firstOrNull()?.isDigit() == true) setWifiIp(it) }
        st.ssid?.let { wifiSsid.value = it }
        st.timerSec?.let {
            // Monotonic deadline. A timer of 90 s ends at elapsedRealtime + 90000. Zero or less
            // clears the timer.
            timerEndsAt.value =
                if (it > 0) SystemClock.elapsedRealtime() + it * 1000L else null
        }

        // Sincronizar desde el estado de la placa los valores que el
        // teléfono edita. Un brillo 0 no pisa el brillo guardado.
        val pw = st.power ?: ((st.brightness ?: 1) > 0)
        st.brightness?.let { if (it > 0) brightness.value = it }
        powerOn.value = pw

        // While streaming, power and brightness still sync, but colour and mode from the board are
        // ignored.
        if (streaming.value) return  // el stream tiene la verdad
        st.color?.let {
            color.value = it
            // leds and mirror follow the board colour only in Solid mode, so an individual pattern
            // is not overwritten.
            if (mode.value == Mode.Solid) { leds.value = IntArray(N) { _ -> it }; mirror.value = IntArray(N) { _ -> it } }
        }
        // "solid" keeps Individual mode. "music" from the board only moves Solid to Individual.
        when (val e = st.effect) {
            "solid" ->
                if (mode.value !is Mode.Individual) mode.value = Mode.Solid
            "music" ->
                if (mode.value == Mode.Solid) mode.value = Mode.Individual
            null -> {}
            else -> {
                Fx.fromBoardName(e)?.let { fx ->
                    mode.value = Mode.Effect(fx)
                    // The board's colour and a positive speed are saved as this effect's settings.
                    // fxVersion++ tells the editors to reload.
                    st.color?.let { if (fx.usesC1) prefs.edit().putInt("fx_${fx.name}_c1", it).apply() }
                    st.speed?.let { if (it > 0) prefs.edit().putInt("fx_${fx.name}_ms", it).apply() }
                    fxVersion.value++
                }
            }
        }
    }

    // =====================================================================
    //  Acciones
    // =====================================================================
    fun brightnessLive(v: Int) {
        // Live values are clamped to 1..255: 0 becomes 1 and 300 becomes 255. Power is then shown
        // as on.
        brightness.value = v.coerceIn(1, 255)
        powerOn.value = true
        brightThrottle.submit(brightness.value)
    }

    fun brightnessCommit(v: Int) {
        // Cancel first so a pending live value can't reach the board after the committed one.
        brightThrottle.cancel()
        brightness.value = v.coerceIn(1, 255)
        powerOn.value = true
        prefs.edit().putInt("bright", brightness.value).apply()
        send(Protocol.bright(brightness.value))
    }

    fun setTimer(minutes: Int) {
        // STATUS is requested only if the timer command went out.
        if (send(Protocol.timer(minutes))) {
            send("STATUS", log = false)   // refresca la cuenta regresiva
        }
    }

    fun togglePower() {
        // The flag flips even if the send fails. The next STATUS sets the real state.
        powerOn.value = !powerOn.value
        send(Protocol.power(powerOn.value))
    }

    fun colorLive(c: Int) {
        stopStreams()
        color.value = c
        val arr = IntArray(N) { c }
        mirror.value = arr
        frameThrottle.submit(arr)
    }

    fun colorCommit(c: Int) {
        // Drops any queued live frame so it cannot overwrite the solid colour sent below.
        frameThrottle.cancel()
        stopStreams()
        color.value = c
        leds.value = IntArray(N) { c }
        mirror.value = IntArray(N) { c }
        mode.value = Mode.Solid
        prefs.edit().putInt("color", c).apply()
        send(Protocol.color(c))
    }

    fun ledsLive(arr: IntArray) {
        stopStreams()
        leds.value = arr
        mirror.value = arr
        frameThrottle.submit(arr)
    }

    fun ledsCommit(arr: IntArray, changed: Collection<Int>) {
        frameThrottle.cancel()
        stopStreams()
        // Read before mode is set to Individual below.
        val wasIndividual = mode.value == Mode.Individual
        leds.value = arr
        mirror.value = arr
        mode.value = Mode.Individual
        // Un solo LED cambiado desde el modo individual no necesita el
        // cuadro completo; en cualquier otro caso se manda el cuadro entero.
        if (wasIndividual && changed.size == 1) {
            val i = changed.first(); send(Protocol.led(i, arr[i]))
        } else if (link.sendFrame(Protocol.frame(arr))) {
            addLog(LogLine.Kind.TX, "Cuadro completo de $N LED (MUSIC:…)")
        } else addLog(LogLine.Kind.ERR, "Sin conexión: no se enviaron los LED.")
    }

    // ---- efectos ----------------------------------------------------
    fun fxColor1(fx: Fx) = prefs.getInt("fx_${fx.name}_c1", fx.defC1)
    fun fxColor2(fx: Fx) = prefs.getInt("fx_${fx.name}_c2", fx.defC2)
    fun fxSpeed(fx: Fx) = prefs.getInt("fx_${fx.name}_ms", fx.defSpeed)

    fun setFxColor(fx: Fx, which: Int, c: Int) {
        prefs.edit().putInt("fx_${fx.name}_c$which", c).apply()
        fxVersion.value++
        if (fx.onBoard && mode.value == Mode.Effect(fx)) startEffect(fx)
    }

    fun setFxSpeed(fx: Fx, ms: Int, commit: Boolean) {
        prefs.edit().putInt("fx_${fx.name}_ms", ms).apply()
        fxVersion.value++
        if (commit && fx.onBoard && mode.value == Mode.Effect(fx)) send(Protocol.speed(ms))
    }

    fun startEffect(fx: Fx) {
        frameThrottle.cancel()
        stopStreams()
        mode.value = Mode.Effect(fx)
        fx.board?.let { bname ->
            if (fx.usesC1) send(Protocol.color(fxColor1(fx)))
            send(Protocol.effect(bname))                                    // autónomo en la placa
            if (fx.usesSpeed) send(Protocol.speed(fxSpeed(fx)))
        } ?: run {
            if (!link.isConnected) addLog(LogLine.Kind.ERR, "Sin conexión: el efecto solo se ve en la app.")
            else addLog(LogLine.Kind.INFO, "Efecto «${fx.label}» transmitido desde el teléfono.")
            streaming.value = true
            // Phone effects render on Dispatchers.Default. The job is cancelled in stopStreams.
            fxJob = scope.launch(Dispatchers.Default) { runEffect(fx) }     // el teléfono anima y envía
        }
    }

    /** El efecto dejó de pintar: queda el último color fijo. */
    fun stopToSolid() {
        stopStreams()
        colorCommit(color.value)
    }

    private fun stopStreams() {
        fxJob?.cancel(); fxJob = null
        // audio.stop is called only while music runs, and it clears musicOn.
        if (musicOn.value) { audio.stop(); musicOn.value = false }
        streaming.value = false
    }

    // ---- música -----------------------------------------------------
    fun startMusic() {
        frameThrottle.cancel()
        stopStreams()
        mode.value = Mode.Music
        musicOn.value = true
        streaming.value = true
        if (!link.isConnected) addLog(LogLine.Kind.ERR, "Sin conexión: la música solo se ve en la app.")
        audio.start(scope, { lv, loud ->
            val out = IntArray(N)
            musicMode.value.frame(lv, loud, musicColor.value, SystemClock.uptimeMillis(), out)
            musicLevels.value = out
            // throttle inline (~18fps)
            val now = SystemClock.uptimeMillis()
            // Frames are sent at least 55 ms apart, about 18 per second. Levels and musicLevels
            // still update on every callback.
            if (now - lastMusicSend >= 55) {
                lastMusicSend = now
                mirror.value = out
                link.sendFrame(Protocol.frame(out))
            }
        }, { msg ->
            scope.launch {
                addLog(LogLine.Kind.ERR, msg)
                stopMusic()
            }
        })
    }

    fun stopMusic() {
        // Nothing happens if music isn't running, so a second stop keeps the current colour.
        if (!musicOn.value) return
        stopToSolid()
        // Levels are cleared after stopToSolid has already turned musicOn off.
        musicLevels.value = IntArray(N)
    }

    fun setMusicMode(m: MusicMode) { musicMode.value = m; prefs.edit().putString("music_mode2", m.name).apply() }
    fun setMusicColor(c: Int) { musicColor.value = c; prefs.edit().putInt("music_color", c).apply() }
    fun setMusicParams(gain: Float? = null, thr: Float? = null, smooth: Float? = null) {
        val e = prefs.edit()
        gain?.let { analyzer.gain = it; e.putFloat("music_gain", it) }
        thr?.let { analyzer.thresholdDb = it; e.putFloat("music_thr", it) }
        smooth?.let { analyzer.smoothing = it; e.putFloat("music_smooth", it) }
        e.apply()
    }

    /** Elegir el pin DATA de la tira: la placa se reinicia sola. Se
     *  apaga el stream de inmediato. */
    fun setGpio(pin: Int) {
        stopStreams()
        if (send(Protocol.gpio(pin))) {
            addLog(LogLine.Kind.INFO, "La placa se reinicia; la app se reconecta sola.")
        }
    }

    /** Elegir el chip de la tira (familia): la placa se reinicia sola,
     *  como con setGpio. */
    fun setChip(name: String) {
        stopStreams()
        if (send(Protocol.chip(name))) {
            addLog(LogLine.Kind.INFO, "La placa se reinicia; la app se reconecta sola.")
        }
    }

    // ---- WiFi: red de la placa ----------------------------------------
    fun wifiScan() {
        scanBuf.clear()
        if (send("WIFISCAN")) wifiScanning.value = true
    }

    fun wifiJoin(ssid: String, pass: String) {
        if (link.send(Protocol.wifi(ssid, pass))) {
            // link.send is used directly so the password never reaches the log. The log shows at
            // most 8 bullets.
            addLog(LogLine.Kind.TX, "WIFI:$ssid|${"•".repeat(pass.length.coerceAtMost(8))}")
            wifiStatus.value = "conectando"
            wifiSsid.value = ssid
        } else addLog(LogLine.Kind.ERR, "Sin conexión: no se envió la red WiFi.")
    }

    fun wifiForget() { send("WIFI:OFF") }

    // ---- mando IR: gestión ------------------------------------------
    fun irLearn() { if (send("IR:LEARN")) irLearning.value = true }
    fun irCancel() { send("IR:CANCEL"); irLearning.value = false }

    fun irAssign(key: String, cmd: String) {
        // Tras asignar, el mapa se refresca con IR:LIST.
        if (send(Protocol.irSet(key, cmd))) send("IR:LIST", log = false)
    }

    fun irDelete(key: String) {
        if (send(Protocol.irDel(key))) send("IR:LIST", log = false)
    }

    fun irClear() {
        if (send("IR:CLEAR")) send("IR:LIST", log = false)
    }

    fun irRefresh() {
        send("IR:LIST", log = false)
        send("GROUP:LIST", log = false)
    }

    // ---- grupos de efectos ------------------------------------------
    fun groupSave(n: Int, colors: List<Int>) {
        // At most 25 colours are sent per group.
        if (send(Protocol.groupSet(n, colors.take(Protocol.MAX_GROUP_COLORS))))
            send("GROUP:LIST", log = false)
    }

    fun groupDelete(n: Int) {
        if (send("GROUP:DEL:$n")) send("GROUP:LIST", log = false)
    }

    /** Paso manual de grupo desde la app: corta cualquier stream y pide
     *  el estado a la placa. */
    fun groupStep(n: Int, next: Boolean) {
        stopStreams()
        send(if (next) Protocol.groupNext(n) else Protocol.groupPrev(n))
        send("STATUS", log = false)
    }

    /** Elegir el pin del receptor IR: la placa se reinicia sola (como
     *  setGpio). */
    fun setIrPin(pin: Int) {
        stopStreams()
        if (send(Protocol.irPin(pin))) {
            addLog(LogLine.Kind.INFO, "La placa se reinicia; la app se reconecta sola.")
        }
    }

    fun shutdown() {
        stopStreams()
        if (::bt.isInitialized) { bt.disconnect(); tcp.disconnect() }
    }
}
