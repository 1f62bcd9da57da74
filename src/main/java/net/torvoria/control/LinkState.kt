/*
 * Names the four states a connection link can be in.
 */
package net.torvoria.control

enum class LinkState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
