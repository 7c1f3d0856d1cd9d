/*
 * Upstream server entry with a display name and a network endpoint.
 */
package com.evvoza.app

data class Server(val name: String, val host: String, val port: Int) {
    /**
     * Joins host and port with a colon, so host "play" and port 19132 give "play:19132".
     */
    val address get() = "$host:$port"

    /** The name to show: the entry's own, or the host when it has none. */
    val label get() = name.ifBlank { host }
}
