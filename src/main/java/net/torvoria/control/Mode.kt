package net.torvoria.control

/** Modo de control que decide quién "genera" los colores. */
sealed class Mode {
    /** Los colores los produce un efecto animado. */
    data class Effect(val fx: Fx) : Mode()

    /** Los colores se fijan luz a luz. */
    object Individual : Mode()

    /** Los colores reaccionan al audio con un MusicMode. */
    object Music : Mode()

    /** Un único color estático. */
    object Solid : Mode()
}
