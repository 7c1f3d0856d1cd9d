/*
 * Signs a user in to Microsoft with the OAuth device-code flow and keeps the resulting tokens in
 * one private SharedPreferences file. It then trades those tokens, on demand, for Xbox Live and
 * Minecraft services credentials. The caller first calls requestDeviceCode and shows the code,
 * then calls awaitSignIn, which polls until Microsoft issues access and refresh tokens. After
 * that, tokens() runs the whole chain each time: a cached or refreshed Microsoft access token, a
 * persistent EC device key pair, a device token, SISU user and title tokens, two XSTS tokens, a
 * PlayFab login and a Minecraft session start. Every network call blocks, and signOut wipes all
 * cached state at once.
 */
package com.evvoza.app

import android.content.Context
import androidx.core.content.edit
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Microsoft -> Xbox -> Minecraft sign-in via the Microsoft device-code flow (no in-app
 * WebView, no client secret).
 */
class XboxAuth(context: Context) {

    // Application context so this class can never pin an Activity's window/context.
    private val prefs = context.applicationContext.getSharedPreferences("xbox", Context.MODE_PRIVATE)

    /**
     * True whenever a refresh token is stored, even if the access token has expired;
     * msaAccessToken clears the file on invalid_grant, which turns this false.
     */
    val signedIn: Boolean get() = prefs.contains(KEY_REFRESH)
    /**
     * Written only by tokens(), and only after the whole chain succeeds, so it stays null until
     * the first successful tokens() call after sign-in.
     */
    val gamertag: String? get() = prefs.getString(KEY_GAMERTAG, null)

    fun signOut() {
        // Clears the whole file: Microsoft tokens, cached gamertag and XUID, and also the device
        // id, device key pair and device token. The next tokens() call therefore generates a fresh
        // key pair and device id.
        prefs.edit { clear() }
    }

    /** Asks Microsoft for a short user code; the caller displays it and the verification
     *  URL, then hands the result to [awaitSignIn]. */
    @Throws(IOException::class, JSONException::class)
    fun requestDeviceCode(): DeviceCode {
        val response = Net.send(
            Request.Builder()
                .url("https://login.live.com/oauth20_connect.srf")
                .post(Net.formBody(mapOf(
                    "client_id" to CLIENT_ID,
                    "scope" to SCOPE,
                    "response_type" to "device_code",
                )))
                .build()
        )
        // Only the HTTP status is reported; the response body is not read on failure.
        if (!response.ok) throw XboxAuthException("Microsoft didn't give a sign-in code (HTTP ${response.code}).")
        val json = response.json()
        // Deadlines come from the local clock and fall back to defaults when fields are missing.
        // For example, expires_in 900 gives now + 900000 ms, and interval 5 gives a 5000 ms poll
        // interval.
        return DeviceCode(
            userCode = json.getString("user_code"),
            deviceCode = json.getString("device_code"),
            verificationUri = json.optString("verification_uri", "https://www.microsoft.com/link"),
            expiresAt = System.currentTimeMillis() + json.optLong("expires_in", 900) * 1000,
            intervalMs = json.optLong("interval", 5) * 1000,
        )
    }

