/*
 * Checks MainActivity's screens under Robolectric through a Compose test rule: the first launch,
 * the server list and its form, the status card and the settings. Persistence is checked by
 * recreating the activity and reading ServerStore and AppSettings directly. The status card is
 * driven by writing RelayStatus, which outlives each test and so is reset afterwards. The tall
 * window keeps every node the tests look for in the layout.
 */
package com.evvoza.app

import android.Manifest
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RelayStatus outlives the test, so it goes back to the default state.
     */
    @After
    fun reset() = RelayStatus.update { RelayState() }

    /**
     * Each field is cleared first because the form may already hold text, such as an edited
     * server's values or the default port.
     */
    private fun fillForm(name: String, host: String, port: String) {
        compose.onNodeWithText("Name").performTextClearance()
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("Host").performTextClearance()
        compose.onNodeWithText("Host").performTextInput(host)
        compose.onNodeWithText("Port").performTextClearance()
        compose.onNodeWithText("Port").performTextInput(port)
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun opensOnTheEmptyServerListWithASleepingSloth() {
        compose.onNodeWithText("Evvoza").assertExists()
        compose.onNodeWithText("Not connected").assertExists()
        compose.onNodeWithContentDescription("Sloth asleep").assertExists()
        compose.onNodeWithText("No servers yet", substring = true).assertExists()
        // The first launch asks for the notification permission and for nothing else.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    @Test
    fun serversAreAddedEditedRemovedAndKept() {
        compose.onNodeWithText("Add server").performClick()
        // A new server's form starts with the port 19132.
        compose.onNodeWithText("19132").assertExists()
        fillForm("Alpha", "alpha.example", "19132")
        compose.onNodeWithText("Add server").performClick()
        fillForm("Beta", "beta.example", "19200")
        // Edit on the first row changes Alpha; Remove on the last row drops Beta.
        compose.onAllNodesWithText("Edit").onFirst().performClick()
        fillForm("Alpha", "alpha2.example", "19133")
        compose.onAllNodesWithText("Remove").onLast().performClick()

        // Recreating the activity shows what was saved rather than what was still on screen.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("alpha2.example:19133").assertExists()
        compose.onNodeWithText("Beta").assertDoesNotExist()
        assertEquals(listOf(Server("Alpha", "alpha2.example", 19133)), ServerStore(compose.activity).load())

        compose.onNodeWithText("Add server").performClick()
        // An empty host and then an out-of-range port are both refused, so the store still holds
        // only Alpha.
        fillForm("Gamma", "", "19132")
        compose.onNodeWithText("Enter the server's host.").assertExists()
        fillForm("Gamma", "gamma.example", "70000")
        compose.onNodeWithText("The port must be a number from 1 to 65535.").assertExists()
        assertEquals(1, ServerStore(compose.activity).load().size)
    }

    @Test
    fun theStatusCardFollowsTheRelay() {
        val server = Server("Mine", "h", 1)
        // Written from another thread and joined, so the card has to pick up an update made off
        // the main thread.
        thread { RelayStatus.update { RelayState(server = server, raknetInfo = "Srv · version 1 · 0/1 players", raknetPings = 2) } }.join()
        compose.onNodeWithText("Connected to Mine").assertExists()
        compose.onNodeWithText("2 pings · 0 consoles · 0 joins").assertExists()
        compose.onNodeWithContentDescription("Sloth giving a thumbs up").assertExists()

        // An error together with an Xbox state changes both the text and the sloth.
        RelayStatus.update { copy(error = "RakNet relay: broken", xbox = XboxState("Signing in to Xbox Live…", joins = 1)) }
        compose.onNodeWithText("RakNet relay: broken").assertExists()
        compose.onNodeWithText("Xbox: Signing in to Xbox Live… (0 friends added, 1 joins)").assertExists()
        compose.onNodeWithContentDescription("Sloth confused").assertExists()
    }

    @Test
    fun settingsKeepEachSwitchAndShowTheVersionAndLog() {
        EventLog.add("Hello from the test")
        compose.onNodeWithText("Settings").performClick()
        // Only Show on LAN is clicked, so the other two switches show their defaults, which are
        // on.
        compose.onNodeWithText("Show on LAN").performClick()
        compose.activityRule.scenario.recreate()

        compose.onNodeWithText("Show on LAN").assertIsOff()
        compose.onNodeWithText("Share with Xbox friends").assertIsOn()
        compose.onNodeWithText("Transfer mode").assertIsOn()
        val settings = AppSettings(compose.activity)
        assertEquals(listOf(true, true, false), listOf(settings.transfer, settings.xbox, settings.lan))
        compose.onNodeWithText("Version 1.0").assertExists()
        val line = EventLog.lines.value.last()
        // Each log line starts with the time as hh:mm:ss and two spaces.
        assert(Regex("""\d\d:\d\d:\d\d  Hello from the test""").matches(line)) { line }
        compose.onNodeWithText(line).assertExists()
    }
}
