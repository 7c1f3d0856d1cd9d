/*
 * Builds the app's single activity. It requests notification permission where needed and loads
 * stored Xbox sign-in state. In debuggable builds it can run an Xbox self-test, then hosts a
 * Compose UI that switches between the server list and settings. Connect and disconnect actions
 * from the list start or stop RelayService with the chosen server.
 */
package com.evvoza.app

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    // The result is not acted on.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request, as do devices that already granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Called before setContent, so it finishes before any screen is composed.
        XboxSignIn.load(this)

        // Debug builds only: an intent extra runs the Xbox auth self-test and logs its result.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            intent.getBooleanExtra("xbox_selftest", false)) {
            val xbox = XboxAuth(this)
            // selfTest runs on a plain background thread, keeping it off the main thread, and its
            // returned text is appended to EventLog.
            thread { EventLog.add(xbox.selfTest()) }
        }
        // One ServerStore is made per activity instance and passed to the list screen.
        val store = ServerStore(this)

        setContent {
            SlothTheme {
                // rememberSaveable keeps the settings or list choice across rotation and activity
                // recreation.
                var showSettings by rememberSaveable { mutableStateOf(false) }
                SlothBackground {
                    if (showSettings) {
                        SettingsScreen(onBack = { showSettings = false })
                    } else {
                        ServerListScreen(
                            store = store,
                            onConnect = { server -> RelayService.start(this@MainActivity, server) },
                            onDisconnect = { RelayService.stop(this@MainActivity) },
                            onOpenSettings = { showSettings = true },
                        )
                    }
                }
            }
        }
    }
}