    /**
     * Polls until the user enters the code (or cancels / the code expires), then stores the
     * Microsoft tokens. [cancelled] returns true to stop polling. Blocking -- call off-main.
     * Returns true on success, false if the user cancelled.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun awaitSignIn(code: DeviceCode, cancelled: () -> Boolean): Boolean {
        // A local copy, so slow_down lengthens the interval for this call only and never changes
        // the DeviceCode.
        var intervalMs = code.intervalMs
        // The sleep comes before each request, so the first poll happens one interval after the
        // call starts.
        while (System.currentTimeMillis() < code.expiresAt) {
            Thread.sleep(intervalMs)
            // Cancellation is checked only after a sleep, so it can take effect up to one interval
            // late; it returns false rather than throwing.
            if (cancelled()) return false
            val response = Net.send(
                Request.Builder()
                    .url(TOKEN_URL)
                    .post(Net.formBody(mapOf(
                        "client_id" to CLIENT_ID,
                        "grant_type" to "device_code",
                        "device_code" to code.deviceCode,
                    )))
                    .build()
            )
            // The body is parsed before the status is checked because error responses carry their
            // error code in JSON; a non-JSON body throws JSONException.
            val json = response.json()
            if (response.ok) {
                // The Microsoft tokens are saved before tokens(null) runs the rest of the chain.
                // If that chain throws, the exception escapes, but signedIn is already true.
                saveMsa(json)
                val t = tokens(null)
                EventLog.add("Signed in to Xbox Live as ${t.gamertag}")
                return true
            }
            // authorization_pending keeps polling unchanged. Each slow_down adds 5 s, so the
            // interval goes 5000, then 10000, then 15000 ms. Any unlisted error stops polling at
            // once.
            when (json.optString("error")) {
                "authorization_pending" -> Unit
                "slow_down" -> intervalMs += 5000
                "access_denied", "authorization_declined" ->
                    throw XboxAuthException("Sign-in was cancelled on the Microsoft page.")
                "expired_token" ->
                    throw XboxAuthException("The sign-in code expired. Tap Sign in to get a new one.")
                else ->
                    throw XboxAuthException("Microsoft sign-in failed: ${json.optString("error_description", json.optString("error"))}")
            }
        }
        // Reached when the deadline passes while the server still answers authorization_pending or
        // slow_down.
        throw XboxAuthException("The sign-in code expired. Tap Sign in to get a new one.")
    }

    /** A fresh Minecraft bearer token + identity, refreshing whatever needs refreshing.
     *  Throws XboxAuthException flagged for a new sign-in when the Microsoft sign-in is gone. */
    @Throws(IOException::class, JSONException::class)
    fun tokens(gameVersion: String?): Tokens {
        // The true flag marks this as needing a new sign-in rather than a transient failure.
        if (!signedIn) throw XboxAuthException("Not signed in to Xbox Live.", true)

        // deviceKeys must run before deviceToken, because generating a new key pair removes the
        // cached device token so it is re-issued for the new key.
        val msAccess = msaAccessToken()
        val key = deviceKeys()
        val deviceToken = deviceToken(key)
        // The SISU request carries the Microsoft token with a "t=" prefix, the device token, and a
        // proof key for the same key pair that signs the request.
        val sisu = JSONObject()
            .put("AppId", CLIENT_ID)
            .put("AccessToken", "t=$msAccess")
            .put("DeviceToken", deviceToken)
            .put("Sandbox", "RETAIL")
            .put("UseModernGamertag", true)
            .put("RelyingParty", "https://multiplayer.minecraft.net/")
            .put("ProofKey", proofKey(key.public as ECPublicKey))
        // Signed with the device key; contractVersion null leaves out the x-xbl-contract-version
        // header for this endpoint.
        val sisuResponse = signedPost("https://sisu.xboxlive.com/authorize", sisu, key, contractVersion = null)
        if (!sisuResponse.ok) throw xboxError(sisuResponse, "Xbox sign-in (SISU)")
        val sisuJson = sisuResponse.json()
        val userToken = sisuJson.getJSONObject("UserToken").getString("Token")
        val titleToken = sisuJson.getJSONObject("TitleToken").getString("Token")

        // Both XSTS tokens are built from the same device, user and title tokens but for different
        // relying parties. The first supplies identity claims and the returned Xbox Live header;
        // the second is only passed to PlayFab.
        val xbl = xsts("http://xboxlive.com", deviceToken, userToken, titleToken)
        val minecraftXsts = xsts("https://b980a380.minecraft.playfabapi.com/", deviceToken, userToken, titleToken)

        // optString returns "" for a missing claim; if either claim is empty, the profile lookup
        // replaces both values.
        var xuid = xbl.claims.optString("xid")
        var gamertag = xbl.claims.optString("gtg")
        if (xuid.isEmpty() || gamertag.isEmpty()) {
            val profile = profile(xbl.header)
            xuid = profile.first
            gamertag = profile.second
        }

        // PlayFab login that sends the second XSTS header as XboxToken; its SessionTicket feeds
        // the session start below.
        val playFab = Request.Builder()
            .url("https://20ca2.playfabapi.com/Client/LoginWithXbox")
            .post(Net.jsonBody(JSONObject()
                .put("CreateAccount", true)
                .put("InfoRequestParameters", JSONObject().put("GetPlayerProfile", true).put("GetUserAccountInfo", true))
                .put("TitleId", "20CA2")
                .put("XboxToken", minecraftXsts.header)))
            .build().let(Net::send)
        if (!playFab.ok) {
            // The error text includes at most the first 160 characters of the response body.
            throw XboxAuthException("Minecraft's PlayFab sign-in failed (HTTP ${playFab.code}): ${playFab.body.take(160)}")
        }
        val sessionTicket = playFab.json().getJSONObject("data").getString("SessionTicket")

        // The game version is sent only if it fully matches VERSION, otherwise
        // DEFAULT_GAME_VERSION is used. The device id is the stored UUID with hyphens removed (32
        // hex characters). The memory value works out to 32 × 1024³ = 34359738368.
        val session = Request.Builder()
            .url("https://authorization.franchise.minecraft-services.net/api/v1.0/session/start")
            .post(Net.jsonBody(JSONObject()
                .put("device", JSONObject()
                    .put("applicationType", "MinecraftPE")
                    .put("gameVersion", if (gameVersion != null && VERSION.matches(gameVersion)) gameVersion else DEFAULT_GAME_VERSION)
                    .put("id", deviceId().replace("-", ""))
                    .put("memory", 32L * 1024 * 1024 * 1024)
                    .put("hardwareMemoryTier", 5)
                    .put("platform", "Windows10")
                    .put("playFabTitleId", "20CA2")
                    .put("storePlatform", "uwp.store")
                    .put("type", "Windows10"))
                .put("user", JSONObject()
                    .put("language", "en")
                    .put("languageCode", "en-US")
                    .put("regionCode", "US")
                    .put("token", sessionTicket)
                    .put("tokenType", "PlayFab"))))
            .build().let(Net::send)
        if (!session.ok) {
            throw XboxAuthException("Minecraft services sign-in failed (HTTP ${session.code}): ${session.body.take(160)}")
        }
        val result = session.json().getJSONObject("result")
        val minecraft = result.getString("authorizationHeader")
        // A missing or unparsable validUntil falls back to one hour from now.
        val minecraftExpiry = parseTime(result.optString("validUntil"), System.currentTimeMillis() + 3_600_000)
        // The authorization header has the form "scheme token", so the text after the first space
        // is decoded as a JWT payload. A null payload or missing claim both end as an empty
        // string.
        val pmid = Jose.payload(minecraft.substringAfter(' '))?.optString("pmid").orEmpty()
        if (pmid.isEmpty()) {
            throw XboxAuthException("The Minecraft services token has no player messaging ID.")
        }

        // The identity is cached only after every step has succeeded, so a failed run leaves the
        // previous gamertag and XUID in place.
        prefs.edit { putString(KEY_GAMERTAG, gamertag); putString(KEY_XUID, xuid) }
        // The bundle's expiry is the earlier of the Xbox Live XSTS expiry and the Minecraft
        // session expiry.
        return Tokens(xuid, gamertag, xbl.header, minecraft, pmid, minOf(xbl.expiresAt, minecraftExpiry))
    }

