/*
 * Captures mono 16-bit microphone audio on the IO dispatcher and passes full blocks of
 * analyzer.size samples to SpectrumAnalyzer. Each result goes to onLevels together with
 * analyzer.loudness. Failures to open or read go to onError, and the recorder is stopped and
 * released whenever the loop ends. Both callbacks run on the capture thread, not the caller's.
 */
package net.torvoria.control

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Captura el micrófono y calcula bandas de espectro en vivo.
 */
class AudioEngine {

    /**
     * The capture coroutine. It is null before start and after stop.
     */
    private var job: Job? = null
    val running get() = job?.isActive == true
    val analyzer = SpectrumAnalyzer()

    /**
     * Lint's permission check is suppressed. This method does not check record-audio permission
     * itself.
     */
    @SuppressLint("MissingPermission")
    fun start(scope: CoroutineScope, onLevels: (FloatArray, Float) -> Unit, onError: (String) -> Unit) {
        // A second start during capture does nothing, so one instance owns at most one recorder.
        if (running) return
        job = scope.launch(Dispatchers.IO) {
            val sr = analyzer.sampleRate
            val n = analyzer.size
            // Requests at least n*4 bytes, room for two blocks of 2-byte samples. If n were 1024,
            // that is 4096 bytes unless the platform minimum is larger.
            val minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = try {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, sr,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, n * 4)
                )
            } catch (e: Exception) {
                onError("No se pudo abrir el micrófono: ${e.message}")
                return@launch
            }
            // Construction can succeed yet leave the recorder unusable, so it is released before
            // reporting.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release(); onError("No se pudo abrir el micrófono."); return@launch
            }
            val buf = ShortArray(n)
            try {
                rec.startRecording()
                while (isActive) {
                    var read = 0
                    // Fills one full block. A zero or negative result is a failed read: capture
                    // ends and the error is reported. A block cut short by a stop is dropped below.
                    while (read < n && isActive) {
                        val r = rec.read(buf, read, n - read)
                        if (r <= 0) throw IllegalStateException("la lectura devolvió $r")
                        read += r
                    }
                    if (read >= n) {
                        val levels = analyzer.process(buf)
                        // Passes a copy, so the receiver holds an array separate from the one
                        // process returned.
                        onLevels(levels.copyOf(), analyzer.loudness)
                    }
                }
            } catch (e: Exception) {
                onError("El micrófono se detuvo: ${e.message}")
            } finally {
                // Errors from stop are ignored so that release always runs.
                try { rec.stop() } catch (_: Exception) {}
                rec.release()
            }
        }
    }

    /**
     * Cancellation is cooperative. The loop ends after the current read returns, and then finally
     * releases the recorder.
     */
    fun stop() { job?.cancel(); job = null }
}
