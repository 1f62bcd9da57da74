package net.torvoria.control

import java.util.UUID

/**
 * Protocolo de texto del controlador de LEDs (Bluetooth SPP o TCP).
 *
 * Cada comando es una línea de texto con la forma "COMANDO:argumentos".
 *
 * Codificación del color: enteros packed ARGB (8 bits por componente).
 */
object Protocol {

    /** Servicio SPP estándar (Serial Port Profile). */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Nombre del dispositivo. */
    const val DEVICE_NAME = "LED_Controller"

    // ---------- Descubrimiento mDNS/NSD ----------

    /** Tipo de servicio NSD/mDNS. */
    const val NSD_TYPE = "_ledctrl._tcp."

    /** Puerto TCP del controlador. */
    const val TCP_PORT = 7777

    // ---------- Constructores de comandos (salientes) ----------

    /** Construye un color RGB (ignorando alfa): "COLOR:R,G,B". */
    fun color(c: Int): String {
        val r = Rgb.r(c)
        val g = Rgb.g(c)
        val b = Rgb.b(c)
        return "COLOR:$r,$g,$b"
    }

    /** Brillo global 0-255: "BRIGHT:v" (v se recorta a 0-255). */
    fun bright(v: Int) = "BRIGHT:${v.coerceIn(0, 255)}"

    /** Efecto por nombre: "EFFECT:nombre". */
    fun effect(name: String) = "EFFECT:$name"

    /** Color de un solo LED: "LED:i,r,g,b". */
    fun led(index: Int, c: Int): String {
        // The index is sent as given and is not checked against LED_COUNT.
        return "LED:$index,${Rgb.r(c)},${Rgb.g(c)},${Rgb.b(c)}"
    }

    /** GPIO de salida de la tira: "GPIO:pin". */
    fun gpio(pin: Int) = "GPIO:$pin"

    /** Chip de LEDs: "CHIP:nombre". */
    fun chip(name: String) = "CHIP:$name"

    /** Velocidad en ms: "SPEED:ms". */
    fun speed(ms: Int) = "SPEED:$ms"

    /** Encendido: "POWER:ON" / "POWER:OFF". */
    fun power(on: Boolean) = if (on) "POWER:ON" else "POWER:OFF"

    /** Pin del receptor IR: "IRPIN:pin". */
    fun irPin(pin: Int) = "IRPIN:$pin"

    /** Asocia el IR a un comando: "IR:SET:<tecla>|<cmd>". */
    fun irSet(key: String, cmd: String) = "IR:SET:$key|$cmd"

    /** Borra la asociación IR de una tecla: "IR:DEL:<tecla>". */
    fun irDel(key: String) = "IR:DEL:$key"

    /** Guarda Wi-Fi: "WIFI:red|clave". */
    fun wifi(ssid: String, pass: String) = "WIFI:$ssid|$pass"

    /** Guarda los colores de un grupo: "GROUP:SET:<grupo>|RRGGBB,RRGGBB,…". */
    fun groupSet(n: Int, colors: List<Int>): String =
        "GROUP:SET:$n|" + colors.joinToString(",") {
            "%02X%02X%02X".format(Rgb.r(it), Rgb.g(it), Rgb.b(it))
        }

    /** Avanza a la siguiente variante del grupo: "GROUP:NEXT:<grupo>". */
    fun groupNext(n: Int) = "GROUP:NEXT:$n"

    /** Autoapagado en min: "TIMER:min", o "TIMER:OFF" si minutes <= 0. */
    fun timer(minutes: Int) = if (minutes > 0) "TIMER:$minutes" else "TIMER:OFF"

    /** Retrocede a la anterior variante del grupo: "GROUP:PREV:<grupo>". */
    fun groupPrev(n: Int) = "GROUP:PREV:$n"

    /** Parsea "GROUP:DATA g|RRGGBB,…,RRGGBB" -> (grupo, colores). */
    fun parseGroup(line: String): Pair<Int, List<Int>>? {
        if (!line.startsWith("GROUP:DATA ")) return null
        val rest = line.removePrefix("GROUP:DATA ")
        val sep = rest.indexOf('|')
        // A value of 0 or less rejects both a missing '|' and an empty group number.
        if (sep <= 0) return null
        // The group number is trimmed, so "GROUP:DATA 3 |FF0000,00FF00" gives (3, [0xFFFF0000,
        // 0xFF00FF00]).
        val n = rest.substring(0, sep).trim().toIntOrNull() ?: return null
        val cols = rest.substring(sep + 1).split(',').mapNotNull {
            // Each item is masked to 24 bits and given full alpha, so "FF8000" becomes 0xFFFF8000.
            // Items that are not hex are dropped, so the list can be shorter than the one sent.
            it.trim().toIntOrNull(16)?.let { c -> (c and 0xFFFFFF) or (0xFF shl 24) }
        }
        return n to cols
    }

    /** Opciones de GPIO de salida. */
    val GPIO_OPTIONS: List<Int> = listOf(
        16, 4, 2, 5, 13, 14, 15, 17, 18, 19, 21, 22, 23, 25, 26, 27, 32, 33, 12
    )

    /** Chips soportados. */
    val CHIPS: List<String> = listOf("WS2812B", "SK6812", "WS2811")

    /** Pines posibles para el receptor IR. */
    val IR_PIN_OPTIONS: List<Int> = listOf(
        27, 4, 5, 13, 14, 15, 17, 18, 19, 21, 22, 23, 25, 26, 32, 33, 34, 35, 36, 39
    )
    /** Máximo de entradas IR. */
    const val MAX_IR = 100
    /** Máximo de grupos. */
    const val MAX_GROUPS = 10
    const val MAX_GROUP_COLORS = 25

