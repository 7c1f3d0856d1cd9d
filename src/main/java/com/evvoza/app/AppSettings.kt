/*
 * Persists three on/off feature toggles in a private SharedPreferences file. Each property reads
 * its key on every get, so a fresh install reads true, and writes it through an edit on every set.
 */
package com.evvoza.app

import android.content.Context
import androidx.core.content.edit

/**
 * Persisted feature toggles.
 */
class AppSettings(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // Every toggle defaults to on.
    var transfer: Boolean
        get() = prefs.getBoolean(TRANSFER, true)
        set(value) = prefs.edit { putBoolean(TRANSFER, value) }

    var xbox: Boolean
        get() = prefs.getBoolean(XBOX, true)
        set(value) = prefs.edit { putBoolean(XBOX, value) }

    var lan: Boolean
        get() = prefs.getBoolean(LAN, true)
        set(value) = prefs.edit { putBoolean(LAN, value) }

    /**
     * These strings are the stored keys, so renaming one makes a value already saved under the old
     * key read back as the default true.
     */
    private companion object {
        const val TRANSFER = "transfer"
        const val XBOX = "xbox"
        const val LAN = "lan"
    }
}
