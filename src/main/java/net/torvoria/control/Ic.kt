/*
 * Keys that choose which glyph Icons.draw paints, as IconView passes them.
 */
package net.torvoria.control

enum class Ic { POWER, BT, TUNE, SUN, LEDS, SPARK, MUSIC, TERM, SEND, CHECK, STOP, MIC, SEARCH, CLOSE, REMOTE, WIFI, TRASH }
