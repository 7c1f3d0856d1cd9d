/*
 * STAND-IN for the phone: the start's host part, run in Robolectric. It launches MainActivity as
 * the launcher does, runs each service the app starts the way Android would (Robolectric only
 * records startForegroundService and stopService), prints EventLog lines as they come, saves a
 * screenshot of the screen to target/screenshot.png, and stays up for the seconds given. With a
 * server given, it adds that server on the screen and presses Connect, as a user would; asked to
 * sign in, it first presses Settings and Sign in and waits for the sign-in to finish.
 *
 * Start: mvn -q test -Dtest=AppHost -Dhost.seconds=120 [-Dhost.server=NAME,HOST,PORT]
 *            [-Dhost.signin=true] [-Dhost.selftest=true]
 */
package com.evvoza.stubs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvoza.app.EventLog
import com.evvoza.app.MainActivity
import com.evvoza.app.RelayService
import com.evvoza.app.XboxSignIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w380dp-h800dp-xhdpi")
class AppHost {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<RelayService>? = null
    private var lastLine: String? = null

    @Test
    fun run() {
        val seconds = System.getProperty("host.seconds", "60").toLong()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
            .putExtra("xbox_selftest", System.getProperty("host.selftest") == "true")
        val end = System.currentTimeMillis() + seconds * 1000
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            fun stayUp(done: () -> Boolean) {
                var nextShot = 0L
                while (!done() && System.currentTimeMillis() < end) {
                    pump()
                    if (System.currentTimeMillis() >= nextShot) {
                        scenario.onActivity { screenshot(it) }
                        nextShot = System.currentTimeMillis() + 2000
                    }
                    Thread.sleep(200)
                }
            }
            pump()
            if (System.getProperty("host.signin") == "true") {
                compose.onNodeWithText("Settings").performClick()
                compose.onNodeWithText("Sign in").performClick()
                stayUp { XboxSignIn.gamertag.value != null }
                compose.onNodeWithText("Back").performClick()
            }
            System.getProperty("host.server")?.takeIf { it.isNotBlank() }?.split(",")?.let { (name, host, port) ->
                compose.onNodeWithText("Add server").performClick()
                compose.onNodeWithText("Name").performTextInput(name)
                compose.onNodeWithText("Host").performTextInput(host)
                compose.onNodeWithText("Port").performTextClearance()
                compose.onNodeWithText("Port").performTextInput(port)
                compose.onNodeWithText("Save").performClick()
                compose.onAllNodesWithText("Connect").onLast().performClick()
            }
            stayUp { false }
            scenario.onActivity { screenshot(it) }
        }
        service?.destroy()
        pump()
    }

    /** Lets the app run: the main looper, the services it started or stopped, and the log. */
    private fun pump() {
        compose.waitForIdle()
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedService ?: break
            service = service ?: Robolectric.buildService(RelayService::class.java, started).create()
            service!!.withIntent(started).startCommand(0, 1)
        }
        while (shadow.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        val lines = EventLog.lines.value
        lines.drop(lines.lastIndexOf(lastLine) + 1).forEach { println("EventLog: $it") }
        lastLine = lines.lastOrNull() ?: lastLine
    }

    private fun screenshot(activity: MainActivity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
