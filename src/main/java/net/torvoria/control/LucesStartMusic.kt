/*
 * Logs the error, then clears the music and streaming flags.
 */
package net.torvoria.control

internal fun reportMusicError(msg: String) {
    Luces.addLog(LogLine.Kind.ERR, msg)
    Luces.musicOn.value = false; Luces.streaming.value = false
}
