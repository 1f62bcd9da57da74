package net.torvoria.control

/** Canal hacia la placa, con el nombre que muestra la cabecera. */
enum class Transport(val label: String) { BT("Bluetooth"), WIFI("WiFi") }
