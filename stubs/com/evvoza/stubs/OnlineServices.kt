/*
 * STAND-IN for Microsoft sign-in, Xbox Live, PlayFab and the game's services, which are not
 * rebuilt here. One HTTPS and WSS server on this machine's port 443 (okhttp3 mockwebserver) answers
 * each address that XboxAuth and XboxShare call, by host and path, with the fields the app reads,
 * made from the requests: the user code it issued (entered at its own link, /link on
 * login.live.com), the gamertag it was started with, the session documents it was sent. Its
 * WebSockets answer the real-time-activity subscription and the signaling TurnAuth call, keep what
 * the app sends to other players, and deliver a friend's join. stubs/hosts points the services'
 * names here and stubs/standins.p12 holds its certificate.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=com.evvoza.stubs.OnlineServicesKt \
 *            -Dexec.args="GAMERTAG [FRIEND_GAMERTAG]"
 * Then enter the code the app shows: curl -k --resolve login.live.com:443:127.0.0.1 \
 *            -d code=CODE https://login.live.com/link   (add -d refuse=1 to turn it down),
 * and type "join" to deliver a friend's join over signaling.
 */
package com.evvoza.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class OnlineServices(val gamertag: String, keyStore: File = File("stubs/standins.p12")) {
    val xuid = "2535" + (gamertag.hashCode().toLong() and 0xFFFFFFFFL).toString().padStart(12, '0')
    private val server = MockWebServer()

    /** Device codes by user code; a code turns approved or refused at the link. */
    private class Code(val device: String, var answer: String? = null)
    private val codes = ConcurrentHashMap<String, Code>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val xstsTokens = ConcurrentHashMap.newKeySet<String>()

    /** When set, the device endpoint fails, as for the self-test's failure line. */
    @Volatile var failDevice = false

    /** The session documents as written, by session name; the handles posted. */
    val sessions = ConcurrentHashMap<String, JSONObject>()
    val handles = CopyOnWriteArrayList<JSONObject>()

    /** Pending friend requests (xuid to gamertag), and the xuids accepted as friends. */
    val friendRequests = ConcurrentHashMap<String, String>()
    val friends = CopyOnWriteArrayList<String>()

    /** What the app sent other players over signaling: (toPlayerId, message). */
    val signalsSent = CopyOnWriteArrayList<Pair<String, String>>()
    private val signalSockets = CopyOnWriteArrayList<WebSocket>()

    init {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                answer(request)
            } catch (e: Exception) {
                json(500, JSONObject().put("error", e.toString()))
            }
        }
    }

    fun start(port: Int = 443): OnlineServices {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.shutdown()

    /** Enters a user code at the link, as the user does in a browser. */
    fun enterCode(userCode: String, refuse: Boolean = false): Boolean {
        val code = codes[userCode.trim().uppercase()] ?: return false
        code.answer = if (refuse) "access_denied" else "approved"
        return true
    }

    /** Delivers a message from [from] to the app over signaling, as the service relays a player's. */
    fun deliver(from: String, message: String) {
        val frame = JSONObject()
            .put("jsonrpc", "2.0")
            .put("method", "Signaling_ReceiveMessage_v1_0")
            .put("id", UUID.randomUUID().toString())
            .put("params", JSONArray().put(JSONObject().put("From", from).put("Id", UUID.randomUUID().toString()).put("Message", message)))
        signalSockets.forEach { it.send(frame.toString()) }
    }

    /** A friend's game joining over WebRTC: its offer, then its candidates. */
    fun deliverJoin(from: String, connectionId: String, offer: String, candidates: List<String>) {
        fun webRtc(text: String) = JSONObject()
            .put("jsonrpc", "2.0")
            .put("method", "Signaling_WebRtc_v1_0")
            .put("params", JSONObject().put("netherNetId", from).put("message", text))
            .toString()
        deliver(from, webRtc("CONNECTREQUEST $connectionId $offer"))
        candidates.forEach { deliver(from, webRtc("CANDIDATEADD $connectionId $it")) }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8()
        log("${request.method} https://$host$path")
        // The device branch below checks only that a Signature header is present, whereas the real
        // Xbox device authentication verifies that signature before it issues a device token.
        return when (host) {
            "login.live.com" -> login(path, form(body))
            "device.auth.xboxlive.com" ->
                if (failDevice || request.getHeader("Signature") == null) json(500, JSONObject())
                else json(200, JSONObject().put("Token", token("device")).put("NotAfter", Instant.now().plusSeconds(86_400).toString()))
            "sisu.xboxlive.com" -> {
                val access = JSONObject(body).getString("AccessToken").removePrefix("t=")
                if (access !in accessTokens) json(401, JSONObject())
                else json(200, JSONObject()
                    .put("UserToken", JSONObject().put("Token", token("user")))
                    .put("TitleToken", JSONObject().put("Token", token("title"))))
            }
            "xsts.auth.xboxlive.com" -> {
                // Here any request gets an XSTS token, whatever its body holds, whereas the real
                // XSTS service issues one only for a valid user token sent to it.
                val xsts = token("xsts").also { xstsTokens += it }
                val claims = JSONObject().put("uhs", UHS).put("xid", xuid).put("gtg", gamertag)
                json(200, JSONObject()
                    .put("Token", xsts)
                    .put("NotAfter", Instant.now().plusSeconds(3600).toString())
                    .put("DisplayClaims", JSONObject().put("xui", JSONArray().put(claims))))
            }
            "20ca2.playfabapi.com" ->
                if (!signedWithXsts(JSONObject(body).optString("XboxToken"))) json(401, JSONObject())
                else json(200, JSONObject().put("data", JSONObject().put("SessionTicket", token("ticket"))))
            "authorization.franchise.minecraft-services.net" -> {
                val claims = JSONObject().put("pmid", "pmid-$xuid").put("xid", xuid)
                val jwt = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray()) + ".c2ln"
                json(200, JSONObject().put("result", JSONObject()
                    .put("authorizationHeader", "MCToken $jwt")
                    .put("validUntil", Instant.now().plusSeconds(3600).toString())))
            }
            "signal.franchise.minecraft-services.net" ->
                MockResponse().withWebSocketUpgrade(signaling(request.getHeader("Authorization").orEmpty()))
            else -> xbox(request, host, path, body)
        }
    }

    private fun login(path: String, form: Map<String, String>): MockResponse = when (path) {
        "/oauth20_connect.srf" -> {
            val userCode = (1..8).map { CODE_LETTERS.random() }.joinToString("")
            val device = token("device-code")
            codes[userCode] = Code(device)
            log("user code $userCode: enter it at https://login.live.com/link")
            json(200, JSONObject()
                .put("user_code", userCode)
                .put("device_code", device)
                .put("verification_uri", "https://login.live.com/link")
                .put("expires_in", 900)
                .put("interval", 1))
        }
        "/oauth20_token.srf" -> when (form["grant_type"]) {
            "device_code" -> {
                val code = codes.values.firstOrNull { it.device == form["device_code"] }
                when (code?.answer) {
                    // Issued codes stay pending or usable here until they are used, whatever
                    // expires_in said, whereas in the OAuth device flow a code stops working once
                    // expires_in seconds have passed.
                    null -> json(400, JSONObject().put("error", if (code == null) "expired_token" else "authorization_pending"))
                    "approved" -> { codes.values.remove(code); msaTokens() }
                    else -> { codes.values.remove(code); json(400, JSONObject().put("error", code.answer)) }
                }
            }
            "refresh_token" ->
                if (refreshTokens.remove(form["refresh_token"])) msaTokens()
                else json(400, JSONObject().put("error", "invalid_grant"))
            else -> json(400, JSONObject().put("error", "unsupported_grant_type"))
        }
        "/link" ->
            if (form["code"] == null) MockResponse().setHeader("Content-Type", "text/html").setBody(LINK_PAGE)
            else if (enterCode(form.getValue("code"), form["refuse"] != null)) MockResponse().setBody("Done. You can return to the app.\n")
            else MockResponse().setResponseCode(404).setBody("That code isn't one we issued.\n")
        else -> json(404, JSONObject())
    }

    private fun msaTokens(): MockResponse {
        val access = token("access").also { accessTokens += it }
        val refresh = token("refresh").also { refreshTokens += it }
        return json(200, JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600))
    }

    /** The Xbox Live services, each reached with the XSTS header the app was given. */
    private fun xbox(request: RecordedRequest, host: String, path: String, body: String): MockResponse {
        if (!signedWithXsts(request.getHeader("Authorization").orEmpty())) return json(401, JSONObject())
        return when {
            host == "rta.xboxlive.com" -> MockResponse().withWebSocketUpgrade(realTimeActivity())
            host == "profile.xboxlive.com" -> json(200, JSONObject().put("profileUsers", JSONArray().put(JSONObject()
                .put("id", xuid)
                .put("settings", JSONArray().put(JSONObject().put("id", "Gamertag").put("value", gamertag))))))
            host == "sessiondirectory.xboxlive.com" && path == "/handles" -> {
                val handle = JSONObject(body).put("id", UUID.randomUUID().toString())
                handles += handle
                log("handle ${handle.optString("type")} -> ${handle.optJSONObject("sessionRef")?.optString("name")}")
                json(201, handle)
            }
            host == "sessiondirectory.xboxlive.com" -> {
                // Sessions are kept by the last path segment alone, so two sessions with the same
                // name under different service configs or templates are one here, unlike the real
                // session directory, where those path parts tell them apart.
                val name = path.substringAfterLast("/sessions/")
                if (request.method == "GET") sessions[name]?.let { json(200, it) } ?: json(404, JSONObject())
                else json(200, writeSession(name, JSONObject(body)))
            }
            host == "userpresence.xboxlive.com" -> MockResponse().setHeader("X-Heartbeat-After", "300")
            host == "peoplehub.xboxlive.com" -> json(200, JSONObject().put("people", JSONArray(
                friendRequests.map { (xuid, tag) -> JSONObject().put("xuid", xuid).put("gamertag", tag) },
            )))
            host == "social.xboxlive.com" && request.method == "PUT" -> {
                val friend = path.substringAfter("xuid(").substringBefore(")")
                friendRequests.remove(friend)
                friends += friend
                log("friend request of $friend accepted")
                MockResponse()
            }
            else -> json(404, JSONObject())
        }
    }

    /** Keeps a session as the app writes it: "me" stands for the caller, null removes a member. */
    private fun writeSession(name: String, write: JSONObject): JSONObject = synchronized(sessions) {
        val session = sessions.getOrPut(name) { JSONObject().put("members", JSONObject()) }
        write.optJSONObject("properties")?.let { session.put("properties", it) }
        val members = session.getJSONObject("members")
        write.optJSONObject("members")?.let { written ->
            for (key in written.keys()) {
                val id = if (key == "me") "0" else key
                if (written.isNull(key)) members.remove(id) else members.put(id, written.getJSONObject(key).put("gamertag", gamertag))
            }
        }
        log("session $name: ${session.optJSONObject("properties")?.optJSONObject("custom")?.optString("hostName")}, ${members.length()} member(s)")
        session
    }

    private fun realTimeActivity() = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONArray(text)
            val payload = if (frame.optInt(1) == 1) JSONObject().put("ConnectionId", UUID.randomUUID().toString()) else JSONObject()
            webSocket.send(JSONArray().put(1).put(frame.optInt(1)).put(0).put(frame.optString(2)).put(payload).toString())
        }
    }

    private fun signaling(authorization: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Only the "MCToken " prefix is checked before the socket is kept, whereas the real
            // signaling service validates the token itself.
            if (!authorization.startsWith("MCToken ")) webSocket.close(4001, "unauthorized") else signalSockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val call = JSONObject(text)
            val result: Any = when (call.optString("method")) {
                "Signaling_TurnAuth_v1_0" -> JSONObject()
                    .put("Username", token("turn"))
                    .put("Password", token("turn-password"))
                    .put("Urls", JSONArray().put("turn:127.0.0.1:3478"))
                "Signaling_SendClientMessage_v1_0" -> {
                    val params = call.getJSONObject("params")
                    signalsSent += params.getString("toPlayerId") to params.getString("message")
                    log("signal to ${params.getString("toPlayerId")}: ${params.getString("message").take(200)}")
                    JSONObject.NULL
                }
                else -> JSONObject.NULL
            }
            if (call.has("id")) webSocket.send(JSONObject().put("jsonrpc", "2.0").put("id", call.get("id")).put("result", result).toString())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            signalSockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            signalSockets -= webSocket
        }
    }

    private fun signedWithXsts(header: String) = header.startsWith("XBL3.0 x=$UHS;") && header.substringAfter(';') in xstsTokens

    private fun log(text: String) = println("online services: $text")

    companion object {
        private val PASSWORD = "standins".toCharArray()
        private const val UHS = "4186281723617213"
        private val CODE_LETTERS = ('A'..'Z') + ('2'..'9')
        private const val LINK_PAGE = "<html><body><form method=\"post\">Code: <input name=\"code\">" +
            "<button>Sign in</button> <button name=\"refuse\" value=\"1\">Refuse</button></form></body></html>"

        private fun token(kind: String) = "$kind-" + UUID.randomUUID().toString().replace("-", "")

        private fun json(code: Int, body: JSONObject) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

        private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
}

fun main(args: Array<String>) {
    val services = OnlineServices(args.getOrElse(0) { "StandInPlayer" }).start()
    args.getOrNull(1)?.let { services.friendRequests["2535000000000042"] = it }
    println("Online services stand-in on https://127.0.0.1:443 as ${services.gamertag}; type \"join\" to deliver a friend's join")
    while (true) {
        val line = readLine() ?: break
        if (line.trim() == "join") {
            services.deliverJoin(
                "2535000000000042", "4242",
                "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=setup:actpass\r\n",
                listOf("candidate:1 1 udp 2130706431 127.0.0.1 50000 typ host"),
            )
        }
    }
    Thread.currentThread().join()
}