    /** A code to type at [verificationUri] to sign in. */
    data class DeviceCode(
        val userCode: String,
        val deviceCode: String,
        val verificationUri: String,
        val expiresAt: Long,
        val intervalMs: Long,
    )

    /**
     * Result of tokens(): the identity plus two ready-to-use Authorization header values, with
     * expiresAt in epoch milliseconds.
     */
    data class Tokens(
        val xuid: String,
        val gamertag: String,
        val xboxLive: String,     // full "XBL3.0 x=...;..." header
        val minecraft: String,    // Minecraft services authorization header
        val pmid: String,         // player messaging ID from the Minecraft services token
        val expiresAt: Long,
    )

    /**
     * header is "XBL3.0 x=<uhs>;<token>", claims is the first xui display claim, and expiresAt is
     * in epoch milliseconds.
     */
    private class Xsts(val header: String, val claims: JSONObject, val expiresAt: Long)

    // -- Microsoft tokens ------------------------------------------------------------------

    private fun msaAccessToken(): String {
        prefs.getString(KEY_ACCESS, null)?.let {
            // The cached access token is reused only if more than 60 s remain; for example, an
            // expiry 30 s away triggers a refresh.
            if (prefs.getLong(KEY_ACCESS_EXPIRY, 0) > System.currentTimeMillis() + 60_000) return it
        }
        /**
         * Refresh-token grant; it sends an empty refresh token if none is stored.
         */
        val refresh = Net.send(
            Request.Builder()
                .url(TOKEN_URL)
                .post(Net.formBody(mapOf(
                    "client_id" to CLIENT_ID,
                    "scope" to SCOPE,
                    "grant_type" to "refresh_token",
                    "refresh_token" to prefs.getString(KEY_REFRESH, "").orEmpty(),
                )))
                .build()
        )
        val json = refresh.json()
        if (!refresh.ok) {
            // invalid_grant means the refresh token is no longer accepted. signOut then wipes
            // everything, device keys included, and the exception is flagged for a new sign-in.
            if (json.optString("error") == "invalid_grant") {
                signOut()
                throw XboxAuthException("The Microsoft sign-in has expired. Sign in again in Settings.", true)
            }
            throw XboxAuthException("Couldn't refresh the Microsoft sign-in (HTTP ${refresh.code}).")
        }
        saveMsa(json)
        return json.getString("access_token")
    }