    /** Número de LEDs de la tira. */
    const val LED_COUNT = 10

    /**
     * All status regexes use find, which takes the first match anywhere in the line.
     */
    private val reSpeed = Regex("Velocidad=(\\d+)")
    /**
     * Any other value leaves power null.
     */
    private val rePower = Regex("Encendido=([01])")
    /**
     * Only the IR pin accepts a sign, so "IR=-1" parses as -1.
     */
    private val reIr = Regex("IR=(-?\\d+)")

    /**
     * Trama de música: "MUSIC:r,g,b,…" con LED_COUNT colores; los que
     * falten en [colors] se envían apagados.
     */
    fun frame(colors: IntArray): String {
        // The capacity is only a hint of about 12 chars per LED ("255,255,255,") plus 6 for
        // "MUSIC:". The builder grows if needed.
        val sb = StringBuilder(colors.size * 12 + 6)
        sb.append("MUSIC:")
        // Always emits exactly LED_COUNT triples. Colors past LED_COUNT are ignored, and missing
        // ones are sent as color 0.
        for (i in 0 until LED_COUNT) {
            val c = if (i < colors.size) colors[i] else 0
            // The separator goes between LEDs too, so the payload is one flat list of 30 numbers.
            if (i > 0) sb.append(',')
            sb.append(Rgb.r(c)).append(',')
                .append(Rgb.g(c)).append(',')
                .append(Rgb.b(c))
        }
        return sb.toString()
    }

    // ---------- Respuestas STATUS ----------
    //
    // El estado llega en una línea "STATUS:" con campos Clave=valor.
    // Cualquier campo puede faltar; los que falten quedan en null.

    /** Snapshot parseado de un estado. Cualquier campo puede ser null. */
    data class Status(
        val gpio: Int?,       // pin de salida reportado (GPIO=)
        val chip: String?,
        val brightness: Int?, // Brillo=
        val color: Int?,      // packed ARGB
        val effect: String?,  // nombre del efecto (Efecto=)
        val speed: Int? = null, // Velocidad=
        val power: Boolean? = null, // Encendido=
        val irPin: Int? = null,     // pin IR reportado (IR=)
        val wifi: String? = null,   // estado Wi-Fi (WiFi=)
        val ssid: String? = null,   // red configurada (Red=, hasta el final
                                    // de la línea)
        val timerSec: Int? = null   // autoapagado (Timer=)
    )

    /**
     * Spaces are allowed around the numbers, but the numbers are not capped here.
     */
    private val reColor = Regex("Color=\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)")
    /**
     * The name stops at the first character that is not a letter.
     */
    private val reEffect = Regex("Efecto=([A-Za-z]+)")

    // ---------- Configuración Wi-Fi ----------

    private val reSsid = Regex("Red=(.*)$")

    /** Parsea "WIFI:NET rssi red" (una red por línea). */
    fun parseNet(line: String): Pair<Int, String>? {
        if (!line.startsWith("WIFI:NET ")) return null
        val rest = line.removePrefix("WIFI:NET ")
        val sp = rest.indexOf(' ')
        // A leading space gives an empty RSSI and is rejected.
        if (sp <= 0) return null
        val rssi = rest.substring(0, sp).toIntOrNull() ?: return null
        // The SSID keeps its inner spaces, so "WIFI:NET -67 Mi Casa" gives (-67, "Mi Casa"). A
        // blank SSID yields null.
        val ssid = rest.substring(sp + 1)
        return if (ssid.isNotBlank()) rssi to ssid else null
    }

    // ---------- Mando IR ----------

    /** Parsea "IR:MAP <tecla>|<cmd>" (una asociación por línea). */
    fun parseIrMap(line: String): Pair<String, String>? {
        if (!line.startsWith("IR:MAP ")) return null
        val rest = line.removePrefix("IR:MAP ")
        val sep = rest.indexOf('|')
        // The key ends at the first '|', and the command may contain more '|' characters.
        return if (sep > 0) rest.substring(0, sep) to rest.substring(sep + 1) else null
    }

    /** Parsea una línea "STATUS:…"; devuelve null si no es un estado. */
    fun parseStatus(line: String): Status? {
        // Leading whitespace is tolerated before "STATUS:".
        if (!line.trimStart().startsWith("STATUS:")) return null
        return Status(
            gpio = reGpio.find(line)?.groupValues?.get(1)?.toIntOrNull(),
            chip = reChip.find(line)?.groupValues?.get(1),
            brightness = reBright.find(line)?.groupValues?.get(1)?.toIntOrNull(),
            color = reColor.find(line)?.groupValues?.let {
                Rgb.of(it[1].toInt(), it[2].toInt(), it[3].toInt())
            },
            effect = reEffect.find(line)?.groupValues?.get(1),
            speed = reSpeed.find(line)?.groupValues?.get(1)?.toIntOrNull(),
            power = rePower.find(line)?.groupValues?.get(1)?.let { it == "1" },
            irPin = reIr.find(line)?.groupValues?.get(1)?.toIntOrNull(),
            wifi = reWifi.find(line)?.groupValues?.get(1),
            ssid = reSsid.find(line)?.groupValues?.get(1)?.trim(),
            timerSec = reTimer.find(line)?.groupValues?.get(1)?.toIntOrNull()
        )
    }

    /**
     * These are declared after parseStatus, but that is fine because every property of the object
     * is initialized on first access, before any call runs. The WiFi value stops at a space or
     * '|'.
     */
    private val reWifi = Regex("WiFi=([^ |]+)")
    private val reTimer = Regex("Timer=(\\d+)")
    private val reGpio = Regex("GPIO=(\\d+)")
    private val reChip = Regex("Chip=([A-Za-z0-9]+)")
    private val reBright = Regex("Brillo=(\\d+)")

}
