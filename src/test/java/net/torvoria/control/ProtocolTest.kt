/*
 * Checks the text builders and parsers of Protocol and IrActions as plain JUnit, without the app
 * harness. The builders clamp or pad their input into valid commands, and the parsers return null
 * or skip entries when a line is malformed.
 */
package net.torvoria.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    @Test fun builders() {
        assertEquals("COLOR:255,128,0", Protocol.color(Rgb.of(255, 128, 0)))
        // Brightness is clamped into 0..255 on both sides.
        assertEquals(listOf("BRIGHT:0", "BRIGHT:255"), listOf(Protocol.bright(-5), Protocol.bright(300)))
        assertEquals("LED:3,1,2,3", Protocol.led(3, Rgb.of(1, 2, 3)))
        // Zero or negative minutes both become TIMER:OFF.
        assertEquals(listOf("TIMER:30", "TIMER:OFF", "TIMER:OFF"), listOf(30, 0, -1).map { Protocol.timer(it) })
        // Group colours are written as six-digit uppercase hex with the alpha dropped,
        // comma-separated after "|".
        assertEquals("GROUP:SET:2|FF8000,0000FF", Protocol.groupSet(2, listOf(Rgb.of(255, 128, 0), Rgb.of(0, 0, 255))))
        assertEquals("WIFI:Mi Casa|clave", Protocol.wifi("Mi Casa", "clave"))
        // A frame always carries 10 LEDs: missing ones go dark, extra ones are dropped.
        assertEquals("MUSIC:1,2,3" + ",0,0,0".repeat(9), Protocol.frame(intArrayOf(Rgb.of(1, 2, 3))))
        // 12 LEDs are cut to 10, and 10 × 3 channels give 30 numbers.
        assertEquals(30, Protocol.frame(IntArray(12) { Rgb.of(9, 9, 9) }).removePrefix("MUSIC:").split(',').size)
    }

    @Test fun statusLine() {
        // Spaces inside the Color parentheses are tolerated, and the Red value keeps its inner
        // spaces.
        val s = Protocol.parseStatus("STATUS: GPIO=16 Chip=WS2812B Brillo=200 Color=( 10, 20 ,30) Efecto=breathing " +
            "Velocidad=70 Encendido=0 IR=-1 WiFi=192.0.2.7 Timer=90 Red=Mi Casa 2")!!
        assertEquals(Protocol.Status(16, "WS2812B", 200, Rgb.of(10, 20, 30), "breathing", 70, false, -1, "192.0.2.7", "Mi Casa 2", 90), s)
        // Missing fields stay null; anything that is not a STATUS line is not one.
        assertEquals(Protocol.Status(null, null, 5, null, null), Protocol.parseStatus("  STATUS: Brillo=5 Encendido=x"))
        assertNull(Protocol.parseStatus("OK: Brillo 5"))
    }

    @Test fun listLines() {
        assertEquals(-67 to "Mi Casa", Protocol.parseNet("WIFI:NET -67 Mi Casa"))
        // A double space, a missing name or a non-numeric signal each reject the line.
        assertEquals(listOf(null, null, null), listOf("WIFI:NET  -67 x", "WIFI:NET -67  ", "WIFI:NET abc x").map { Protocol.parseNet(it) })
        // Only the first "|" separates the key, so the command may contain "|" itself.
        assertEquals("00FF" to "WIFI:red|clave", Protocol.parseIrMap("IR:MAP 00FF|WIFI:red|clave"))
        assertNull(Protocol.parseIrMap("IR:MAP |COLOR:1,2,3"))
        // A space before "|" is allowed, lowercase hex is accepted, and an invalid entry such as
        // "zz" is skipped rather than failing the group.
        assertEquals(3 to listOf(Rgb.of(255, 0, 0), Rgb.of(0, 255, 0)), Protocol.parseGroup("GROUP:DATA 3 |FF0000,zz,00ff00"))
        assertEquals(listOf(null, null), listOf("GROUP:DATA |FF0000", "GROUP:DATA x|FF0000").map { Protocol.parseGroup(it) })
    }

    @Test fun irActionWords() {
        val c = Rgb.of(12, 34, 56)
        assertEquals(c, IrActions.colorOf(IrActions.colorCmd(c)))
        assertEquals(listOf(null, null), listOf("COLOR:1,2", "BRIGHT:5").map { IrActions.colorOf(it) })
        // Known commands get Spanish labels, a colour that is not a preset shows as "#" plus hex,
        // and anything else falls back to the raw command.
        assertEquals(listOf("Apagar", "Anterior · grupo 3", "Rojo", "Color #0C2238", "EFFECT:disco"),
            listOf("POWER:OFF", "GROUP:PREV:3", "COLOR:255,0,0", IrActions.colorCmd(c), "EFFECT:disco").map { IrActions.describe(it) })
        // The key is uppercased and split into two groups of four.
        assertEquals("00FF 30CF", IrActions.prettyKey("00ff30cf"))
    }
}
