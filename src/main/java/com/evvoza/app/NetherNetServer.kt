/*
 * Keeps a background thread polling the server's `/v1/join` status endpoint and reuses the
 * endpoint base it finds there to post WebRTC offers. `start` launches `pollStatus`, which calls
 * `fetchStatus`; the first scheme and port variant that returns a 2xx JSON body is cached in
 * `baseUrl`. `join` returns Unreachable until that cache is set, so it works only after at least
 * one successful poll. `status`, `statusTime` and `baseUrl` are written by the poller thread and
 * read from callers' threads, which is why they are volatile. The companion's SDP helpers all work
 * the same way: split the SDP into lines, edit the list, and rejoin it with CRLF.
 */
package com.evvoza.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to a Bedrock server's NetherNet HTTP endpoint: polls it for status and
 * posts WebRTC offers to it to join.
 *
 * The offer goes out with our candidates already in it and a self-signed
 * `a=identity:` attribute if it has none. The server answers either with an
 * SDP (starting "v=") or with a bare decimal error code.
 */
class NetherNetServer(
    private val host: String,
    private val port: Int,
    private val onChange: (String?) -> Unit = {},
) {
    // Every `join` call ends in exactly one of these three outcomes, so a `when` over them needs
    // no else branch.
    sealed interface JoinResult {
        /** The server accepted; [sdp] is its answer. */
        data class Answer(val sdp: String) : JoinResult

        /** The server answered but refused the offer; [errorCode] is its bare numeric reply, if any. */
        data class Refused(val errorCode: String?, val httpCode: Int) : JoinResult

        /** Couldn't reach the server at all. */
        data class Unreachable(val message: String) : JoinResult
    }

    /** The resolved `http(s)://host:port` that answers the API, once found. */
    @Volatile private var baseUrl: String? = null
    /** Latest status JSON from `/v1/join`, or null until one is read. */
    @Volatile var status: JSONObject? = null
        private set
    /** When [status] was last refreshed, in monotonic ms (System.nanoTime). */
    @Volatile private var statusTime = 0L
    // Cleared by `stop`; the poll loop checks it once per cycle, after a fetch and its sleep.
    @Volatile private var running = true
    // Set by `start`; `stop` interrupts it so the sleep between polls ends at once.
    private var poller: Thread? = null
    // Last label passed to `onChange`. It starts as null, so an unreachable server causes no
    // callback until a first reading arrives.
    @Volatile private var lastInfo: String? = null

    /** Whether there is a status reading recent enough to trust. */
    val serverUp: Boolean
        get() = status != null && now() - statusTime <= STATUS_STALE_MS

    /** One-line status for the server card, or null when offline / unread. */
    val info: String?
        get() = if (serverUp) status?.let { describe(it) } else null

    // The daemon flag means the poller never keeps the process alive on exit.
    fun start() {
        poller = Thread({ pollStatus() }, "nethernet-status").apply { isDaemon = true }
            .also { it.start() }
    }

    // `running` is cleared before the interrupt. An interrupt during the sleep returns at once;
    // otherwise the loop ends at its next check.
    fun stop() {
        running = false
        poller?.interrupt()
    }

    private fun pollStatus() {
        // Counts consecutive failed fetches; any success resets it to zero.
        var misses = 0
        while (running) {
            val fresh = fetchStatus()
            if (fresh != null) {
                misses = 0
                status = fresh
                // A failed fetch keeps the old status, so the reading is judged by age through
                // `serverUp` and not by the last fetch result.
                statusTime = now()
            } else {
                misses++
            }
            // Only report when the one-line status actually changes.
            val label = info
            if (label != lastInfo) {
                lastInfo = label
                onChange(label)
            }
            // Poll slower after three misses in a row.
            val wait = if (misses < 3) STATUS_REFRESH_MS else STATUS_RETRY_SLOW_MS
            // Suppose a success at t=0, then failures at about 5, 10 and 15 s. After the third
            // failure `misses` is 3, and the next poll comes about 30 s later, near t=45. The
            // reading is stale by then, so `onChange(null)` fires at that poll.
            try {
                Thread.sleep(wait)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /**
     * GET `/v1/join`, trying the scheme/port variants to find the API.
     * Keeps the first one that answers so later polls are direct.
     */
    private fun fetchStatus(): JSONObject? {
        // Once `baseUrl` is set, only it is tried. Nothing here clears it, so later failures never
        // re-probe the other variants.
        val candidates = baseUrl?.let { listOf(it) } ?: endpointCandidates(host, port)
        for (base in candidates) {
            try {
                val (code, body) = http("$base/v1/join", null, STATUS_TIMEOUT_MS)
                // A non-2xx reply moves on to the next variant instead of ending the search.
                if (code !in 200..299) continue
                // A body that is not a JSON object throws JSONException and is skipped, so
                // `baseUrl` is fixed only by a response that parses.
                val json = JSONObject(body)
                baseUrl = base
                return json
            } catch (e: IOException) {
            } catch (e: JSONException) {
            } catch (e: IllegalArgumentException) {
            }
        }
        // Null means that no variant gave a 2xx JSON reply in this round.
        return null
    }

    /**
     * Send our WebRTC offer, with [candidates] added to it, and return the
     * server's answer. Blocks on the network, so call it off the main thread.
     */
    fun join(
        id: String,
        offer: String,
        candidates: List<String>,
        dropIpv6: Boolean = false,
    ): JoinResult {
        // `baseUrl` is read once into a local, so the whole request uses a single base.
        val base = baseUrl
            ?: return JoinResult.Unreachable("the server's NetherNet endpoint isn't answering")
        // Candidates go in first so that `dropIpv6` also removes IPv6 entries from the caller's
        // list. The identity is added last and only when the offer has none.
        var body = addCandidates(offer, candidates)
        if (dropIpv6) body = withoutIpv6Candidates(body)
        if (!hasIdentity(body)) body = addIdentity(body)
        val (code, raw) = try {
            http("$base/v1/join/$id", body, JOIN_TIMEOUT_MS)
        } catch (e: IOException) {
            return JoinResult.Unreachable(e.message ?: e.javaClass.simpleName)
        }
        val text = raw.trim()
        // An acceptance opens with the SDP magic ("v="), a rejection with a
        // bare decimal code.
        val errorCode = text.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        // All three conditions must hold. A 200 reply whose body is empty or is not an SDP becomes
        // Refused(null, 200).
        val accepted = errorCode == null && code in 200..299 && text.startsWith("v=")
        // The answer is rebuilt from its non-empty lines, so blank lines are dropped and every
        // line ends in CRLF.
        return if (accepted) JoinResult.Answer(sdpLines(text).joinToString("\r\n", postfix = "\r\n"))
        else JoinResult.Refused(errorCode, code)
    }

    companion object {
        private const val STATUS_REFRESH_MS = 5_000L
        private const val STATUS_RETRY_SLOW_MS = 30_000L
        private const val STATUS_STALE_MS = 20_000L
        private const val STATUS_TIMEOUT_MS = 5_000
        private const val JOIN_TIMEOUT_MS = 20_000
        private const val USER_AGENT = "libhttpclient/1.0.0.0"

        /**
         * Monotonic milliseconds, so staleness checks are not affected by wall-clock changes.
         */
        private fun now() = System.nanoTime() / 1_000_000L

        /**
         * Minimal HTTP request (GET with no body, POST otherwise) that never
         * throws on an error status — it returns the code and body either way.
         * Throws [IOException] when the server can't be reached.
         */
        private fun http(url: String, body: String?, timeoutMs: Int): Pair<Int, String> {
            // A malformed or relative URL throws IllegalArgumentException here; `fetchStatus`
            // catches that alongside IOException.
            val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.setRequestProperty("User-Agent", USER_AGENT)
                // Having a body is what makes the request a POST; without one, HttpURLConnection
                // sends its default GET.
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/sdp")
                    // Kotlin's `toByteArray()` encodes as UTF-8 by default.
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading the code sends the request. For codes of 400 and above the body is in
                // `errorStream`, which may be null; that case yields "".
                val code = conn.responseCode
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                return code to text
            } finally {
                // Runs on the throwing paths as well, so the connection is released whenever a
                // timeout or I/O error escapes.
                conn.disconnect()
            }
        }

        /**
         * Scheme/port candidates to try. On the default game port (19132) the
         * bare host over HTTPS and HTTP is tried as well.
         */
        private fun endpointCandidates(host: String, port: Int): List<String> {
            // An IPv6 literal contains ':' and must be bracketed in a URL authority; for example
            // "::1" becomes "[::1]".
            val h = if (':' in host) "[$host]" else host
            return when (port) {
                // Order matters, because `fetchStatus` keeps the first variant that answers. Plain
                // HTTP on the port wins whenever it replies.
                Relay.LAN_PORT -> listOf("http://$h:$port", "https://$h:$port", "https://$h", "http://$h")
                else -> listOf("http://$h:$port", "https://$h:$port")
            }
        }

        /** Strips Minecraft's inline colour codes (§ plus one character). */
        fun stripColours(text: String) = text.replace(Regex("§."), "").trim()

        /**
         * `optString` and `optInt` give "" and 0 for missing fields, so a sparse status still
         * renders, for example " · version  · 0/0 players · NetherNet".
         */
        private fun describe(s: JSONObject) =
            "${stripColours(s.optString("name"))} · version ${s.optString("version")} · " +
                "${s.optInt("players")}/${s.optInt("maxPlayers")} players · NetherNet"

        // --- session negotiation -------------------------------------------

        /** The non-empty lines of an SDP, split on "\r\n" or "\n". */
        fun sdpLines(sdp: String) = sdp.split("\r\n", "\n").filter { it.isNotEmpty() }

        /** Joins SDP lines with "\r\n", including a trailing one. */
        fun joinSdp(lines: List<String>) = lines.joinToString("\r\n", postfix = "\r\n")

        /** Appends our candidates to the offer as `a=candidate:` lines, skipping duplicates. */
        private fun addCandidates(offer: String, candidates: List<String>): String {
            // The offer's own lines keep their order; new candidates are appended at the end,
            // after any media section.
            val lines = sdpLines(offer).toMutableList()
            for (candidate in candidates) {
                // Accepts "a=candidate:…", "candidate:…" or a bare "1 1 udp …", and normalises all
                // three to "a=candidate:…".
                val trimmed = candidate.trim().removePrefix("a=")
                if (trimmed.isEmpty()) continue
                val line = "a=" + if (trimmed.startsWith("candidate:")) trimmed else "candidate:$trimmed"
                // Duplicates are found by exact string match only, so the same candidate spaced
                // differently counts as new.
                if (line !in lines) lines.add(line)
            }
            return joinSdp(lines)
        }

        /** Drops the candidates whose address (fifth field) is IPv6. */
        private fun withoutIpv6Candidates(offer: String): String =
            joinSdp(
                sdpLines(offer).filterNot { line ->
                    line.startsWith("a=candidate:") &&
                        line.split(" ").getOrNull(4)?.contains(':') == true
                },
            )

        /**
         * Only checks that such a line exists; its contents are not examined.
         */
        private fun hasIdentity(offer: String) =
            sdpLines(offer).any { it.startsWith("a=identity:") }

        /**
         * The `xname` claim from the token in this offer's `a=identity`
         * assertion, or null. The token is read, not verified.
         */
        fun gamertagOf(sdp: String): String? = runCatching {
            // `first` throws when there is no identity line. `runCatching` turns that, bad Base64
            // and bad JSON alike into null.
            val identity = sdpLines(sdp).first { it.startsWith("a=identity:") }
            val data = JSONObject(Base64.getDecoder().decode(identity.removePrefix("a=identity:").trim()).toString(Charsets.UTF_8))
            // The "assertion" field is itself a JSON string and needs a second parse.
            val assertion = JSONObject(data.getString("assertion"))
            Jose.payload(assertion.getString("token"))?.optString("xname")?.takeIf(String::isNotEmpty)
        }.getOrNull()

        /** A one-line summary of an offer's identity and candidates, for logs. */
        fun describeOffer(sdp: String, trickled: List<String> = emptyList()): String {
            val lines = sdpLines(sdp)
            // The line holds Base64 of a JSON object. Offers signed by `addIdentity` report the
            // domain "self".
            val who = lines.firstOrNull { it.startsWith("a=identity:") }?.let { line ->
                runCatching {
                    val data = JSONObject(
                        Base64.getDecoder().decode(line.removePrefix("a=identity:").trim())
                            .toString(Charsets.UTF_8),
                    )
                    val domain = data.optJSONObject("idp")?.optString("domain").orEmpty().ifEmpty { "?" }
                    "identity from \"$domain\", gamertag ${gamertagOf(sdp) ?: "none"}"
                }.getOrDefault("identity it couldn't read")
            } ?: "no identity (the app signs its own)"
            // Count the SDP's own candidates together with the trickled ones.
            val cands = (lines.filter { it.startsWith("a=candidate:") } + trickled).map { line ->
                val parts = line.trim().removePrefix("a=").split(" ")
                // "<foundation> <component> <transport> <priority> <addr>": the type
                // and the address tell the story without the whole line.
                val type = parts.indexOf("typ").takeIf { it >= 0 }?.let { parts.getOrNull(it + 1) } ?: "?"
                "$type ${parts.getOrNull(4) ?: "?"}"
            }
            // With no identity and no candidates this gives "no identity (the app signs its own);
            // 0 candidate(s): none".
            return "$who; ${cands.size} candidate(s): ${cands.joinToString(", ").ifEmpty { "none" }}"
        }

        /**
         * Adds a self-signed `a=identity:` line before the first media section:
         * a fresh P-384 key signs the offer's fingerprints (detached JWS) and a
         * short-lived token carrying the public key.
         */
        private fun addIdentity(offer: String): String {
            val lines = sdpLines(offer).toMutableList()
            // For example, "a=fingerprint:sha-256 AB:CD" becomes
            // {"algorithm":"sha-256","digest":"AB:CD"}. With no fingerprint lines the payload is
            // {"fingerprint":[]}.
            val payload = lines.filter { it.startsWith("a=fingerprint:") }
                .map { it.removePrefix("a=fingerprint:").split(" ", limit = 2) }
                .joinToString(",", prefix = "{\"fingerprint\":[", postfix = "]}") {
                    "{\"algorithm\":${Jose.json(it[0])},\"digest\":" +
                        "${Jose.json((if (1 < it.size) it[1] else "").trim())}}"
                }
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp384r1"))
            // A new key pair is made on every call, so no two offers share a signing key.
            val keys = generator.generateKeyPair()
            // For EC keys, Java's `getEncoded` gives the X.509 SubjectPublicKeyInfo bytes. These
            // are sent both as the `cpk` claim and as the token's `x5u` header.
            val cpk = Base64.getEncoder().encodeToString(keys.public.encoded)
            val now = System.currentTimeMillis() / 1000L
            // The timestamps are in seconds; the token expires 60 s after `iat`.
            val claims = "{\"exp\":${60L + now},\"iat\":$now,\"cpk\":${Jose.json(cpk)}}"
            // The fingerprints are signed detached, so a verifier has to rebuild that payload from
            // the SDP's own fingerprint lines.
            val fingerprints = Jose.json(jws(keys.private, "{\"alg\":\"ES384\"}", payload, true))
            val token = Jose.json(jws(keys.private, "{\"alg\":\"ES384\",\"x5u\":${Jose.json(cpk)}}", claims))
            val assertion = "{\"fingerprints\":$fingerprints,\"token\":$token}"
            val identity = "{\"assertion\":${Jose.json(assertion)}," +
                "\"idp\":{\"domain\":\"self\",\"protocol\":\"default\"}}"
            // The identity is inserted before the first "m=" line so it stays session-level, or at
            // the end when the SDP has no media section.
            val media = lines.indexOfFirst { it.startsWith("m=") }.takeIf { it >= 0 } ?: lines.size
            lines.add(media, "a=identity:" + Base64.getEncoder().encodeToString(identity.toByteArray()))
            return joinSdp(lines)
        }

        /** ES384 compact JWS; [detached] leaves the payload out ("header..signature"). */
        private fun jws(key: PrivateKey, header: String, payload: String, detached: Boolean = false): String {
            val h = Jose.b64url(header.toByteArray())
            val p = Jose.b64url(payload.toByteArray())
            val signer = Signature.getInstance("SHA384withECDSA")
            signer.initSign(key)
            signer.update("$h.$p".toByteArray())
            // Java returns a DER-encoded ECDSA signature, while an ES384 JWS carries r and s as
            // fixed 48-byte values joined together.
            val sig = Jose.b64url(Jose.derToRaw(signer.sign(), 48))
            // The detached form keeps both dots and leaves the payload segment empty.
            return if (detached) "$h..$sig" else "$h.$p.$sig"
        }

        /**
         * Splits the `a=candidate:` lines out of an answer.
         *
         * @return the candidate-free answer SDP and the candidates without their "a=" prefix.
         */
        fun splitCandidates(answer: String): Pair<String, List<String>> {
            // `partition` keeps each group's original order.
            val (candidates, rest) = sdpLines(answer).partition { it.startsWith("a=candidate:") }
            // The answer is rejoined with CRLF, and the candidates are returned as "candidate:…"
            // with the "a=" removed.
            return rest.joinToString("\r\n", postfix = "\r\n") to candidates.map { it.removePrefix("a=") }
        }
    }
}
