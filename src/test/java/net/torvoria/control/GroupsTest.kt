package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GroupsTest : AppHarness() {
    private fun swatch(i: Int) { views().filterIsInstance<SwatchView>()[i].performClick(); idle() }
    private val presets = Rgb.PRESETS.map { it.second }

    @Test fun editSaveStepDeleteAndTheTenGroupLimit() {
        boot(); connected(); tab("Control")
        find("Ninguno todavía.")

        // A new group takes number 1; saving it empty does nothing.
        click("Crear un grupo"); find("Grupo 1")
        click("Guardar en la placa")
        find("0 de 25 colores. Toca uno para cambiarlo o quitarlo; el control los recorre en este orden.")
        idle(100); assertEquals(emptyList<String>(), sent("GROUP:"))

        // Quick colours (11) and the current one (white, already there: added again), Vaciar, then again.
        click("Agregar los colores rápidos"); click("Agregar el color actual")
        until("12") { screen().contains("12 de 25 colores.") }
        click("Vaciar"); find("0 de 25 colores. Toca uno para cambiarlo o quitarlo; el control los recorre en este orden.")
        click("Agregar los colores rápidos"); click("Agregar el color actual")

        // Remove the last colour; change the first one on the wheel.
        swatch(11); find("Color 12"); click("Quitar")
        find("11 de 25 colores. Toca uno para cambiarlo o quitarlo; el control los recorre en este orden.")
        swatch(0); find("Color 1")
        val wheel = views().filterIsInstance<ColorWheelView>().single()
        drag(wheel, wheel.width / 2f to wheel.height / 2f, wheel.width / 2f to wheel.height * 0.9f)
        val c = views().filterIsInstance<ColorPicker>().single().color
        assertFalse(c in presets)
        click("Cambiar")
        click("Guardar en la placa")
        until("saved") { "11 colores" in screen() }
        val saved = listOf(c) + presets.drop(1)
        assertEquals(saved.map { it and 0xFFFFFF }, board.groups[1])
        assertEquals(listOf(Protocol.groupSet(1, saved)), sent("GROUP:SET:"))
        assertFalse("Guardar en la placa" in screen())

        // Siguiente / Anterior step the strip through the group; the colour comes back in STATUS.
        click("Siguiente")
        until("next") { Luces.color.value == saved[0] }
        click("Anterior")
        until("prev") { Luces.color.value == saved[10] }
        assertEquals(listOf("GROUP:NEXT:1", "GROUP:PREV:1"), board.received().filter { it.startsWith("GROUP:NEXT") || it.startsWith("GROUP:PREV") })
        assertEquals(saved[10] and 0xFFFFFF, board.color)

        // With group 3 on the board, a new group takes the lowest free number: 2.
        board.groups[3] = listOf(0x00FF00)
        click("Actualizar"); until("group 3") { "Grupo 3" in screen() }
        click("Crear un grupo"); find("Grupo 2"); click("Agregar el color actual"); click("Guardar en la placa")
        until("group 2") { "Grupo 2" in screen() }
        assertEquals(setOf(1, 2, 3), board.groups.keys)

        // Borrar grupo asks first.
        click("Grupo 3"); click("Borrar grupo"); find("Borrar el grupo 3"); click("Borrar")
        until("deleted") { "Grupo 3" !in screen() }
        assertEquals(setOf(1, 2), board.groups.keys)
        assertEquals(listOf("GROUP:DEL:3"), sent("GROUP:DEL:"))

        // At 10 groups there is no "Crear un grupo".
        for (n in 1..10) board.groups[n] = listOf(0x123456)
        click("Actualizar"); until("10 groups") { "Grupo 10" in screen() }
        assertFalse("Crear un grupo" in screen())
    }
}
