/*
 * Keeps a Minecraft server visible to an Xbox Live account's friends and relays their joins to the
 * NetherNet server. The worker thread runs the whole lifecycle in order: read the server status,
 * sign in, open the real-time-activity socket, open the signaling socket, publish the session and
 * its activity handle, then keep it alive with periodic refreshes, friend-request polling and
 * presence heartbeats. Each reconnect bumps a generation counter, so socket callbacks and timers
 * from an older connection drop out on their own. Signaling text is parsed on the signals thread,
 * which buffers each offer with its candidates and hands the batch to the relays pool to call the
 * server and answer. All UI state changes go through update, which applies them one at a time and
 * passes each new state to onChange.
 */
package com.evvoza.app

import java.io.IOException
import java.math.BigInteger
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.random.Random
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shares the server with Xbox Live friends, so they can join from
 * Play › Friends like any other game.
 *
 * Two connections are held: a Minecraft signaling socket that carries WebRTC
 * offer/answer text in the Minecraft format, and an Xbox real-time-activity
 * socket that reports changes to the session document and to friend requests.
 * The session document in the session directory is what makes the game appear
 * under the Friends tab; its custom properties carry the server's live player
 * counts and a nonce per member.
 *
 * Joins that arrive over signaling are relayed to [server], and its answer is
 * sent back to the joining game.
 */
