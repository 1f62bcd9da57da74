package net.torvoria.control

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class IrTest : AppHarness() {
    private val wait = "Esperando el botón… 15 s"

    /** Grabar un botón, then [key] on the remote: the assign sheet opens with its code. */
    private fun learn(key: String) {
        click("Grabar un botón")
        until("learning") { board.learning }
        board.press(key)
        until("assign sheet") { "¿Qué hace este botón?" in screen() }
        find(IrActions.prettyKey(key))
    }

    @Test fun learnAssignListRunDeleteCancelTimeout() {
        boot(); connected(); tab("Control")
        find("Receptor en GPIO 27."); find("0 de 100"); find("Ninguno todavía. Toca «Grabar un botón».")

        // Cancelar and the board's timeout both hide the learning box.
        click("Grabar un botón"); find(wait)
        until("board waits") { Luces.log.value.any { it.text == "OK: Esperando un boton" } }
        click("Cancelar")
        assertFalse(wait in screen()); find("Grabar un botón")
        until("IR:CANCEL") { sent("IR:CANCEL").size == 1 }
        board.learnTimeoutMs = 300
        click("Grabar un botón"); find(wait)
        until("IR:TIMEOUT") { wait !in screen() && "Grabar un botón" in screen() }

        // A group on the board, then four buttons: an action, a group step, a preset and another colour.
        board.groups[1] = listOf(0xFF0000, 0x0000FF)
        click("Actualizar"); until("group list") { "Grupo 1" in screen() }
        learn("00FF30CF")
        assertFalse("a new button has no function yet", "Ahora:" in screen())
        click("Apagar")
        learn("00FF18E7"); click("Siguiente · grupo 1")
        learn("00FF7A85"); click("Rojo")
        learn("00FF10EF"); click("Otro color…"); find("Color para el botón")
        val wheel = views().filterIsInstance<ColorWheelView>().single()
        drag(wheel, wheel.width / 2f to wheel.height / 2f, wheel.width * 0.7f to wheel.height / 2f)
        val c = views().filterIsInstance<ColorPicker>().single().color
        click("Asignar este color")
        until("4 buttons listed") { "4 de 100" in screen() }
        assertEquals(
            mapOf("00FF30CF" to "POWER:OFF", "00FF18E7" to "GROUP:NEXT:1", "00FF7A85" to "COLOR:255,0,0", "00FF10EF" to Protocol.color(c)),
            board.irMap,
        )
        assertFalse("¿Qué hace este botón?" in screen())
        for (t in listOf("Apagar", "Siguiente · grupo 1", "Rojo", "Color ${Rgb.hex(c)}", "00FF 30CF")) find(t)

        // Learning a saved button again shows what it does now.
        learn("00FF7A85"); find("Ahora: Rojo"); icon(Ic.CLOSE).performClick(); idle()

        // Pressed later, a learned button runs on the board and shows what it does; an unknown one says so.
        board.press("00FF30CF")
        until("last button") { "00FF 30CF\nHace: Apagar" in screen() }
        assertFalse(board.power)
        board.press("12345678")
        until("unknown button") { "1234 5678\nSin función asignada" in screen() }

        // The trash of a row asks first, then deletes that button; Borrar todos empties the list.
        var row: View = find("Rojo")
        while (!row.hasOnClickListeners()) row = row.parent as View
        views().filterIsInstance<IconView>().first { it.icon == Ic.TRASH && it.parent === row }.performClick(); idle()
        find("Borrar botón"); click("Borrar")
        until("3 left") { "3 de 100" in screen() }
        assertEquals(listOf("00FF30CF", "00FF18E7", "00FF10EF"), board.irMap.keys.toList())
        assertEquals(listOf("IR:DEL:00FF7A85"), sent("IR:DEL:"))
        click("Borrar todos"); find("Borrar todos los botones"); click("Borrar")
        until("empty") { "Ninguno todavía. Toca «Grabar un botón»." in screen() && "0 de 100" in screen() }
        assertEquals(emptyMap<String, String>(), board.irMap)
    }
}
