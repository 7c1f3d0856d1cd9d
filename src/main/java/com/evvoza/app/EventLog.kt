/*
 * Keeps an observable, in-memory list of the latest timestamped lines and copies each raw message
 * to Logcat.
 */
package com.evvoza.app

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object EventLog {
    private const val MAX_LINES = 200

    private val mutableLines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = mutableLines.asStateFlow()

    fun add(text: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$stamp  $text"
        Log.i("SlothLink", text)
        // update applies the change atomically, so adds from different threads never drop a line;
        // the 201st line evicts the oldest.
        mutableLines.update { (it + line).takeLast(MAX_LINES) }
    }
}