class XboxShare(
    private val auth: XboxAuth,
    /** The NetherNet server joins are relayed to. */
    private val server: NetherNetServer,
    private val serverName: String,
    private val onChange: (XboxState) -> Unit,
) {
    /**
     * Owns most mutable state. connect, fail, the timers and the RTA events posted from socket
     * threads all run here one at a time, so fields such as generation, tokens and nonces are only
     * touched from this thread. Its threads are daemons, so they don't keep the JVM running.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "xbox").apply { isDaemon = true }
    }
    /** Signal processing needs schedulable timers of its own. */
    private val signals = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "xbox-signals").apply { isDaemon = true }
    }
    /** Joins are relayed here, so several arriving at once don't queue behind each other. */
    private val relays = Executors.newCachedThreadPool {
        Thread(it, "xbox-join").apply { isDaemon = true }
    }

    /**
     * Volatile because socket callbacks read it in post, while stop sets it on the caller's
     * thread.
     */
    @Volatile private var stopped = false
    /** Bumped on every (re)connect; callbacks from older sockets are ignored. */
    private var generation = 0

    private var tokens: XboxAuth.Tokens? = null
    private var rta: WebSocket? = null
    /**
     * Volatile because relay threads read it in sendSignal, while the worker replaces it.
     */
    @Volatile private var signaling: WebSocket? = null
    private var pingTask: ScheduledFuture<*>? = null
    /**
     * The ConnectionId from the RTA subscription reply. It goes into our member's
     * system.connection in the session document, so connect must fill it in before publish runs.
     */
    private var connectionId: String? = null

    /** Replaced with a fresh id when the session is rotated. */
    private var sessionId = UUID.randomUUID().toString()
    /**
     * Fixed for the life of this object and reused across reconnects and rotated sessions.
     */
    private val subscriptionId = UUID.randomUUID().toString()
    /** member xuid → nonce, published in the session's custom properties. */
    private val nonces = HashMap<String, String>()
    /** Members we have already reported as present, so each is announced once. */
    private val knownMembers = HashSet<String>()

    /**
     * Drawn once from 1 until Long.MAX_VALUE, so it is never zero or negative and its unsigned
     * decimal form equals its signed one. It is published in SupportedConnections and sent with
     * every WebRTC signal.
     */
    private val netherNetId = Random.nextLong(1, Long.MAX_VALUE)

    /** true once our session and activity handle are published. */
    private var published = false

    /** SDP offers awaiting their ICE candidates, keyed by connection id. Only
     *  touched from [signals]. */
    private val pending = HashMap<String, PendingOffer>()

    /**
     * Replaced only inside the synchronized update.
     */
    private var state: XboxState = XboxState(message = "Starting…")

    /** Connects, and reconnects with a back-off when the sign-in or a socket
     *  fails. */
    fun start() = worker.execute { connect() }

    /**
     * Sets stopped first, so post stops feeding the signals and relays executors and later stops
     * scheduling. The teardown itself is queued on the worker, so it runs after whatever the
     * worker is already doing.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        worker.execute {
            // Bumped before closePeers, so the failure callbacks that cancelling the sockets
            // causes find an old generation and are ignored.
            generation++            // stale any in-flight callbacks and timers
            if (published) safely("leave the Xbox session") { leaveSession() }
            closePeers()
            // shutdown rather than shutdownNow, because this block is itself running on the
            // worker. Delayed tasks that still fire find stopped set and do nothing.
            worker.shutdown()
            // Interrupts pending gather timers and in-flight relays.
            signals.shutdownNow()
            relays.shutdownNow()
        }
    }

    // ---- lifecycle: sign in → open sockets → publish → keep alive ----

    /** Retry back-off, reset once published. */
    private var retryDelayS = RETRY_FIRST_S
    /**
     * lastPut and lastCustom are set only after a successful session write. refreshSession
     * compares against them to skip writes that change nothing.
     */
    private var lastPut = 0L
    private var lastCustom: String? = null
    /**
     * Epoch milliseconds before which the periodic poll skips friend requests. addFriend sets it
     * after an HTTP 429.
     */
    private var friendRetryAt = 0L
    /** The generation whose failure was last reported, so each is reported once. */
    private var failedGeneration = -1

    /**
     * Runs only on the worker and blocks it for up to 15 s at each socket wait. The ++generation
     * makes every callback and timer from the previous attempt stale, so the old sockets are
     * cancelled silently. The steps must stay in this order: publish needs tokens and the RTA
     * connectionId, and the signaling socket must be ready before friends can join.
     */
    private fun connect() {
        if (stopped) return
        val gen = ++generation
        closePeers()
        published = false

        val info = server.status
        if (info == null || !server.serverUp) {
            // waits counts attempts in a row without a usable server. Example: on the first miss
            // the retry comes after 2 s; on misses two and three it comes after 10 s with the calm
            // message; from the fourth miss on it is still 10 s, but with the warning and
            // needsAttention set.
            waits++
            val happily = waits <= 3
            update {
                it.copy(
                    message = if (happily) "Waiting for the server's NetherNet join endpoint…"
                    else "The server isn't answering as a NetherNet server. Xbox friends can " +
                        "only join NetherNet servers (transport=nethernet); RakNet servers " +
                        "can still be shared on LAN.",
                    running = false,
                    needsAttention = !happily,
                )
            }
            later(gen, if (waits == 1) 2 else 10) { connect() }
            return
        }
        waits = 0

        update { it.copy(message = "Signing in to Xbox Live…", running = false, needsAttention = false) }
        val tok = try {
            // The token request carries the server's version string from its status.
            auth.tokens(info.optString("version"))
        } catch (e: XboxAuthException) {
            // A failure flagged signInAgain is not retried, because only a fresh sign-in by the
            // user can fix it.
            fail(gen, e.message ?: "Xbox sign-in failed.", retry = !e.signInAgain); return
        } catch (e: IOException) {
            fail(gen, "Network error while signing in: ${e.message}", retry = true); return
        } catch (e: JSONException) {
            fail(gen, "Unexpected reply while signing in: ${e.message}", retry = true); return
        }
        tokens = tok
        update { it.copy(message = "Connecting to Xbox Live as ${tok.gamertag}…", gamertag = tok.gamertag) }

        val subscribed = CompletableFuture<String>()
        // subscribed completes when openRta's listener sees the subscription reply. It fails early
        // if the socket closes or fails first; get turns that into an ExecutionException, or a
        // TimeoutException after 15 s.
        rta = openRta(gen, tok, subscribed)
        connectionId = try { subscribed.get(15, TimeUnit.SECONDS) }
        catch (e: Exception) { fail(gen, "Xbox Live's real-time service didn't answer (${reason(e)}).", retry = true); return }

        val signalingReady = CompletableFuture<Unit>()
        // signalingReady completes when the reply to the TurnAuth call arrives without an error.
        signaling = openSignaling(gen, tok, signalingReady)
        try { signalingReady.get(15, TimeUnit.SECONDS) }
        catch (e: Exception) { fail(gen, "Minecraft's signaling service didn't answer (${reason(e)}).", retry = true); return }

        // Publishing writes the session document and then the activity handle. Either write
        // failing means a full reconnect after the back-off.
        try { publish() }
        catch (e: IOException) { fail(gen, "Couldn't publish the game on Xbox Live: ${e.message}", retry = true); return }
        published = true

        // The back-off is reset only once publishing has fully succeeded, so repeated partial
        // failures keep growing it.
        retryDelayS = RETRY_FIRST_S
        EventLog.add(
            "Xbox: published $serverName as ${tok.gamertag}'s game " +
                "(NetherNet ID $netherNetId)"
        )
        update {
            it.copy(
                running = true,
                message = "Friends of ${tok.gamertag} can join from Play › Friends",
                needsAttention = false,
            )
        }

        // A failure here is logged and doesn't drop the connection.
        safely("update presence") { updatePresence(gen) }
        safely("accept friend requests") { acceptFriendRequests() }

        // The 30 s refresh and the 60 s friend poll both cancel themselves once the generation
        // moves on, so each reconnect starts a fresh pair.
        every(gen, SESSION_REFRESH_S) { refreshSession() }
        every(gen, FRIEND_POLL_S) {                   // pick up friend requests
            if (System.currentTimeMillis() >= friendRetryAt) acceptFriendRequests()
        }
        // Sign in again ten minutes before the tokens expire, but no sooner than in five.
        val refreshIn = ((tok.expiresAt - System.currentTimeMillis()) / 1000 - 600).coerceAtLeast(300)
        // Example: tokens that expire in 3600 s lead to a refresh after 3000 s; tokens that expire
        // in 400 s give -200, raised to 300. A full connect is used, so the generation bump also
        // retires this connection's periodic tasks and presence loop.
        later(gen, refreshIn) { EventLog.add("Xbox: refreshing sign-in tokens"); connect() }
    }

    /** How many times in a row no server was found. */
    private var waits = 0

    /**
     * Does nothing for a generation that is no longer current, one already reported, or after
     * stop. This way a close and a failure callback from the same socket, or from both sockets,
     * yield one log entry and one retry. The back-off triples per failure, capped at RETRY_MAX_S:
     * 5, 15, 45, 135, 300, 300 s.
     */
    private fun fail(gen: Int, message: String, retry: Boolean) {
        if (gen != generation || gen == failedGeneration || stopped) return
        failedGeneration = gen
        EventLog.add("Xbox: $message")
        closePeers()
        published = false
        if (retry) {
            val delay = retryDelayS
            retryDelayS = (retryDelayS * 3).coerceAtMost(RETRY_MAX_S)
            update { it.copy(message = "$message Retrying in ${delay}s.", running = false, needsAttention = true) }
            // Scheduled against the failed generation, which is still current, so the retry runs
            // unless something else reconnects or stops first.
            later(gen, delay) { connect() }
        } else {
            update { it.copy(message = message, running = false, needsAttention = true) }
        }
    }

    /**
     * Always reached via post, so it runs on the worker alongside connect.
     */
    private fun onSocketLost(gen: Int, which: String, detail: String?) {
        if (gen != generation || stopped) return
        fail(gen, "Lost the connection to $which${detail?.let { " ($it)" } ?: ""}.", retry = true)
    }

    /** Cancels the ping task and both sockets. */
    private fun closePeers() {
        // cancel drops the sockets at once. Their onFailure callbacks then reach fail with a
        // generation that is stale or already marked failed, so they are ignored.
        pingTask?.cancel(false); pingTask = null
        rta?.cancel(); rta = null
        signaling?.cancel(); signaling = null
    }

    // ---- Xbox Live real-time activity: liveness + friend requests ----

    private fun openRta(gen: Int, tok: XboxAuth.Tokens, subscribed: CompletableFuture<String>): WebSocket {
        // This socket authenticates with the Xbox Live token.
        val request = Request.Builder()
            .url("wss://rta.xboxlive.com/connect")
            .header("Authorization", tok.xboxLive)
            .build()
        return Net.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // The reply to this subscription carries our ConnectionId.
                ws.send("""[1,1,"https://sessiondirectory.xboxlive.com/connections/"]""")
            }

            // Frames are JSON arrays. A first element of 3 is an event with its data at index 2. A
            // first element of 1 with sequence 1 at index 1 is the reply to the opening
            // subscription, with its payload at index 4. Anything else, including the reply to the
            // friends subscription, is ignored.
            override fun onMessage(ws: WebSocket, text: String) {
                val frame = try { JSONArray(text) } catch (_: JSONException) { return }
                when (frame.optInt(0)) {
                    // The event is moved to the worker, where onRtaEvent checks the generation.
                    3 -> frame.optJSONObject(2)?.let { data -> post { onRtaEvent(gen, data) } }
                    1 -> {
                        if (frame.optInt(1) == 1) {
                            val connectionId = frame.optJSONObject(4)?.optString("ConnectionId") ?: ""
                            if (connectionId.isNotEmpty()) {
                                // The friends subscription is sent only after the first one
                                // succeeded. Its change notifications then arrive as type-3
                                // events.
                                subscribed.complete(connectionId)
                                ws.send(
                                    """[1,2,"""" +
                                        "https://social.xboxlive.com/users/xuid(${tok.xuid})/friends" +
                                        """"]"""
                                )
                            } else {
                                // A reply without a ConnectionId fails the wait in connect at
                                // once, rather than letting it run to the 15 s timeout.
                                subscribed.completeExceptionally(IOException("subscribe failed: ${text.take(120)}"))
                            }
                        }
                    }
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answers the server's close so that onClosed follows.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // Has no effect once subscribed has completed. Before that, it frees connect from
                // its wait straight away.
                subscribed.completeExceptionally(IOException("closed"))
                post { onSocketLost(gen, "Xbox Live", "closed $code") }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                subscribed.completeExceptionally(t)
                post { onSocketLost(gen, "Xbox Live", response?.let { "HTTP ${it.code}" } ?: t.message) }
            }
        })
    }

    /**
     * Runs on the worker. Events from a replaced socket are dropped by the generation check.
     */
    private fun onRtaEvent(gen: Int, data: JSONObject) {
        if (gen != generation || stopped) return
        if (data.optString("NotificationType") == "IncomingFriendRequestCountChanged") {
            safely("accept friend requests") { acceptFriendRequests() }
        }
        // ncid/shoulderTaps mean the session document changed, e.g. a new member appeared.
        if (published && (data.has("ncid") || data.has("shoulderTaps"))) {
            safely("update the session") { updateNonces() }
        }
    }

    // ---- Minecraft signaling: the WebRTC offer/answer wrapper ----

    private fun openSignaling(gen: Int, tok: XboxAuth.Tokens, ready: CompletableFuture<Unit>): WebSocket {
        // This socket authenticates with the Minecraft token. Each connection sends fresh session
        // and request ids.
        val request = Request.Builder()
            .url(SIGNALING_URL)
            .header("Authorization", tok.minecraft)
            .header("User-Agent", "libHttpClient/1.0.0.0")
            .header("session-id", UUID.randomUUID().toString())
            .header("request-id", UUID.randomUUID().toString())
            .build()
        // Used as the id of the first call, so its reply can be picked out of the stream.
        val turnAuth = UUID.randomUUID().toString()

        return Net.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // The reply to this call tells whether the socket is ready.
                ws.send(rpc("Signaling_TurnAuth_v1_0", JSONObject(), turnAuth))
                // pingTask is assigned on the worker, the same thread as closePeers, so it is
                // always cancelled with its socket. If a reconnect has already happened, no ping
                // is started. The first ping goes out after 30 s, then 50 s after each one ends.
                post {
                    if (gen == generation) pingTask = worker.scheduleWithFixedDelay(
                        { ws.send(rpc("System_Ping_v1_0", JSONObject(), UUID.randomUUID().toString())) },
                        30, 50, TimeUnit.SECONDS,
                    )
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                val frame = try { JSONObject(text) } catch (_: JSONException) { return }
                when {
                    // Frames with a method are calls from the service. Everything else is a reply
                    // to one of our calls, matched by id.
                    frame.has("method") -> onRpcRequest(ws, frame)
                    frame.optString("id") == turnAuth -> {
                        val error = frame.optJSONObject("error")
                        if (error == null) ready.complete(Unit)
                        else ready.completeExceptionally(
                            IOException(error.optString("message", error.toString()))
                        )
                    }
                    else -> frame.optJSONObject("error")?.let {
                        // Errors in replies to other calls, such as pings or sends, are only
                        // logged.
                        EventLog.add("Xbox signaling error: ${it.optString("message").take(160)}")
                    }
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                ready.completeExceptionally(IOException("closed"))
                post { onSocketLost(gen, "Minecraft signaling", "closed $code") }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                ready.completeExceptionally(t)
                post { onSocketLost(gen, "Minecraft signaling", response?.let { "HTTP ${it.code}" } ?: t.message) }
            }
        })
    }

    /**
     * Runs on the OkHttp reader thread. The id is kept as the raw JSON value, string or number, so
     * the acknowledgement echoes it exactly.
     */
    private fun onRpcRequest(ws: WebSocket, frame: JSONObject) {
        val id = frame.opt("id")
        when (frame.optString("method")) {
            // Calls are acknowledged with their own id.
            "Signaling_ReceiveMessage_v1_0" -> {
                if (id != null) ws.send(rpcResult(id))
                val params = frame.opt("params")
                if (params is JSONArray) {
                    // A batch of messages arrives as an array and a single one as an object.
                    // Entries that are not objects are skipped.
                    for (i in 0 until params.length()) params.optJSONObject(i)?.let { onClientMessage(ws, it) }
                } else if (params is JSONObject) {
                    onClientMessage(ws, params)
                }
            }
            "System_Ping_v1_0", "System_Pong_v1_0" -> id?.let { ws.send(rpcResult(it)) }
        }
    }

    /**
     * A delivery notice goes back to the sender for every message with a sender, even when the
     * message body isn't a WebRTC signal or doesn't parse. It echoes the message's Id, or a random
     * one if the Id is missing.
     */
    private fun onClientMessage(ws: WebSocket, message: JSONObject) {
        val from = message.optString("From")
        if (from.isEmpty()) return
        // Confirm delivery to the sender.
        val notice = JSONObject()
            .put(
                "params",
                JSONObject().put("messageId", message.optString("Id", UUID.randomUUID().toString())),
            )
            .put("jsonrpc", "2.0")
            .put("method", "Signaling_DeliveryNotification_V1_0")
        ws.send(rpc("Signaling_SendClientMessage_v1_0", sendParams(from, notice.toString()), UUID.randomUUID().toString()))

        val inner = try { JSONObject(message.optString("Message")) } catch (_: JSONException) { return }
        if (inner.optString("method") == "Signaling_WebRtc_v1_0") {
            val text = inner.optJSONObject("params")?.optString("message") ?: ""
            // Parsing moves to the signals thread, the only one that touches pending and the
            // gather timers.
            if (text.isNotEmpty()) post(signals) { onSignal(from, text) }
        }
    }

    /** Sends raw WebRTC signaling text to a peer. */
    private fun sendSignal(to: String, text: String) {
        // Called from relay threads. The NetherNet ID is sent as an unsigned decimal string.
        val inner = JSONObject()
            .put(
                "params",
                JSONObject()
                    .put("netherNetId", java.lang.Long.toUnsignedString(netherNetId))
                    .put("message", text),
            )
            .put("jsonrpc", "2.0")
            .put("method", "Signaling_WebRtc_v1_0")
        // Reads the volatile field once. If a reconnect has dropped the socket, the caller gets an
        // IOException and only logs it.
        val ws = signaling ?: throw IOException("signaling isn't connected")
        ws.send(rpc("Signaling_SendClientMessage_v1_0", sendParams(to, inner.toString()), UUID.randomUUID().toString()))
    }

    /** Handles one signal from a peer; its connection id must be printable ASCII. */
    private fun onSignal(from: String, text: String) {
        // A signal has the form "VERB connectionId rest". The limit of 3 keeps an SDP or candidate
        // that contains spaces in one piece. Example: "CANDIDATEADD 42 candidate:1 1 udp ..."
        // splits into ["CANDIDATEADD", "42", "candidate:1 1 udp ..."].
        val parts = text.split(" ", limit = 3)
        if (parts.size < 2 || parts[1].isEmpty()) return
        val connectionId = parts[1]
        // Rejects ids that contain spaces, control characters or anything outside printable ASCII.
        if (!connectionId.all { it.code in 0x21..0x7e }) return
        val arg = parts.getOrElse(2) { "" }

        when (parts[0]) {
            // Hold the offer until its candidates stop arriving.
            "CONNECTREQUEST" -> {
                val offer = PendingOffer(from, connectionId, arg)
                // A repeated CONNECTREQUEST for the same id replaces the earlier offer and cancels
                // its timers.
                pending.put(connectionId, offer)?.cancel()
                // A 3 s cap so a peer that stops mid-gather cannot leave it pending.
                offer.maxTimer = signals.schedule({ flush(offer) }, GATHER_MAX_MS, TimeUnit.MILLISECONDS)
                // The quiet timer restarts with every candidate, and whichever timer fires first
                // flushes the offer. Example: candidates at 0.2 s and 0.6 s flush at 1.1 s; a
                // candidate every 0.4 s without end flushes at 3 s.
                offer.quietTimer = signals.schedule({ flush(offer) }, GATHER_QUIET_MS, TimeUnit.MILLISECONDS)
            }
            "CANDIDATEADD" -> pending[connectionId]?.let {
                it.candidates += arg
                it.quietTimer?.cancel(false)
                it.quietTimer = signals.schedule({ flush(it) }, GATHER_QUIET_MS, TimeUnit.MILLISECONDS)
            }
            "CONNECTERROR" -> pending.remove(connectionId)?.let {
                it.cancel()
                activity("A friend's game gave up joining (error ${arg.trim()}).")
            }
        }
    }

    private fun flush(offer: PendingOffer) {
        // remove(key, value) succeeds only while this exact offer is still pending. The second
        // timer, or an offer that was replaced, therefore does nothing.
        if (!pending.remove(offer.connectionId, offer)) return  // already flushed
        offer.cancel()
        // A copy is taken because the list belongs to the signals thread, while the relay reads it
        // on another.
        val candidates = offer.candidates.toList()
        post(relays) { relay(offer, candidates) }
    }

    /** Hands a join to the NetherNet server and sends the answer (or a failure) back. */
    private fun relay(offer: PendingOffer, candidates: List<String>) {
        // Runs on the relays pool, because server.join blocks until the server answers. The
        // gamertag is read from the offer's SDP when it is there.
        val who = NetherNetServer.gamertagOf(offer.sdp) ?: "A friend"
        activity("$who is joining through Xbox…")

        // The connection id is used as given only if it is an unsigned 64-bit
        // decimal; otherwise a random one is used.
        // Example: "12345" is used as given. "18446744073709551616" has 20 digits but equals 2^64,
        // so it and any non-digit id get a random unsigned value instead. The reply always echoes
        // the peer's original id.
        val connectId = offer.connectionId.takeIf {
            it.length in 1..20 &&
                it.all(Char::isDigit) &&
                BigInteger(it) < ULONG_LIMIT
        } ?: java.lang.Long.toUnsignedString(Random.nextLong())

        val reply = when (val result = server.join(connectId, offer.sdp, candidates, true)) {
            is NetherNetServer.JoinResult.Answer -> {
                update { it.copy(joins = it.joins + 1, activity = "$who's join was accepted; their game now connects to the server.") }
                EventLog.add("Xbox: passed $who's join to the server")
                // Echo the peer's own connection id.
                "CONNECTRESPONSE ${offer.connectionId} ${result.sdp}"
            }
            is NetherNetServer.JoinResult.Refused -> {
                // The server's own error code is preferred; failing that, the HTTP status is
                // shown.
                val code = result.errorCode?.let { "error $it" } ?: "HTTP ${result.httpCode}"
                activity("The server turned $who's join down ($code).")
                "CONNECTERROR ${offer.connectionId} ${result.errorCode ?: ERROR_CONNECT_REQUEST}"
            }
            is NetherNetServer.JoinResult.Unreachable -> {
                activity("Couldn't reach the server for $who's join: ${result.message}")
                "CONNECTERROR ${offer.connectionId} $ERROR_SERVER_NOT_FOUND"
            }
        }
        try {
            sendSignal(offer.from, reply)
        } catch (e: IOException) {
            EventLog.add("Xbox: couldn't answer $who: ${e.message}")
        }
    }

    // ---- session directory: what makes us appear under the Friends tab ----

    private fun sessionUrl(id: String = sessionId) =
        "https://sessiondirectory.xboxlive.com/serviceconfigs/$SCID/sessionTemplates/" +
            "$TEMPLATE/sessions/$id"

    /** The session's custom properties. */
    private fun custom(): JSONObject {
        // Only called after sign-in has set tokens. Example: a status without players or
        // maxPlayers gives 1 member and a maximum of 10. With 12 players and a maximum of 10, the
        // maximum is raised to 13, so the published maximum always exceeds the member count.
        val tok = tokens!!
        val status = server.status ?: JSONObject()
        val players = status.optInt("players").coerceAtLeast(1)
        val maxPlayers = status.optInt("maxPlayers", 10).coerceAtLeast(players + 1)
        val motd = NetherNetServer.stripColours(status.optString("name"))

        // Tells joining games to reach us through signaling, using our NetherNet ID and the
        // account's pmid.
        val connection = JSONObject()
            .put("ConnectionType", CONNECTION_TYPE_JSON_RPC)
            .put("HostIpAddress", "")
            .put("HostPort", 0)
            .put("NetherNetId", netherNetId)
            .put("PmsgId", tok.pmid)

        // The result is compared as a string by refreshSession, so any change in the server's
        // status leads to a rewrite.
        return JSONObject()
            .put("BroadcastSetting", 3)
            .put("CrossPlayDisabled", false)
            .put("Joinability", "joinable_by_friends")
            .put("LanGame", false)
            .put("MaxMemberCount", maxPlayers)
            .put("MemberCount", players)
            .put("OnlineCrossPlatformGame", true)
            .put("SupportedConnections", JSONArray().put(connection))
            .put("TitleId", 0)
            .put("TransportLayer", 2)
            .put("levelId", "level")
            .put("hostName", serverName)
            .put("ownerId", tok.xuid)
            .put("rakNetGUID", "")
            .put("worldName", motd.ifEmpty { serverName })
            .put(
                "worldType",
                GAME_MODES.getOrElse(status.optInt("gameType")) { "Survival" },
            )
            .put("protocol", status.optInt("protocol"))
            .put("version", status.optString("version", XboxAuth.DEFAULT_GAME_VERSION))
            .put("isEditorWorld", false)
            .put("isHardcore", false)
            .put("nonces", JSONObject(nonces.toMap()))
    }

    /**
     * Makes us the session's only written member. Our xuid, the RTA connection and a subscription
     * to every change type are bound to the member, so the RTA socket hears when others join.
     * Reading and joining are limited to followed users.
     */
    private fun sessionDocument(custom: JSONObject): JSONObject {
        val tok = tokens!!
        return JSONObject()
            .put(
                "members",
                JSONObject().put(
                    "me",
                    JSONObject()
                        .put("constants", JSONObject().put("system", JSONObject().put("xuid", tok.xuid).put("initialize", true)))
                        .put(
                            "properties",
                            JSONObject().put(
                                "system",
                                JSONObject()
                                    .put("active", true)
                                    .put("connection", connectionId)
                                    .put(
                                        "subscription",
                                        JSONObject()
                                            .put("id", subscriptionId)
                                            .put("changeTypes", JSONArray().put("everything")),
                                    ),
                            ),
                        ),
                ),
            )
            .put(
                "properties",
                JSONObject()
                    .put("system", JSONObject().put("joinRestriction", "followed").put("readRestriction", "followed").put("closed", false))
                    .put("custom", custom),
            )
    }

    /**
     * The session must exist before the handle that points at it. Both steps throw IOException on
     * failure.
     */
    private fun publish() {
        putSession()
        // Then post the activity handle that points at the session.
        xbox(Request.Builder()
            .url("https://sessiondirectory.xboxlive.com/handles")
            .header("x-xbl-contract-version", "107")
            .post(Net.jsonBody(handle("activity"))))
            .let { if (!it.ok) throw IOException("activity handle: HTTP ${it.code} ${it.body.take(160)}") }
    }

    /** @param invited the invited xuid, for invite handles. */
    private fun handle(type: String, invited: String? = null): JSONObject {
        // The handle points at the current sessionId, so after rotation new handles name the new
        // session.
        val handle = JSONObject()
            .put("version", 1)
            .put("type", type)
            .put("sessionRef", JSONObject().put("scid", SCID).put("templateName", TEMPLATE).put("name", sessionId))
        invited?.let {
            handle.put("invitedXuid", it)
            handle.put("inviteAttributes", JSONObject().put("titleId", MINECRAFT_TITLE_ID))
        }
        return handle
    }

    /**
     * Throws on a non-2xx reply without updating lastCustom or lastPut, so the next refresh tries
     * again. A reply listing ROTATE_MEMBER_COUNT members or more moves to a new session; the write
     * there lists only us, so it does not rotate again.
     */
    private fun putSession() {
        val custom = custom()
        xbox(
            Request.Builder()
                .url(sessionUrl())
                .header("x-xbl-contract-version", "107")
                .put(Net.jsonBody(sessionDocument(custom))),
        ).let {
            if (!it.ok) throw IOException("session: HTTP ${it.code} ${it.body.take(160)}")
            lastCustom = custom.toString()
            lastPut = System.currentTimeMillis()
            if ((it.json().optJSONObject("members")?.length() ?: 0) >= ROTATE_MEMBER_COUNT) rotateSession()
        }
    }

    /** Runs every 30 s; writes only when the custom properties changed or the
     *  last write is more than five minutes old. */
    private fun refreshSession() {
        // Example: a player joining changes MemberCount, so the next 30 s tick writes at once.
        // Otherwise the same document is rewritten only once five minutes have passed.
        if (!published) return
        if (custom().toString() != lastCustom || System.currentTimeMillis() - lastPut > SESSION_REFRESH_MAX_MS) {
            putSession()
        }
    }

    /**
     * Reads the session's members, gives each new one a nonce and drops the
     * nonces of those who left, then writes the session if anything changed.
     */
    private fun updateNonces() {
        // Triggered by RTA change events on the worker. Read failures propagate to safely in
        // onRtaEvent.
        val response = xbox(Request.Builder().url(sessionUrl()).header("x-xbl-contract-version", "107"))
        if (!response.ok) throw IOException("read session: HTTP ${response.code}")
        val members = response.json().optJSONObject("members") ?: return
        val own = tokens!!.xuid

        val present = HashMap<String, String>()
        for (key in members.keys()) {
            val member = members.optJSONObject(key) ?: continue
            val xuid = member.optJSONObject("constants")?.optJSONObject("system")?.optString("xuid").orEmpty()
            // Our own entry is skipped. A member without a gamertag is shown as "A friend".
            if (xuid.isNotEmpty() && xuid != own) present[xuid] = member.optString("gamertag", "A friend")
        }

        // retainAll returns true when any nonce was dropped, which counts as a change.
        var changed = nonces.keys.retainAll(present.keys)
        knownMembers.retainAll(present.keys)
        for ((xuid, gamertag) in present) {
            if (nonces[xuid] == null) {
                // A fresh random 64-bit nonce for each new member.
                nonces[xuid] = Random.nextBytes(8).joinToString("") { "%02x".format(it) }
                changed = true
            }
            // add is true only for a xuid that is not yet known, so each arrival is announced once
            // per session.
            if (knownMembers.add(xuid)) activity("$gamertag opened the game from their Friends tab…")
        }

        if (changed) {
            putSession()
        } else if (members.length() >= ROTATE_MEMBER_COUNT) {
            rotateSession()
        }
    }

    /**
     * Moves to a fresh session once the current one has [ROTATE_MEMBER_COUNT]
     * members, and closes the old one 30 s later.
     */
    private fun rotateSession() {
        // Nonces and known members belong to the old session's members, so both are cleared. An
        // IOException from publish propagates, and the old session's closing is then not
        // scheduled.
        val old = sessionId
        sessionId = UUID.randomUUID().toString()
        nonces.clear()
        knownMembers.clear()
        EventLog.add("Xbox: session nearly full, moving to a new one")
        publish()

        val gen = generation
        // The old session is closed 30 s later. The captured generation skips the close if a
        // reconnect or stop comes first.
        later(gen, 30) {
            xbox(
                Request.Builder()
                    .url(sessionUrl(old))
                    .header("x-xbl-contract-version", "107")
                    .put(
                        Net.jsonBody(
                            JSONObject().put(
                                "properties",
                                JSONObject().put(
                                    "system",
                                    JSONObject()
                                        .put("joinRestriction", "followed")
                                        .put("readRestriction", "followed")
                                        .put("closed", true),
                                ),
                            ),
                        ),
                    ),
            )
        }
    }

    /**
     * Writing null for our member entry removes us from the session.
     */
    private fun leaveSession() {
        xbox(
            Request.Builder()
                .url(sessionUrl())
                .header("x-xbl-contract-version", "107")
                .put(Net.jsonBody(JSONObject().put("members", JSONObject().put("me", JSONObject.NULL)))),
        )
    }

    /**
     * Reschedules itself after each heartbeat, so the loop ends once the generation changes.
     * Example: X-Heartbeat-After "30" waits 60 s, "900" waits 600 s, and a missing or non-numeric
     * header waits 300 s.
     */
    private fun updatePresence(gen: Int) {
        if (gen != generation || stopped) return
        val tok = tokens ?: return
        val response = try {
            xbox(
                Request.Builder()
                    .url("https://userpresence.xboxlive.com/users/xuid(${tok.xuid})/devices/current/titles/current")
                    .header("x-xbl-contract-version", "3")
                    .post(Net.jsonBody(JSONObject().put("state", "active"))),
            )
        } catch (e: IOException) {
            // A failed heartbeat is tried again after the default wait; safely logs the error.
            later(gen, 300) { updatePresence(gen) }
            throw e
        }
        // Follow the heartbeat hint, kept within 60-600 s, defaulting to 300 s.
        val after = response.headers["X-Heartbeat-After"]?.toLongOrNull() ?: 300
        later(gen, after.coerceIn(60, 600)) { updatePresence(gen) }
    }

    // ---- friend requests ----

    private fun acceptFriendRequests() {
        // Called on the worker from connect, from RTA friend-request events and from the 60 s
        // poll. Failures propagate to safely.
        val response = xbox(
            Request.Builder()
                .url("https://peoplehub.xboxlive.com/users/me/people/friendrequests(received)")
                .header("x-xbl-contract-version", "7")
                .header("Accept-Language", "en-US"),
        )
        if (!response.ok) throw IOException("friend requests: HTTP ${response.code}")
        val people = response.json().optJSONArray("people") ?: return

        for (i in 0 until people.length()) {
            val person = people.optJSONObject(i) ?: continue
            val xuid = person.optString("xuid")
            if (xuid.isEmpty()) continue
            // xuids whose bits from 52 up equal 1 are skipped.
            if (((xuid.toLongOrNull() ?: 0) shr 52) == 1L) continue
            // Stops at the first rate-limited request. The rest wait for a later poll after
            // friendRetryAt.
            if (!addFriend(xuid, person.optString("gamertag", xuid))) return
        }
    }

    /** @return false when rate-limited, to stop accepting for now. */
    private fun addFriend(xuid: String, gamertag: String): Boolean {
        // A PUT with an empty body and no content type adds the user as a friend, which accepts
        // the request.
        val response = xbox(
            Request.Builder()
                .url("https://social.xboxlive.com/users/me/people/friends/v2/xuid($xuid)")
                .put(ByteArray(0).toRequestBody(null)),
        )
        if (response.ok) {
            // An empty reply with a 2xx counts as success.
            if (response.body.isNotEmpty() && !response.json().optBoolean("isFriend", true)) return true
            // Reached when the reply is empty or its isFriend is anything but false. A reply with
            // isFriend false returns true without counting or inviting.
            update { it.copy(friendsAdded = it.friendsAdded + 1, activity = "Accepted $gamertag's friend request.") }
            EventLog.add("Xbox: accepted $gamertag's friend request")
            // Invite the new friend to the session.
            safely("invite $gamertag") {
                // The invite's result is not checked. Only an exception from it is logged.
                xbox(
                    Request.Builder()
                        .url("https://sessiondirectory.xboxlive.com/handles")
                        .header("x-xbl-contract-version", "107")
                        .post(Net.jsonBody(handle("invite", xuid))),
                )
            }
            return true
        }
        if (response.code == 429) {
            // Retry-After is read as seconds, defaulting to 60. Example: "120" holds off friend
            // requests for 120 000 ms.
            val wait = response.headers["Retry-After"]?.toLongOrNull() ?: 60
            friendRetryAt = System.currentTimeMillis() + wait * 1000
            EventLog.add("Xbox: friend limit reached for now, retrying in ${wait}s")
            return false
        }
        // An error body that isn't JSON gives code 0, which is left out of the log.
        val code = try { JSONObject(response.body).optInt("code") } catch (_: Exception) { 0 }
        EventLog.add(
            "Xbox: couldn't accept $gamertag (HTTP ${response.code}" +
                (if (code != 0) ", code $code" else "") + ")",
        )
        if (code == 1028) activity("The Xbox account's friend list is full (1000).")
        return true
    }

    // ---- plumbing ----

    /** Runs [block], logging I/O and runtime failures instead of letting them escape. */
    private inline fun safely(what: String, block: () -> Unit) {
        // Other Throwables, such as Errors, still propagate.
        try {
            block()
        } catch (e: IOException) {
            EventLog.add("Xbox: couldn't $what: ${e.message}")
        } catch (e: RuntimeException) {
            EventLog.add("Xbox: error trying to $what: $e")
        }
    }

    /** Runs [block] on [executor], the worker by default. Once stopped, only the
     *  worker still takes work; a rejected submit is ignored. */
    private fun post(executor: ExecutorService = worker, block: () -> Unit) {
        // Socket callbacks use this to reach the worker and the signals pool, and flush uses it to
        // reach the relays pool. The stopped check keeps new work off the two executors that stop
        // shuts down at once.
        if (stopped && executor !== worker) return
        try {
            executor.execute { block() }
        } catch (_: RejectedExecutionException) {
            // Shut down between the check and the submit, during stop().
        }
    }

    /**
     * Adds the Xbox Live token to any request. Without tokens it throws IOException, which callers
     * handle like a network failure.
     */
    private fun xbox(builder: Request.Builder): Net.Result {
        val tok = tokens?.xboxLive ?: throw IOException("not signed in")
        return Net.send(builder.header("Authorization", tok).build())
    }

    /**
     * Builds a JSON-RPC 2.0 call for the signaling socket.
     */
    private fun rpc(method: String, params: JSONObject, id: String) =
        JSONObject()
            .put("params", params)
            .put("jsonrpc", "2.0")
            .put("method", method)
            .put("id", id)
            .toString()

    /** An empty result acknowledging the call with [id]. */
    private fun rpcResult(id: Any) =
        JSONObject().put("id", id).put("result", JSONObject.NULL).put("jsonrpc", "2.0").toString()

    /**
     * Each client message gets a fresh messageId.
     */
    private fun sendParams(to: String, message: String) =
        JSONObject().put("toPlayerId", to).put("messageId", UUID.randomUUID().toString()).put("message", message)

    /** A delayed task that is skipped if the connection it was scheduled
     *  against has since been replaced or the share has ended. */
    private fun later(gen: Int, seconds: Long, block: () -> Unit) {
        // The generation and stopped are checked again when the task fires, because either may
        // have changed during the delay.
        if (stopped) return
        if (worker.isShutdown) return
        worker.schedule({ if (gen == generation && !stopped) safely("run a scheduled task", block) }, seconds, TimeUnit.SECONDS)
    }

    private fun every(gen: Int, seconds: Long, block: () -> Unit) {
        // lateinit lets the task cancel itself once its generation has passed. The first run comes
        // only after a full period, by which time task has been assigned.
        lateinit var task: ScheduledFuture<*>
        task = worker.scheduleWithFixedDelay(
            {
                if (gen == generation && !stopped) safely("run a periodic task", block) else task.cancel(false)
            },
            seconds, seconds, TimeUnit.SECONDS,
        )
    }

    /**
     * Turns a CompletableFuture.get failure into text. A timeout becomes "timed out", and an
     * ExecutionException reports its cause's message or, failing that, its type.
     */
    private fun reason(e: Exception) = when (e) {
        is TimeoutException -> "timed out"
        is ExecutionException -> e.cause?.message ?: e.cause?.javaClass?.simpleName ?: "failed"
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun activity(text: String) = update { it.copy(activity = text) }

    /**
     * Synchronized because the worker, signals and relay threads all report state. onChange runs
     * inside the lock, so it sees states in the order they were made.
     */
    @Synchronized
    private fun update(transform: (XboxState) -> XboxState) {
        state = transform(state).also(onChange)
    }

    /** An SDP offer and the candidates gathered for it; touched only from [signals]. */
    private class PendingOffer(val from: String, val connectionId: String, val sdp: String) {
        /**
         * Filled by CANDIDATEADD in arrival order and copied by flush.
         */
        val candidates = ArrayList<String>()
        var quietTimer: ScheduledFuture<*>? = null
        var maxTimer: ScheduledFuture<*>? = null

        fun cancel() {
            quietTimer?.cancel(false)
            maxTimer?.cancel(false)
        }
    }

    companion object {
        // Minecraft's service configuration id.
        private const val SCID = "4fc10100-5f7a-4470-899b-280835760c07"
        private const val MINECRAFT_TITLE_ID = "896928775"
        private const val TEMPLATE = "MinecraftLobby"
        private const val SIGNALING_URL =
            "wss://signal.franchise.minecraft-services.net/ws/v1.0/messaging/connect"

        private const val CONNECTION_TYPE_JSON_RPC = 7
        /**
         * Codes sent in CONNECTERROR replies: one when the server can't be reached, the other when
         * the server refuses without its own code.
         */
        private const val ERROR_SERVER_NOT_FOUND = 1
        private const val ERROR_CONNECT_REQUEST = 6

        // Indexed by the server's gameType; unknown values fall back to Survival.
        private val GAME_MODES = listOf("Survival", "Creative", "Adventure", "Spectator")
        private const val RETRY_FIRST_S = 5L
        private const val RETRY_MAX_S = 300L
        /**
         * Gathering ends after 500 ms without a new candidate, or 3 s after the offer, whichever
         * comes first.
         */
        private const val GATHER_QUIET_MS = 500L
        private const val GATHER_MAX_MS = 3_000L
        private const val SESSION_REFRESH_S = 30L
        /**
         * Five minutes, the longest an unchanged session goes without a rewrite.
         */
        private const val SESSION_REFRESH_MAX_MS = 300_000L
        private const val FRIEND_POLL_S = 60L
        // Sessions with this many members are rotated.
        private const val ROTATE_MEMBER_COUNT = 28

        // Connection ids must be below this to be used as given.
        private val ULONG_LIMIT = BigInteger.ONE.shiftLeft(64)
    }
}
