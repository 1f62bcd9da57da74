package net.torvoria.control

/** Una función que se le puede dar a un botón del control: nombre y comando para la placa. */
data class IrAction(val label: String, val cmd: String)

/** Funciones para los botones del control IR y cómo se leen en la lista. */
object IrActions {
    val basic: List<IrAction> = listOf(
        IrAction("Encender", Protocol.power(true)),
        IrAction("Apagar", Protocol.power(false)),
        IrAction("Brillo 25 %", Protocol.bright(64)),
        IrAction("Brillo 50 %", Protocol.bright(128)),
        IrAction("Brillo 100 %", Protocol.bright(255)),
    )

    /** Los efectos propios de la placa. */
    val effects: List<IrAction> = Fx.entries.mapNotNull { fx -> fx.board?.let { IrAction(fx.label, Protocol.effect(it)) } }

    /** Lo que hace un comando, en palabras. */
    fun describe(cmd: String): String {
        (basic + effects).firstOrNull { it.cmd == cmd }?.let { return it.label }
        if (cmd.startsWith("GROUP:NEXT:")) return "Siguiente · grupo ${cmd.substringAfterLast(':')}"
        if (cmd.startsWith("GROUP:PREV:")) return "Anterior · grupo ${cmd.substringAfterLast(':')}"
        colorOf(cmd)?.let { c -> return Rgb.PRESETS.firstOrNull { it.second == c }?.first ?: "Color ${Rgb.hex(c)}" }
        return cmd
    }

    /** Código de un botón en grupos de cuatro, ej: "00FF30CF" → "00FF 30CF". */
    fun prettyKey(key: String): String = key.uppercase().chunked(4).joinToString(" ")

    fun colorCmd(c: Int): String = Protocol.color(c)

    /** El color de un comando "COLOR:r,g,b", o null si no lo es. */
    fun colorOf(cmd: String): Int? {
        if (!cmd.startsWith("COLOR:")) return null
        val p = cmd.removePrefix("COLOR:").split(',').map { it.trim().toIntOrNull() ?: return null }
        return if (p.size == 3) Rgb.of(p[0], p[1], p[2]) else null
    }
}
