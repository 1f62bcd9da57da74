package net.torvoria.control

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Como mucho una ejecución de [action] cada [intervalMs]: el primer valor sale al
 * momento, los que llegan dentro del intervalo se pisan y sale el último.
 */
class Throttle<T : Any>(
    private val scope: CoroutineScope,
    private val intervalMs: Long,
    private val action: (T) -> Unit,
) {
    private var pending: T? = null
    private var job: Job? = null
    private var last = Long.MIN_VALUE / 2

    fun submit(value: T) {
        pending = value
        if (job?.isActive == true) return
        job = scope.launch {
            val wait = last + intervalMs - SystemClock.uptimeMillis()
            if (wait > 0) delay(wait)
            val v = pending ?: return@launch
            pending = null
            last = SystemClock.uptimeMillis()
            action(v)
        }
    }

    /** Descarta lo pendiente. */
    fun cancel() { job?.cancel(); job = null; pending = null }
}
