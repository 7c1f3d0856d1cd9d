package com.evvoza.app

import java.util.Base64
import org.json.JSONObject

object Jose {

    /** Base64url without padding, per RFC 7515. */
    fun b64url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** The claims of a JWT, decoded without verification; null if they can't be parsed. */
    fun payload(jwt: String): JSONObject? = try {
        val segment = jwt.split('.')[1]
        val bytes = Base64.getUrlDecoder().decode(segment.trimEnd('='))
        JSONObject(String(bytes))
    } catch (e: Exception) {
        null
    }

    /** Converts a DER-encoded ECDSA signature to the raw r||s form, each part [size] bytes. */
    fun derToRaw(der: ByteArray, size: Int): ByteArray {
        val raw = ByteArray(size * 2)
        var offset = 2 // SEQUENCE header; its contents are the next two INTEGERs
        if (der[1].toInt() and 0x80 != 0) offset += der[1].toInt() and 0x7f
        repeat(2) { component ->
            val length = der[offset + 1].toInt() and 0xff
            var start = offset + 2
            var bytes = length
            while (bytes > size) {      // drop leading padding bytes
                start++; bytes--
            }
            System.arraycopy(der, start, raw, component * size + size - bytes, bytes)
            offset += 2 + length
        }
        return raw
    }

    /** Quotes [s] as a JSON string literal, escaping quotes, backslashes and control characters. */
    fun json(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
