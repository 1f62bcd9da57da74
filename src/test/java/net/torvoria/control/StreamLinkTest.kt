/*
 * Tests StreamLink's connect loop and write queue through a subclass whose connections are
 * in-memory pipes. The test feeds incoming bytes through the pipe it keeps, while bytes the link
 * writes collect in a shared buffer. One test covers a failed open with retry, line splitting, and
 * reconnecting after the far end closes. The other holds the writer on a blocked byte to show that
 * queued frames collapse while every command is still sent in order.
 */
package net.torvoria.control

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class StreamLinkTest {
    /**
     * Each line the link reads, in order.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Each info message the link reports.
     */
    private val infos = CopyOnWriteArrayList<String>()
    /**
     * One feed for each successful open, so its size counts the connections made.
     */
    private val feeds = CopyOnWriteArrayList<PipedOutputStream>()
    private val written = ByteArrayOutputStream()
    /**
     * release lets a held write go on, and holding signals that a write has started and is
     * waiting.
     */
    private val release = CountDownLatch(1)
    private val holding = CountDownLatch(1)

    /** A link over pipes: [fails] opens fail first; when [hold], writes say so on [holding] and wait for [release]. */
    private inner class PipeLink(var fails: Int, val hold: Boolean = false) :
        StreamLink(CoroutineScope(Dispatchers.Unconfined), { lines += it }, { m, _ -> infos += m }) {
        override fun describe(target: String) = "a $target"
        override fun open(target: String): Conn {
            // The post-decrement makes exactly the first `fails` opens throw.
            if (fails-- > 0) throw IOException("rechazada")
            val feed = PipedOutputStream().also { feeds += it }
            val out = object : OutputStream() {
                // Every byte blocks on release while hold is set, but once release has counted
                // down it stays open, so later writes pass straight through.
                override fun write(b: Int) { if (hold) { holding.countDown(); release.await() }; synchronized(written) { written.write(b) } }
            }
            // Closing the connection closes the feed side, so the reader sees end of stream.
            return Conn(PipedInputStream(feed), out) { feed.close() }
        }
    }

    /**
     * Polls every 10 ms for up to 6 s and fails with the collected info messages.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 6000
        while (!cond()) { if (System.currentTimeMillis() > end) fail("$what: $infos"); Thread.sleep(10) }
    }

    @Test fun failedOpenAndDropReconnectWithBackoff() {
        val link = PipeLink(fails = 1)
        // Before connect, send returns false.
        assertFalse(link.send("STATUS"))
        link.connect("placa")
        until("retry") { link.state.value == LinkState.RECONNECTING && link.attempt.value == 1 }
        assertEquals(listOf("No se pudo conectar a placa (rechazada).", "Reintento 1 en 1 s."), infos.take(2))
        until("up") { link.isConnected }
        assertEquals(0, link.attempt.value)
        // "\r\n" and a blank line are fed in, and the expected result shows that CR is stripped
        // and empty lines are dropped.
        feeds.last().write("hola\r\n\nmundo\n".toByteArray()); feeds.last().flush()
        until("lines") { lines == listOf("hola", "mundo") }
        // The far end closes: the link says so and comes back by itself, waiting 1 s again.
        feeds.last().close()
        until("drop") { "Se perdió la conexión." in infos }
        // A second feed means a new open, not the old pipe coming back.
        until("back") { feeds.size == 2 && link.isConnected }
        link.disconnect()
        assertEquals(LinkState.DISCONNECTED, link.state.value)
        // After disconnect, frames are refused as well.
        assertFalse(link.sendFrame("MUSIC:0"))
    }

    @Test fun commandsAreKeptAndFramesCoalesce() {
        val link = PipeLink(fails = 0, hold = true)
        link.connect("placa")
        until("up") { link.isConnected }
        assertTrue(link.sendFrame("F1"))
        assertTrue(holding.await(6, TimeUnit.SECONDS))  // the writer is now stuck on F1
        // While the writer is stuck, F3 replaces F2, but C1 and C2 are both queued.
        link.sendFrame("F2"); link.send("C1"); link.sendFrame("F3"); link.send("C2")
        release.countDown()
        // The trailing newline makes lines() end with an empty element, so 5 means four full
        // lines.
        until("written") { synchronized(written) { written.toString().lines().size >= 5 } }
        val out = synchronized(written) { written.toString() }.lines().filter { it.isNotEmpty() }
        // The order of the commands against F3 is not pinned here, so frames are sorted after
        // them; the sort is stable, so C1 and C2 keep their own order. F2 must be gone.
        assertEquals(listOf("F1", "C1", "C2", "F3"), listOf(out[0]) + out.drop(1).sortedBy { it.startsWith("F") })
        assertTrue(out.indexOf("C1") < out.indexOf("C2"))
        link.disconnect()
    }
}
