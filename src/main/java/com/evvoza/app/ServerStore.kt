/*
 * Persists the server list as one JSON array string in private shared preferences. load rebuilds
 * Server objects in stored order, and save overwrites the whole list.
 */
package com.evvoza.app

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

class ServerStore(context: Context) {

    private val prefs = context.getSharedPreferences("servers", Context.MODE_PRIVATE)

    fun load(): List<Server> {
        // With no stored value, the default "[]" yields an empty list.
        val array = JSONArray(prefs.getString(KEY, "[]"))
        return List(array.length()) {
            val o = array.getJSONObject(it)
            // A stored entry without one of these fields, or with a non-integer port, makes
            // getString or getInt throw JSONException.
            Server(o.getString("name"), o.getString("host"), o.getInt("port"))
        }
    }

    fun save(servers: List<Server>) {
        val array = JSONArray()
        servers.forEach {
            array.put(JSONObject().put("name", it.name).put("host", it.host).put("port", it.port))
        }
        // The default edit call applies the change asynchronously.
        prefs.edit { putString(KEY, array.toString()) }
    }

    private companion object {
        const val KEY = "list"
    }
}
