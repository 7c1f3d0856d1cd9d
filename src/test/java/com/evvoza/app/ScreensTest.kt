package com.evvoza.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun reset() = RelayStatus.update { RelayState() }

    @Test
    fun statusFollowsRelayStatus() {
        compose.onNodeWithContentDescription("Sloth asleep").assertExists()
        thread { RelayStatus.update { RelayState(server = Server("Mine", "h", 1), raknetInfo = "Srv · version 1 · 0/1 players") } }.join()
        compose.waitForIdle()
        compose.onNodeWithText("Connected to Mine").assertExists()
        compose.onNodeWithContentDescription("Sloth giving a thumbs up").assertExists()
    }
}
