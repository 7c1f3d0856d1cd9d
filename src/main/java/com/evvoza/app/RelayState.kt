/*
 * Immutable snapshot of relay status: the chosen upstream server, discovery info per transport,
 * request and join counters, LAN and transfer flags, and errors. The derived getters merge the
 * RakNet and NetherNet sides.
 */
package com.evvoza.app

/**
 * Defaults give the starting state: no server, zero counters, LAN on and transfer off.
 */
data class RelayState(
    val server: Server? = null,
    val raknetInfo: String? = null,
    val netherNetInfo: String? = null,
    val consoles: Int = 0,
    val raknetPings: Int = 0,
    val netherNetRequests: Int = 0,
    val joins: Int = 0,
    val activity: String? = null,
    val phoneAddress: String? = null,
    val lan: Boolean = true,
    val transfer: Boolean = false,
    val lanError: String? = null,
    val xbox: XboxState? = null,
    val error: String? = null,
) {
    /** Server description for whichever side is set, RakNet first. */
    val serverInfo: String? get() = raknetInfo ?: netherNetInfo

    /** Number of discovery requests, regardless of which transport they arrived on. */
    val pings: Int get() = raknetPings + netherNetRequests

    /** True when only NetherNet info is known for the upstream. */
    val netherNet: Boolean get() = raknetInfo == null && netherNetInfo != null
}
