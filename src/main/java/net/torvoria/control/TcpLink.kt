/*
 * Opens a plain TCP connection to the board's address on the protocol port for StreamLink. It also
 * passes StreamLink's retry count on to a caller-supplied callback.
 */
package net.torvoria.control

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/** Enlace por WiFi: TCP a la IP de la placa en [Protocol.TCP_PORT]. */
class TcpLink(
    scope: CoroutineScope,
    onLine: (String) -> Unit,
    onInfo: (String, Boolean) -> Unit,
    private val onRetryCount: (Int) -> Unit,
) : StreamLink(scope, onLine, onInfo) {

    override fun describe(target: String) = "a $target"

    /**
     * Uses a 4000 ms connect timeout. On any failure the socket is closed before the exception is
     * rethrown.
     */
    override fun open(target: String): Conn {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(target, Protocol.TCP_PORT), 4000)
        } catch (e: Exception) {
            s.close(); throw e
        }
        // Disables Nagle's algorithm so short command lines are sent immediately instead of being
        // batched.
        s.tcpNoDelay = true
        return Conn(s.getInputStream(), s.getOutputStream()) { s.close() }
    }

    override fun onRetry(tries: Int) = onRetryCount(tries)
}
