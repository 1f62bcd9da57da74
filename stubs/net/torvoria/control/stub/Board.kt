// Stand-in for the LED_Controller board (ESP32 with a strip of 10 LEDs), a device that is not rebuilt here.
// It speaks the board's text protocol over TCP and over any input/output stream pair.
// Used by the tests and the start runner; it is not part of the app.
package net.torvoria.control.stub

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The board: its state, its command handling and its connections. */
class Board(
    var gpio: Int = 16, var chip: String = "WS2812B", var irPin: Int = 27,
    /** the address the board reports when it joins a WiFi network */
    val address: String = "127.0.0.1",
) {
    @Volatile var power = true
    @Volatile var brightness = 128
    @Volatile var color = 0xFFFFFF          // 0xRRGGBB
    val leds = IntArray(10) { 0xFFFFFF }     // 0xRRGGBB each
    @Volatile var effect = "solid"           // "solid", "music" (per-LED colours) or a board effect name
    @Volatile var speed = 50
    @Volatile var ssid = ""                  // configured network, "" = none
    @Volatile var wifiConnected = false
    val irMap = LinkedHashMap<String, String>()     // key -> command line
    val groups = java.util.TreeMap<Int, List<Int>>() // n -> colours 0xRRGGBB
    @Volatile var learning = false
    /** Networks the board "sees": (rssi, ssid); an input of the stand-in. */
    @Volatile var networks: List<Pair<Int, String>> = emptyList()
    /** Which password joins which network; default: the network is in [networks] and the password has 8+ chars. */
    var joins: (String, String) -> Boolean = { s, p -> networks.any { it.second == s } && p.length >= 8 }
    /** Length of one timer minute and of the IR learning window, so runs need not wait for real. */
    @Volatile var minuteMs = 60_000L
    @Volatile var learnTimeoutMs = 15_000L

    private val log = ArrayList<String>()
    private val conns = CopyOnWriteArrayList<Conn>()
    @Volatile private var server: ServerSocket? = null
    private val groupIndex = HashMap<Int, Int>()
    private var timerEnd = 0L                // System.currentTimeMillis() at which the timer ends, 0 = none
    private var timerGen = 0                 // bumped on every TIMER change so stale runs do nothing
    private var learnGen = 0                 // same for IR:LEARN windows
    private val clock by lazy {
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "board-clock").apply { isDaemon = true } }
    }

    /** Every line received, in order (thread-safe snapshot). */
    fun received(): List<String> = synchronized(log) { log.toList() }

    /** Listens on 127.0.0.1:port (SO_REUSEADDR), one thread per connection; returns this. */
    fun serve(port: Int = 7777): Board {
        val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        server = s
        thread(isDaemon = true, name = "board-accept-$port") {
            while (!s.isClosed) try {
                val c = s.accept().apply { tcpNoDelay = true }
                Conn(c.getInputStream(), c.getOutputStream(), c).start()
            } catch (_: IOException) {
            }
        }
        return this
    }

    /** Serves one connection over a stream pair (e.g. the far end of a Bluetooth socket). */
    fun attach(input: InputStream, output: OutputStream) = Conn(input, output, null).start()

    /** A press of the remote's button [key] (e.g. "00FF30CF"). */
    fun press(key: String): Unit = synchronized(this) {
        if (irPin <= 0) return
        if (learning) {
            learning = false
            return broadcast("IR:CODE $key NEC")
        }
        val cmd = irMap[key] ?: return broadcast("IR:RX $key")
        broadcast("IR:RUN $key $cmd")
        if (RESTART in exec(cmd)) restart()
    }

    /** The STATUS line as now. */
    fun status(): String = synchronized(this) {
        val left = if (timerEnd == 0L) 0 else ((timerEnd - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
        "STATUS: GPIO=$gpio Chip=$chip Brillo=$brightness Color=(${rgb(color)}) Efecto=$effect Velocidad=$speed " +
            "Encendido=${if (power) 1 else 0} IR=$irPin WiFi=${if (wifiConnected) address else "off"} Timer=$left Red=$ssid"
    }

    /** Stops the server and closes every connection. */
    fun close() {
        runCatching { server?.close() }
        conns.forEach { it.close() }
    }

    private fun broadcast(line: String) = conns.forEach { it.send(line) }

    /** Closes every open connection once its pending replies are flushed. */
    private fun restart() = conns.forEach { it.close() }

    private fun onLine(c: Conn, line: String) {
        synchronized(log) { log.add(line) }
        for (r in exec(line)) if (r == RESTART) restart() else c.send(r)
    }

    /** Runs one command line; returns its replies ([RESTART] marks a restart after them). */
    private fun exec(line: String): List<String> = synchronized(this) {
        when (line) {
            "STATUS" -> listOf(status())
            "/help" -> HELP
            "WIFISCAN" -> networks.map { "WIFI:NET ${it.first} ${it.second}" } + "WIFI:SCANEND"
            "WIFI:OFF" -> { ssid = ""; wifiConnected = false; listOf("WIFI: olvidado") }
            "IR:LEARN" -> {
                learning = true
                val g = ++learnGen
                clock.schedule({ learnTimedOut(g) }, learnTimeoutMs, TimeUnit.MILLISECONDS)
                listOf("OK: Esperando un boton")
            }
            "IR:CANCEL" -> { learning = false; listOf("OK: Aprendizaje cancelado") }
            "IR:CLEAR" -> { irMap.clear(); listOf("OK: Botones borrados") }
            "IR:LIST" -> irMap.map { "IR:MAP ${it.key}|${it.value}" } + "IR:END"
            "GROUP:LIST" -> groups.map { (n, cs) -> "GROUP:DATA $n|" + cs.joinToString(",") { "%06X".format(it) } } + "GROUP:END"
            "TIMER:OFF" -> { timerGen++; timerEnd = 0; listOf("OK: Temporizador cancelado") }
            else -> {
                val p = PREFIXES.firstOrNull { line.startsWith(it) } ?: return err("comando desconocido: $line")
                prefixed(p, line.substring(p.length))
            }
        }
    }

    private fun prefixed(p: String, a: String): List<String> {
        when (p) {
            "COLOR:" -> { val c = nums(a, 3) ?: return err("color invalido: $a"); solid(pack(c)); return ok("Color ${rgb(color)}") }
            "BRIGHT:" -> { brightness = a.toIntOrNull()?.takeIf { it in 0..255 } ?: return err("brillo invalido: $a"); return ok("Brillo $brightness") }
            "POWER:" -> return when (a) {
                "ON" -> { power = true; ok("Encendido") }
                "OFF" -> { power = false; ok("Apagado") }
                else -> err("valor invalido: $a")
            }
            "EFFECT:" -> { if (a !in EFFECTS) return err("efecto desconocido: $a"); effect = a; return ok("Efecto $a") }
            "SPEED:" -> { speed = a.toIntOrNull()?.takeIf { it in 1..5000 } ?: return err("velocidad invalida: $a"); return ok("Velocidad $speed ms") }
            "LED:" -> {
                val v = nums(a, 4)?.takeIf { it[0] in 0..9 } ?: return err("LED invalido: $a")
                leds[v[0]] = pack(v.drop(1)); effect = "music"; return ok("LED ${v[0]}")
            }
            "MUSIC:" -> {
                val v = nums(a, 30) ?: return err("MUSIC espera 30 valores 0-255")
                for (i in 0 until 10) leds[i] = pack(v.subList(i * 3, i * 3 + 3))
                effect = "music"; return emptyList()
            }
            "GPIO:" -> { gpio = pin(a) ?: return err("pin invalido: $a"); return listOf("OK: GPIO $gpio, reiniciando", RESTART) }
            "CHIP:" -> { if (a !in CHIPS) return err("chip desconocido: $a"); chip = a; return listOf("OK: Chip $a, reiniciando", RESTART) }
            "IRPIN:" -> { irPin = pin(a) ?: return err("pin invalido: $a"); return listOf("OK: IR $irPin, reiniciando", RESTART) }
            "TIMER:" -> {
                val m = a.toIntOrNull()?.takeIf { it > 0 } ?: return err("minutos invalidos: $a")
                val g = ++timerGen
                timerEnd = System.currentTimeMillis() + m * minuteMs
                clock.schedule({ timerDone(g) }, m * minuteMs, TimeUnit.MILLISECONDS)
                return ok("Apago en $m min")
            }
            "IR:SET:" -> {
                val k = a.substringBefore('|')
                if ('|' !in a || k.isEmpty()) return err("formato IR:SET:boton|comando")
                if (k !in irMap && irMap.size >= 100) return err("maximo 100 botones")
                irMap[k] = a.substringAfter('|'); return ok("Boton guardado")
            }
            "IR:DEL:" -> return if (irMap.remove(a) != null) ok("Boton borrado") else err("no existe $a")
            "GROUP:SET:" -> {
                val n = a.substringBefore('|').toIntOrNull()?.takeIf { it in 1..10 && '|' in a } ?: return err("grupo invalido: $a")
                val cs = a.substringAfter('|').split(',').map { it.trim() }
                if (cs.size !in 1..25 || cs.any { !HEX.matches(it) }) return err("colores invalidos: $a")
                groups[n] = cs.map { it.toInt(16) }; groupIndex.remove(n); return ok("Grupo $n guardado")
            }
            "GROUP:DEL:" -> {
                val n = a.toIntOrNull()
                if (n == null || groups.remove(n) == null) return err("no existe grupo $a")
                groupIndex.remove(n); return ok("Grupo $n borrado")
            }
            "GROUP:NEXT:", "GROUP:PREV:" -> {
                val n = a.toIntOrNull() ?: return err("grupo invalido: $a")
                val cs = groups[n] ?: return err("no existe grupo $a")
                val i = groupIndex[n] ?: -1
                val next = if (p == "GROUP:NEXT:") (i + 1) % cs.size else if (i < 0) cs.size - 1 else (i - 1 + cs.size) % cs.size
                groupIndex[n] = next; solid(cs[next]); return ok("Grupo $n color ${next + 1}")
            }
            else -> { // "WIFI:<ssid>|<pass>"
                if ('|' !in a) return err("formato WIFI:red|clave")
                val s = a.substringBefore('|')
                if (!joins(s, a.substringAfter('|'))) return listOf("WIFI: no se pudo conectar a $s")
                ssid = s; wifiConnected = true; return listOf("WIFI: conectado IP=$address")
            }
        }
    }

    private fun solid(c: Int) { color = c; leds.fill(c); effect = "solid" }

    private fun timerDone(g: Int): Unit = synchronized(this) {
        if (g != timerGen) return
        power = false; timerEnd = 0
        broadcast("TIMER: apagado")
    }

    private fun learnTimedOut(g: Int): Unit = synchronized(this) {
        if (!learning || g != learnGen) return
        learning = false
        broadcast("IR:TIMEOUT")
    }

    /** One connection: a long-lived writer thread fed by [queue] and a reader thread. */
    private inner class Conn(val input: InputStream, val output: OutputStream, val socket: Socket?) {
        val queue = LinkedBlockingQueue<Any>()
        @Volatile var open = true

        fun start() {
            queue.add(status()); conns.add(this)
            thread(isDaemon = true, name = "board-writer") { write() }
            thread(isDaemon = true, name = "board-reader") { read() }
        }

        fun send(line: String) { if (open) queue.add(line) }

        /** Closes after what is already queued has been written. */
        fun close() { if (open) { open = false; queue.add(END) } }

        private fun write() {
            try {
                while (true) {
                    val m = queue.take()
                    if (m === END) break
                    output.write("$m\n".toByteArray(Charsets.UTF_8)); output.flush()
                }
            } catch (_: Exception) {
            }
            open = false
            runCatching { output.close() }; runCatching { input.close() }; runCatching { socket?.close() }
            conns.remove(this)
        }

        private fun read() {
            val inp = BufferedInputStream(input); val buf = ByteArrayOutputStream()
            try {
                while (open) {
                    val b = inp.read()
                    if (b < 0) break
                    if (b != '\n'.code) { buf.write(b); continue }
                    val line = String(buf.toByteArray(), Charsets.UTF_8).trimEnd('\r'); buf.reset()
                    if (line.isNotBlank() && open) onLine(this, line)
                }
            } catch (_: Exception) {
            }
            close()
        }
    }

    private companion object {
        const val RESTART = "\u0000restart"
        val END = Any()
        val EFFECTS = setOf("rainbow", "breathing", "blink", "chase", "comet", "fire", "twinkle")
        val CHIPS = setOf("WS2812B", "SK6812", "WS2811")
        val HEX = Regex("[0-9A-Fa-f]{6}")
        val PREFIXES = listOf(
            "IR:SET:", "IR:DEL:", "GROUP:SET:", "GROUP:DEL:", "GROUP:NEXT:", "GROUP:PREV:", "COLOR:", "BRIGHT:",
            "POWER:", "EFFECT:", "SPEED:", "LED:", "MUSIC:", "GPIO:", "CHIP:", "IRPIN:", "TIMER:", "WIFI:",
        )
        val HELP = listOf(
            "OK: Comandos: STATUS, COLOR:r,g,b, BRIGHT:0-255, POWER:ON|OFF, SPEED:1-5000",
            "OK: EFFECT:rainbow|breathing|blink|chase|comet|fire|twinkle, LED:i,r,g,b, MUSIC:30 valores",
            "OK: GPIO:pin, CHIP:WS2812B|SK6812|WS2811, IRPIN:pin (0 = sin IR), TIMER:min|OFF",
            "OK: IR:LEARN, IR:CANCEL, IR:SET:boton|comando, IR:DEL:boton, IR:CLEAR, IR:LIST",
            "OK: GROUP:SET:n|RRGGBB,..., GROUP:DEL:n, GROUP:LIST, GROUP:NEXT:n, GROUP:PREV:n",
            "OK: WIFISCAN, WIFI:red|clave, WIFI:OFF",
        )

        fun ok(s: String) = listOf("OK: $s")
        fun err(s: String) = listOf("ERR: $s")
        fun rgb(c: Int) = "${c shr 16 and 255},${c shr 8 and 255},${c and 255}"
        fun pack(v: List<Int>) = (v[0] shl 16) or (v[1] shl 8) or v[2]
        fun pin(a: String) = a.toIntOrNull()?.takeIf { it >= 0 }

        /** Exactly [n] comma-separated numbers 0..255, or null. */
        fun nums(a: String, n: Int): List<Int>? =
            a.split(',').map { it.trim().toIntOrNull() ?: return null }.takeIf { v -> v.size == n && v.all { it in 0..255 } }
    }
}