    /**
     * Shared by the first sign-in and every refresh. The expiry uses the local clock and defaults
     * to 3600 s.
     */
    private fun saveMsa(json: JSONObject) {
        prefs.edit {
            putString(KEY_ACCESS, json.getString("access_token"))
            putLong(KEY_ACCESS_EXPIRY, System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000)
            val refresh = json.optString("refresh_token")
            // A response without a refresh_token keeps the previously stored one, so signedIn
            // stays true.
            if (refresh.isNotEmpty()) putString(KEY_REFRESH, refresh)
        }
    }

    // -- Xbox / Minecraft API calls --------------------------------------------------------

    private fun xsts(relyingParty: String, deviceToken: String, userToken: String, titleToken: String): Xsts {
        // XSTS authorization with contract version 1; this request is not signed with the device
        // key.
        val response = Request.Builder()
            .url("https://xsts.auth.xboxlive.com/xsts/authorize")
            .header("x-xbl-contract-version", "1")
            .post(Net.jsonBody(JSONObject()
                .put("Properties", JSONObject()
                    .put("SandboxId", "RETAIL")
                    .put("DeviceToken", deviceToken)
                    .put("UserTokens", JSONArray().put(userToken))
                    .put("TitleToken", titleToken))
                .put("RelyingParty", relyingParty)
                .put("TokenType", "JWT")))
            .build()
            .let(Net::send)
        if (!response.ok) throw xboxError(response, "Xbox Live authorization")
        val json = response.json()
        // Only the first xui entry is used; a missing DisplayClaims or an empty array throws
        // JSONException.
        val claims = json.getJSONObject("DisplayClaims").getJSONArray("xui").getJSONObject(0)
        // For example, uhs "abc" with token "T" gives "XBL3.0 x=abc;T", the form used as an
        // Authorization header by profile().
        val header = "XBL3.0 x=${claims.getString("uhs")};${json.getString("Token")}"
        // Falls back to one hour from now when NotAfter is missing or unparsable.
        return Xsts(header, claims, parseTime(json.optString("NotAfter"), System.currentTimeMillis() + 3_600_000))
    }

    /** Read XUID + gamertag from the Xbox profile. */
    private fun profile(xboxLive: String): Pair<String, String> {
        val response = Request.Builder()
            .url("https://profile.xboxlive.com/users/me/profile/settings?settings=Gamertag")
            .header("Authorization", xboxLive)
            .header("x-xbl-contract-version", "3")
            .build()
            .let(Net::send)
        if (!response.ok) throw XboxAuthException("Couldn't read the Xbox profile (HTTP ${response.code}).")
        // Only the first profile user is read. Its id becomes the XUID.
        val user = response.json().getJSONArray("profileUsers").getJSONObject(0)
        val settings = user.getJSONArray("settings")
        // Yields "" if no setting has id "Gamertag".
        val gamertag = (0 until settings.length())
            .map { settings.getJSONObject(it) }
            .firstOrNull { it.optString("id") == "Gamertag" }
            ?.optString("value").orEmpty()
        return user.getString("id") to gamertag
    }

    // -- Xbox device-token keys ------------------------------------------------------------

    private fun deviceId(): String =
        prefs.getString(KEY_DEVICE_ID, null) ?: run {
            // Created lazily on first use and then reused for every device-token and session
            // request until signOut clears it.
            val id = UUID.randomUUID().toString()
            prefs.edit { putString(KEY_DEVICE_ID, id) }
            id
        }

