package com.evvoza.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.evvoza.app.Console.Companion.gameServer
import com.evvoza.app.Console.Companion.waitFor
import com.evvoza.stubs.OnlineServices
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class XboxTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var services: OnlineServices

    @Before
    fun startServices() {
        services = OnlineServices("Sloth Fan").start()
    }

    @After
    fun stopServices() {
        // Stops any sign-in still waiting, so it does not run into the next test.
        XboxSignIn.cancel()
        services.stop()
    }

    /** Settings → Sign in, until the code shows. */
    private fun showCode(): XboxAuth.DeviceCode {
        compose.onNodeWithText("Sign in").performClick()
        // Up to 10 seconds for the step to carry a device code.
        compose.waitUntil(10_000) { XboxSignIn.step.value is SignInStep.ShowCode }
        return (XboxSignIn.step.value as SignInStep.ShowCode).code
    }

    /** Enters the code at the link, as the user does in a browser. */
    private fun enter(code: XboxAuth.DeviceCode, refuse: Boolean = false) {
        val form = mapOf("code" to code.userCode) + if (refuse) mapOf("refuse" to "1") else emptyMap()
        assertTrue(Net.send(Request.Builder().url(code.verificationUri).post(Net.formBody(form)).build()).ok)
    }

    @Test
    fun signInShowsTheCodeThenTheGamertagAndSignOutForgetsIt() {
        compose.onNodeWithText("Settings").performClick()
        val code = showCode()
        compose.onNodeWithText(code.userCode).assertExists()
        compose.onNodeWithText("Go to https://login.live.com/link and enter this code:").assertExists()
        enter(code)
        // The gamertag arriving means the whole sign-in finished.
        compose.waitUntil(20_000) { XboxSignIn.gamertag.value != null }
        compose.onNodeWithText("Signed in as Sloth Fan").assertExists()
        assertTrue(EventLog.lines.value.last().endsWith("Signed in to Xbox Live as Sloth Fan"))

        compose.onNodeWithText("Sign out").performClick()
        compose.onNodeWithText("Sign in").assertExists()
        assertFalse(XboxAuth(compose.activity).signedIn)
    }

    @Test
    fun aRefusedCodeFailsAndCancelReturnsToIdle() {
        compose.onNodeWithText("Settings").performClick()
        // Refusing makes the sign-in fail with the Microsoft page message and leaves no sign-in
        // behind.
        enter(showCode(), refuse = true)
        compose.waitUntil(20_000) { XboxSignIn.step.value is SignInStep.Failed }
        compose.onNodeWithText("Sign-in was cancelled on the Microsoft page.").assertExists()
        assertFalse(XboxAuth(compose.activity).signedIn)

        showCode()
        // Cancel while the code is showing goes straight back to Idle.
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(SignInStep.Idle, XboxSignIn.step.value)
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun sharesTheServerWithFriendsAndRelaysTheirJoins() {
        val app = compose.activity.application
        val auth = XboxAuth(app)
        val code = auth.requestDeviceCode()
        services.enterCode(code.userCode)
        assertTrue(auth.awaitSignIn(code) { false })
        // A pending friend request, keyed by its id, that the relay should accept.
        services.friendRequests["2535000000000042"] = "Friend One"
        val standIn = gameServer()
        AppSettings(app).xbox = true
        RelayService.start(app, Server("Sloth Server", "127.0.0.1", standIn.udpPort))
        // As in RelayServiceTest, the recorded start is run by hand.
        val service = Robolectric.buildService(RelayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            val xbox = { RelayStatus.state.value.xbox }
            // Up to 30 seconds for the game to be published and the one friend added.
            waitFor("the published game", 30) { xbox()?.running == true && xbox()?.friendsAdded == 1 }
            val (name, session) = services.sessions.entries.single()
            val custom = session.getJSONObject("properties").getJSONObject("custom")
            assertEquals(listOf("Sloth Server", "StandInWorld", 3, 10), listOf(custom["hostName"], custom["worldName"], custom["MemberCount"], custom["MaxMemberCount"]))
            // The activity handle must point at the same session.
            assertEquals(name, services.handles.first { it.getString("type") == "activity" }.getJSONObject("sessionRef").getString("name"))
            assertEquals(listOf("2535000000000042"), services.friends)

            val offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=setup:actpass\r\n"
            services.deliverJoin("friend-1", "55", offer, listOf("candidate:1 1 udp 1 10.0.0.9 6000 typ host"))
            waitFor("the answer", 15) { services.signalsSent.any { it.second.contains("CONNECTRESPONSE") } }
            val (to, message) = services.signalsSent.first { it.second.contains("CONNECTRESPONSE") }
            assertEquals("friend-1", to)
            val answer = JSONObject(message).getJSONObject("params").getString("message")
            assertTrue(answer, answer.startsWith("CONNECTRESPONSE 55 v=0"))
            assertTrue(answer, answer.contains("a=candidate:1 1 udp 2130706431 127.0.0.1 ${standIn.udpPort} typ host"))
            assertTrue(standIn.offers["55"]!!.contains("a=candidate:1 1 udp 1 10.0.0.9 6000 typ host"))
            waitFor("the join") { xbox()?.joins == 1 }
        } finally {
            RelayService.stop(app)
            service.destroy()
            standIn.stop()
        }
    }

    @Test
    fun theSelfTestLogsTheDeviceToken() {
        fun selfTest(): String {
            // Remembers the last line, so the wait below ends only on a new self-test line.
            val before = EventLog.lines.value.lastOrNull()
            val launch = Intent(compose.activity, MainActivity::class.java).putExtra("xbox_selftest", true)
            ActivityScenario.launch<MainActivity>(launch).use {
                waitFor("the self-test") { EventLog.lines.value.lastOrNull().let { it != before && it?.contains("Xbox self-test") == true } }
            }
            return EventLog.lines.value.last()
        }
        val ok = selfTest()
        assertTrue(ok, Regex(""".*Xbox self-test: device token OK \(\d+ chars\)""").matches(ok))
        services.failDevice = true
        assertTrue(selfTest().endsWith("Xbox self-test failed: Xbox device sign-in failed (HTTP 500)."))
    }
}
