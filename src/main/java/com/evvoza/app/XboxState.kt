package com.evvoza.app

/**
 * An immutable snapshot of Xbox status, account name, counters, activity and problem flag.
 */
data class XboxState(
    val status: String,
    val online: Boolean = false,
    val gamertag: String? = null,
    val friendsAdded: Int = 0,
    val joins: Int = 0,
    val activity: String? = null,
    val problem: Boolean = false,
)