    private fun deviceKeys(): KeyPair {
        val privateDer = prefs.getString(KEY_DEVICE_PRIVATE, null)
        val publicDer = prefs.getString(KEY_DEVICE_PUBLIC, null)
        // Both halves must be stored; if either is missing, a new pair replaces both.
        if (privateDer != null && publicDer != null) {
            val factory = KeyFactory.getInstance("EC")
            // The public key is stored as Base64 X.509 DER and the private key as Base64 PKCS#8
            // DER, matching the encodings written below.
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicDer))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateDer)))
            )
        }
        // A P-256 key, as proofKey and the 32-byte coordinates in signedPost assume.
        val generated = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        prefs.edit {
            putString(KEY_DEVICE_PRIVATE, Base64.getEncoder().encodeToString(generated.private.encoded))
            putString(KEY_DEVICE_PUBLIC, Base64.getEncoder().encodeToString(generated.public.encoded))
            remove(KEY_DEVICE_TOKEN)   // must be re-issued against the new key
        }
        return generated
    }

    private fun deviceToken(key: KeyPair): String {
        prefs.getString(KEY_DEVICE_TOKEN, null)?.let {
            // The cached device token is reused only while more than one hour remains before its
            // stored expiry.
            if (prefs.getLong(KEY_DEVICE_EXPIRY, 0) > System.currentTimeMillis() + 3_600_000) return it
        }
        // The Id is the device UUID wrapped in braces, and the request is signed with the same key
        // its ProofKey describes.
        val response = signedPost(
            "https://device.auth.xboxlive.com/device/authenticate",
            JSONObject()
                .put("Properties", JSONObject()
                    .put("AuthMethod", "ProofOfPossession")
                    .put("Id", "{${deviceId()}}")
                    .put("DeviceType", "Android")
                    .put("ProofKey", proofKey(key.public as ECPublicKey)))
                .put("RelyingParty", "http://auth.xboxlive.com")
                .put("TokenType", "JWT"),
            key,
            contractVersion = "1"
        )
        if (!response.ok) throw xboxError(response, "Xbox device sign-in")
        val json = response.json()
        prefs.edit {
            putString(KEY_DEVICE_TOKEN, json.getString("Token"))
            // Falls back to 24 hours from now when NotAfter is missing or unparsable.
            putLong(KEY_DEVICE_EXPIRY, parseTime(json.optString("NotAfter"), System.currentTimeMillis() + 86_400_000))
        }
        return json.getString("Token")
    }

    /**
     * Drops the cached device token and re-authenticates with the device keypair, without
     * touching Microsoft tokens or the account. Returns a one-line result.
     */
    fun selfTest(): String {
        // Never throws: every Exception becomes a one-line failure message. It may still create a
        // key pair if none is stored.
        return try {
            // Removing the cached token forces deviceToken to make a real network call instead of
            // returning the cache.
            prefs.edit { remove(KEY_DEVICE_TOKEN) }
            val token = deviceToken(deviceKeys())
            "Xbox self-test: device token OK (${token.length} chars)"
        } catch (e: Exception) {
            "Xbox self-test failed: ${e.message}"
        }
    }

    /** A POST signed with the device ProofKey (the ES256 variant Xbox Live requires). */
    private fun signedPost(url: String, body: JSONObject, key: KeyPair, contractVersion: String?): Net.Result {
        // These exact bytes are both signed and sent, so the signature always covers the
        // transmitted body.
        val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)
        val uri = URI.create(url)
        // Epoch seconds are shifted by a fixed offset to the Windows epoch and scaled by
        // 10,000,000 into 100-nanosecond ticks. The integer division drops sub-second precision.
        val windowsTime = (System.currentTimeMillis() / 1000 + 11_644_473_600L) * 10_000_000L

        // The byte blob the signature covers: version, timestamp, method, path+query, and body.
        val hashed = ByteArrayOutputStream()
        // DataOutputStream writes big-endian. The layout is a 4-byte version 1, a zero byte, an
        // 8-byte timestamp, then method, path and an empty field each followed by a zero byte, and
        // finally the body plus a zero byte.
        DataOutputStream(hashed).apply {
            writeInt(1)
            writeByte(0)
            writeLong(windowsTime)
            writeByte(0)
            write("POST".toByteArray(Charsets.UTF_8))
            writeByte(0)
            // rawQuery is appended directly after the path with no "?"; the URLs passed here have
            // no query, so only the path is included.
            write((uri.rawPath + uri.rawQuery.orEmpty()).toByteArray(Charsets.UTF_8))
            writeByte(0)
            writeByte(0)
            write(bodyBytes)
            writeByte(0)
        }

        // The JCA produces a DER-encoded ECDSA signature over the SHA-256 of the blob.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key.private)
            update(hashed.toByteArray())
            sign()
        }

        // The Signature header value: version, timestamp, then the raw r||s.
        val header = ByteArrayOutputStream()
        // The header holds a 4-byte version, an 8-byte timestamp, and r and s each padded to 32
        // bytes. That is 4 + 8 + 64 = 76 bytes before Base64.
        DataOutputStream(header).apply {
            writeInt(1)
            writeLong(windowsTime)
            write(Jose.derToRaw(signature, 32))
        }

        // The timestamp in this header must equal the one that was signed, which is why
        // windowsTime is computed once.
        return Request.Builder()
            .url(url)
            .header("Signature", Base64.getEncoder().encodeToString(header.toByteArray()))
            .post(bodyBytes.toRequestBody(Net.JSON))
            .apply { if (contractVersion != null) header("x-xbl-contract-version", contractVersion) }
            .build()
            .let(Net::send)
    }

    /**
     * Public key as a JWK: x and y are base64url of exactly 32 bytes each.
     */
    private fun proofKey(key: ECPublicKey): JSONObject = JSONObject()
        .put("kty", "EC")
        .put("alg", "ES256")
        .put("crv", "P-256")
        .put("use", "sig")
        .put("x", Jose.b64url(coordinate(key.w.affineX)))
        .put("y", Jose.b64url(coordinate(key.w.affineY)))

    /** A P-256 coordinate as exactly 32 big-endian bytes (BigInteger adds/drops leading zeros). */
    private fun coordinate(value: BigInteger): ByteArray {
        // BigInteger.toByteArray is two's complement. A high top bit adds a leading zero byte (33
        // bytes), which is trimmed to the last 32. A short value, say 31 bytes, is left-padded
        // with zeros to 32.
        val bytes = value.toByteArray()
        val trimmed = if (bytes.size > 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else bytes
        return ByteArray(32 - trimmed.size) + trimmed
    }

    private fun xboxError(response: Net.Result, step: String): XboxAuthException {
        // XErr comes from the JSON body when it parses. Only a non-JSON body falls back to the
        // x-err header, and the value is 0 when neither supplies one.
        val xErr = runCatching { JSONObject(response.body).optLong("XErr") }
            .getOrElse { response.headers["x-err"]?.toLongOrNull() ?: 0L }
        // Known XErr values get account-specific advice; any other value gets a generic message
        // naming the step.
        val message = when (xErr) {
            2148916233L -> "This Microsoft account has no Xbox profile yet. Sign in once at xbox.com to create a gamertag, then try again."
            2148916234L -> "This account hasn't accepted the Xbox terms yet. Sign in once at xbox.com, then try again."
            2148916235L -> "Xbox Live isn't available in this account's country."
            2148916236L, 2148916237L -> "This account needs adult verification at xbox.com first."
            2148916238L -> "This is a child account; it must be added to a Microsoft family first. A spare adult account works best."
            2148916229L -> "This account's parental settings block online play."
            2148916227L -> "This account is banned from Xbox Live."
            else -> "$step failed (HTTP ${response.code}${if (xErr != 0L) ", XErr $xErr" else ""})."
        }
        // Flagged for a new sign-in only on HTTP 401 with no XErr.
        return XboxAuthException(message, response.code == 401 && xErr == 0L)
    }

    /**
     * Parses an ISO-8601 instant into epoch milliseconds; an empty or malformed string returns the
     * fallback.
     */
    private fun parseTime(text: String, fallback: Long): Long =
        runCatching { Instant.parse(text).toEpochMilli() }.getOrDefault(fallback)

    /**
     * Key names for the single preferences file that holds all state; signOut clears every one of
     * them.
     */
    companion object {
        private const val CLIENT_ID = "0000000048183522"
        private const val SCOPE = "service::user.auth.xboxlive.com::MBI_SSL"
        private const val TOKEN_URL = "https://login.live.com/oauth20_token.srf"

        private const val KEY_ACCESS = "access"
        private const val KEY_ACCESS_EXPIRY = "access_expiry"
        private const val KEY_REFRESH = "refresh"
        private const val KEY_GAMERTAG = "gamertag"
        private const val KEY_XUID = "xuid"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_PRIVATE = "device_private"
        private const val KEY_DEVICE_PUBLIC = "device_public"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_DEVICE_EXPIRY = "device_expiry"

        /** Game version sent to Minecraft services when no valid one is given. */
        const val DEFAULT_GAME_VERSION = "1.26.60"
        // Two to four dot-separated numeric parts, matched against the whole string. "1.21"
        // passes, while "1", "1.2.3.4.5" and "1.21-beta" do not.
        private val VERSION = Regex("""\d+(\.\d+){1,3}""")
    }
}
