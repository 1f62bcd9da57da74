package net.torvoria.control

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import net.torvoria.control.stub.Board
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowDialog

/** Drives the app as a person would: MainActivity, the board stand-in and the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    val board = Board()
    lateinit var ctl: ActivityController<MainActivity>
    val activity: MainActivity get() = ctl.get()
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Saves [prefs] in the app's "luces" settings, then starts the activity. */
    fun boot(prefs: Map<String, String> = mapOf("transport" to "WIFI", "wifi_ip" to "127.0.0.1"), serve: Boolean = true) {
        if (serve) board.serve()
        val e = app.getSharedPreferences("luces", 0).edit()
        prefs.forEach { (k, v) -> e.putString(k, v) }
        e.commit()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Lets [ms] pass on the main looper's clock and for the link threads. */
    fun idle(ms: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    fun until(what: String, timeoutMs: Long = 6000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what\nscreen: ${screen()}\nboard got: ${board.received()}")
            idle()
        }
        idle()
    }

    fun connected() = until("connected") { Luces.linkState.value == LinkState.CONNECTED && Luces.gpio.value != null }

    private fun roots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun views(): List<View> = roots().flatMap { all(it) }.filter { it.isShown }

    /** All the text on the screen and in the open sheets. */
    fun screen(): String = views().filterIsInstance<TextView>().joinToString(" | ") { it.text }

    fun find(text: String): TextView = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no «$text» on screen: ${screen()}")

    fun shows(text: String) = views().any { it is TextView && it.text.toString() == text }

    /** Taps the view that shows [text] (or the row that holds it). */
    fun click(text: String) {
        var v: View = find(text)
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        idle()
    }

    fun tab(name: String) = click(name)

    fun icon(ic: Ic) = views().filterIsInstance<IconView>().first { it.icon == ic }

    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint.toString() == hint }

    /** Grants what the app asks for before it starts. */
    fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)

    fun grantBt() = grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** A finger on [v]: down at the first point, moves through the rest, up at the last. */
    fun drag(v: View, vararg pts: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        fun ev(a: Int, p: Pair<Float, Float>) = MotionEvent.obtain(t, t, a, p.first, p.second, 0).also { v.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, pts.first())
        for (p in pts.drop(1)) ev(MotionEvent.ACTION_MOVE, p)
        ev(MotionEvent.ACTION_UP, pts.last())
        idle()
    }

    /** Puts the board at the far end of the phone's (one, shared) RFCOMM socket to [dev]. */
    fun plugBt(dev: BluetoothDevice, block: Boolean = false): ShadowBluetoothSocket {
        ShadowBluetoothDevice.reset()
        val s = shadowOf(dev.createRfcommSocketToServiceRecord(Protocol.SPP_UUID))
        if (block) s.blockConnect()
        board.attach(s.outputStreamSink, s.inputStreamFeeder)
        return s
    }

    fun sent(prefix: String) = board.received().filter { it.startsWith(prefix) }

    @After fun closeBoard() {
        if (::ctl.isInitialized) runCatching { ctl.pause().stop().destroy() }
        board.close()
    }
}
