/*
 * Loops until cancelled, rendering the effect every 50 ms and both mirroring and sending each
 * frame.
 */
package net.torvoria.control

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Modo Efecto: bucle a 50 ms. Espejo = frame enviado. */
suspend fun CoroutineScope.runEffect(fx: Fx) {
    val t0 = SystemClock.uptimeMillis()
    while (isActive) {
        // A fresh array each tick, so the value put in the mirror is not overwritten by the next
        // render.
        val c = IntArray(Protocol.LED_COUNT)
        FxRender.render(fx, SystemClock.uptimeMillis() - t0,
            Luces.fxColor1(fx), Luces.fxColor2(fx), Luces.fxSpeed(fx), c)
        Luces.mirror.value = c
        Luces.link.sendFrame(Protocol.frame(c))
        delay(50)
    }
}
