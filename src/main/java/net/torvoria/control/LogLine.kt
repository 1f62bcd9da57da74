package net.torvoria.control

/** Una línea del registro técnico. */
data class LogLine(val kind: Kind, val text: String) { enum class Kind { TX, RX, INFO, ERR } }
