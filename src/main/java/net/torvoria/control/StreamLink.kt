package net.torvoria.control

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * Base de los enlaces por **flujo de bytes**:
 *
 *  - Lectura: respuestas terminadas en `\n` se emiten a [onLine].
 *  - Escritura por canal con **dos planos**: una *cola* FIFO de comandos
 *    ([send]) que nunca se descarta, y una *ranura* de frame con coalescencia
 *    ([sendFrame]) —si el dispositivo no da abasto, el frame viejo se reemplaza
 *    por el último: latencia acotada—.
 *  - **Reconexión con backoff exponencial** (1→30 s) mientras [wanted]: un corte
 *    reabre la conexión sola.
 *
 * El transporte concreto fabrica la conexión en [open]; la base gestiona el ciclo
 * de vida (generación por intento para que un `stop` tardío de una sesión vieja no
 * mate una nueva, `describe` para los mensajes).
 */
abstract class StreamLink(
    protected val scope: CoroutineScope,
    private val onLine: (String) -> Unit,
    private val onInfo: (String, Boolean) -> Unit,
) {
    /** Estado del enlace. */
    val state = MutableStateFlow(LinkState.DISCONNECTED)

    /** Intento de reconexión en curso (0 = ninguno). */
    val attempt = MutableStateFlow(0)

    /** Último destino pedido a [connect], o null si nunca se conectó. */
    var target: String? = null
        private set
    val isConnected: Boolean get() = state.value == LinkState.CONNECTED

    /** Conexión viva (lectura, escritura y cierre). */
    class Conn(
        val input: InputStream,
        val output: OutputStream,
        val close: () -> Unit,
    )

    /** Cola FIFO de comandos: no se coalescen ni se descartan. */
    private val commands = Channel<String>(Channel.UNLIMITED)
    /** Señal de "hay frame pendiente" (una pendiente coalescida). */
    private val frameSignal = Channel<Unit>(Channel.CONFLATED)
    private val pendingFrame = AtomicReference<String?>(null)

    private var job: Job? = null
    /* @Volatile: [wanted]/[conn]/[gen] se leen desde el loop de reconexión, que
       corre en otro hilo. */
    @Volatile private var wanted = false
    @Volatile private var conn: Conn? = null
    @Volatile private var gen = 0

    /** Si el transporte no puede conectar ahora, el motivo; null = puede.
     *  Leído por el loop de reconexión antes de cada intento. */
    protected open fun unavailable(): String? = null
    /** Forma legible del destino, para los mensajes. */
    protected abstract fun describe(target: String): String
    /** Abre la conexión; lanza si falla. */
    @Throws(IOException::class)
    protected abstract fun open(target: String): Conn

    /** Conecta a [t] y deja reconexión con backoff mientras siga deseado. */
    fun connect(t: String) {
        // The same target with a live loop is a no-op, so a connection in progress is not
        // restarted.
        if (t == this.target && job?.isActive == true) return
        stopInternal()
        this.target = t
        wanted = true
        val g = ++gen
        job = scope.launch(Dispatchers.IO) { loop(g, t) }
    }

    /** Corta y deja de reconectar. */
    fun disconnect() {
        wanted = false
        stopInternal()
        // This state is set directly because the old loop's setState is already ignored after the
        // gen bump.
        state.value = LinkState.DISCONNECTED
        attempt.value = 0
    }

    private fun stopInternal() {
        // Bumping gen first makes the old loop's later setState calls and loop checks no-ops, even
        // before its cancellation lands.
        gen++
        val j = job; job = null
        // Closing unblocks the read in readLoop, which cancel alone does not interrupt.
        closeConn()
        j?.cancel()
    }

    private fun closeConn() {
        try { conn?.close?.invoke() } catch (_: Exception) {}
        conn = null
    }

    /** Cambia el estado solo si [g] sigue siendo la generación vigente. */
    private fun setState(g: Int, s: LinkState) {
        if (g == gen) state.value = s
    }

    /** Loop de vida: conecta, sirve la sesión y, cuando cae, reintenta con backoff
     *  (1→30 s) mientras [wanted]. */
    private suspend fun loop(g: Int, target: String) {
        var tries = 0
        while (wanted && g == gen && coroutineContext.isActive) {
            setState(g, if (tries == 0) LinkState.CONNECTING else LinkState.RECONNECTING)
            attempt.value = tries
            unavailable()?.let { msg ->
                info(msg, true)
            } ?: run {
                var c: Conn? = null
                try {
                    c = open(target)
                    // A connect or disconnect ran while open blocked. The new connection is closed
                    // here so it does not leak and cannot touch the newer session.
                    if (g != gen) { c.close(); return }
                    conn = c
                    // Counting restarts after each successful open, so a drop after a healthy
                    // session waits 1 s again.
                    tries = 0
                    attempt.value = 0
                    setState(g, LinkState.CONNECTED)
                    info("Conectado ${describe(target)}.")
                    session(c)
                    // salió de la sesión sin error: se cerró el enlace; reintentamos
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stop ends the loop instead of being reported as
                    // a failure and retried.
                    throw e
                } catch (e: Exception) {
                    if (g == gen && wanted) {
                        // The state is CONNECTED only if open succeeded in this attempt. That is
                        // how a dropped session is told apart from a failed open.
                        val wasConnected = state.value == LinkState.CONNECTED
                        val msg = if (wasConnected) "Se perdió la conexión."
                            else "No se pudo conectar ${describe(target)} (${e.message ?: e.javaClass.simpleName})."
                        info(msg, true)
                    }
                } finally {
                    try { c?.close?.invoke() } catch (_: Exception) {}
                    // This is an identity check, so a newer session's connection is never cleared.
                    if (conn === c) conn = null
                }
            }
            if (!wanted || g != gen) break
            tries++
            val backoffMs = min(30_000L, 1_000L shl (tries - 1).coerceAtMost(5))
            setState(g, LinkState.RECONNECTING)
            attempt.value = tries
            onRetry(tries)
            info("Reintento $tries en ${backoffMs / 1000} s.")
            delay(backoffMs)
        }
        setState(g, LinkState.DISCONNECTED)
    }

    /** Hueco por reintento, para que el transporte prepare el siguiente intento. */
    protected open fun onRetry(tries: Int) {}

    /**
     * Una sesión sobre [c]: corre el loop de escritura (cola de comandos + ranura
     * de frame, atendidas por UNA corrutina) y lee respuestas línea a línea hasta
     * que el flujo se cae.
     */
    private suspend fun session(c: Conn) = coroutineScope {
        // Drenamos lo que quedó de una sesión anterior (comandos viejos no tienen
        // destino en esta).
        while (commands.tryReceive().isSuccess) {}
        // A frame left from the previous session is discarded, not sent to the new one.
        pendingFrame.set(null)
        val out = c.output
        val writer = launch(Dispatchers.IO) {
            try {
                while (isActive) {
                    select<Unit> {
                        commands.onReceive { write(out, it) }
                        frameSignal.onReceive {
                            // The signal is conflated, so many frames can wake the writer once.
                            // getAndSet(null) writes only the newest frame, and a spare wakeup
                            // writes nothing.
                            pendingFrame.getAndSet(null)?.let { s -> write(out, s) }
                        }
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                // Falló la escritura; cerrar hace que la lectura tire y la sesión morir
                // limpio, dejándole el backoff al loop.
                try { c.close() } catch (_: Exception) {}
            }
        }
        try {
            readLoop(c.input)
        } finally {
            // The writer is cancelled once reading ends, so that coroutineScope can return.
            writer.cancel()
        }
    }

    private fun write(out: OutputStream, s: String) {
        out.write((s + "\n").toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** Lee respuestas, las arma por `\n` y las emite. Acota el largo por línea (un
     *  ruido sin `\n` no crece sin tope). Bloquea hasta que el flujo se cierra. */
    private fun readLoop(inp: InputStream) {
        val buf = ByteArray(512)
        val line = ByteArrayOutputStream()
        while (true) {
            val n = inp.read(buf)
            // End of stream counts as a failure, so the loop reports a lost connection and
            // retries.
            if (n < 0) throw IOException("fin del flujo")
            var i = 0
            while (i < n) {
                val b = buf[i]
                if (b.toInt() == '\n'.code) {
                    val s = line.toString("UTF-8").trimEnd('\r')
                    line.reset()
                    // Each line is handed off through scope.launch, so a slow handler does not
                    // stall reading. Blank lines are dropped.
                    if (s.isNotBlank()) scope.launch { onLine(s) }
                } else if (line.size() < 4096) line.write(b.toInt())
                i++
            }
        }
    }

    // -- Salida -----------------------------------------------------------------
    /** Comando en su **cola FIFO**. Nunca se descarta. Devuelve false si no hay
     *  enlace. */
    fun send(cmd: String): Boolean { if (!isConnected) return false; commands.trySend(cmd); return true }

    /** Frame al **slot pisable**: si no alcanza a salir, el viejo se reemplaza por
     *  el último — latencia acotada. Devuelve false si no hay enlace. */
    fun sendFrame(frame: String): Boolean {
        if (!isConnected) return false
        // The frame is set before signalling, so the wakeup always finds it.
        pendingFrame.set(frame); frameSignal.trySend(Unit); return true
    }

    private fun info(text: String, error: Boolean = false) { scope.launch { onInfo(text, error) } }
}
