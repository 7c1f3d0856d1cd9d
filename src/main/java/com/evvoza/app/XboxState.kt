package com.evvoza.app

/**
 * An immutable snapshot of Xbox status, account name, counters, activity and problem flag.
 */
data class XboxState(
    val message: String,
    val running: Boolean = false,
    val gamertag: String? = null,
    val friendsAdded: Int = 0,
    val joins: Int = 0,
    val activity: String? = null,
    val needsAttention: Boolean = false,
)
