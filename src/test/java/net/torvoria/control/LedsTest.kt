/*
 * Exercises the LEDs tab: choosing LEDs on the big strip by tap, drag or shortcut, colouring them
 * from the wheel or the presets, and the whole-strip tools, checking the simulated board's LEDs
 * after each step. A single chosen LED is sent as an LED: command, while several go out as a whole
 * frame.
 */
package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Test

class LedsTest : AppHarness() {
    private val green = Rgb.of(0, 255, 30)

    /**
     * The board keeps plain 24-bit RGB values; OR-ing in a 0xFF alpha makes them equal to the Rgb
     * values the app uses.
     */
    private fun boardLeds() = board.leds.map { it or (0xFF shl 24) }

    @Test fun chooseColourAndShortcuts() {
        boot(); connected()
        tab("LEDs")
        find("LED 1 elegido. Cambia su color abajo.")
        // Straight away the wheel's rim is the full colour, and the picker's bar shows its hue.
        val wheel = views().filterIsInstance<ColorWheelView>().single()
        val cx = wheel.width / 2f; val cy = wheel.height / 2f
        // The drag goes right from the centre to pxf(14) inside the rim, which lands on red at
        // full saturation, as the next line expects.
        drag(wheel, cx to cy, cx + minOf(cx, cy) - wheel.pxf(14) to cy)
        until("led 1") { boardLeds()[0] == Rgb.of(255, 0, 0) }
        // The second track colour of the picker's bar is the pure hue.
        assertEquals(Rgb.of(255, 0, 0), (views().single { it is SliderView && it.parent is ColorPicker } as SliderView).trackColors[1])
        // The main strip is told apart from smaller previews by being taller than px(50).
        val strip = views().filterIsInstance<LedStripView>().first { it.height > it.px(50) }
        // The strip has 10 cells, so x = cell × 2.5 is the middle of the third cell: LED 3 on
        // screen and index 2 in "LED:2,…".
        val cell = strip.width / 10f; val y = strip.height / 3f
        val preset = { name: String -> views().filterIsInstance<SwatchView>()[Rgb.PRESETS.indexOfFirst { it.first == name }] }

        // With none chosen the hint asks for one and nothing is sent.
        click("Ninguno")
        find("Toca o arrastra sobre los LED para elegirlos.")
        val before = board.received().size
        preset("Rojo").performClick(); idle()
        find("Primero toca uno o más LED de arriba.")
        assertEquals(before, board.received().size)

        // One LED tapped, then coloured: a single LED in individual mode goes as LED:.
        drag(strip, cell * 2.5f to y)
        find("LED 3 elegido. Cambia su color abajo.")
        preset("Rojo").performClick()
        until("led") { sent("LED:").lastOrNull() == "LED:2,255,0,0" }

        // A drag chooses several; colouring them sends a whole frame.
        drag(strip, cell * 4.5f to y, cell * 5.5f to y, cell * 6.5f to y, cell * 7.5f to y)
        find("5 LED elegidos: 3, 5, 6, 7, 8.")
        preset("Verde").performClick()
        until("frame") { boardLeds()[7] == green }
        // LED 1 keeps the red from the wheel, while LED 3, red before, is now green with the
        // others.
        assertEquals(listOf(Rgb.of(255, 0, 0), green, green, green, green, green),
            listOf(0, 2, 4, 5, 6, 7).map { boardLeds()[it] })

        click("Todos"); find("Los 10 LED elegidos.")
        click("Pares"); find("5 LED elegidos: 2, 4, 6, 8, 10.")
        click("Impares"); find("5 LED elegidos: 1, 3, 5, 7, 9.")
        // Impares is still the selection, so indices 0, 2, 4, 6 and 8 go dark while index 5 stays
        // green.
        click("Apagar elegidos")
        until("off") { boardLeds()[4] == Rgb.BLACK }
        assertEquals(listOf(Rgb.BLACK, green), listOf(2, 5).map { boardLeds()[it] })

        click("Arcoíris")
        // The rainbow spaces the hues 36° apart (360 / 10), from 0° to 324°.
        val rainbow = IntArray(10) { Rgb.hsv(it * 36f, 1f, 1f) }.toList()
        until("rainbow") { boardLeds() == rainbow }
        click("Rotar")
        // Rotar moves each colour one place on, so the last one wraps to the front.
        until("rotate") { boardLeds() == listOf(rainbow[9]) + rainbow.dropLast(1) }
        click("Invertir")
        until("reverse") { boardLeds() == (listOf(rainbow[9]) + rainbow.dropLast(1)).reversed() }
        assertEquals(Mode.Individual, Luces.mode.value)
    }
}
