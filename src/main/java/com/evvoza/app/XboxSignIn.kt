/*
 * Runs a device-code sign-in on a background thread and publishes its progress and the signed-in
 * gamertag as state flows for observers. load seeds the gamertag from stored auth. start requests
 * a code, shows it, then polls until sign-in finishes. cancel and signOut invalidate running
 * attempts through the shared counter, which the background thread checks against its own captured
 * number before it publishes.
 */
package com.evvoza.app

import android.content.Context
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object XboxSignIn {
    private val _step = MutableStateFlow<SignInStep>(SignInStep.Idle)
    val step: StateFlow<SignInStep> = _step.asStateFlow()

    // the signed-in gamertag (or a generic label), or null when signed out
    private val _gamertag = MutableStateFlow<String?>(null)
    val gamertag: StateFlow<String?> = _gamertag.asStateFlow()

    /**
     * Written by callers and read by the background thread; volatile makes each new value visible
     * to the thread's checks.
     */
    @Volatile private var attempt = 0

    fun load(context: Context) {
        val auth = XboxAuth(context)
        // A signed-in account with no stored gamertag shows the generic label, so signed-in state
        // is never null.
        _gamertag.value = if (auth.signedIn) auth.gamertag ?: "your account" else null
    }

    //Start (or restart) a sign-in. bumping attempt makes any older background poll stop reporting back.
    fun start(context: Context) {
        val app = context.applicationContext
        val mine = ++attempt
        _step.value = SignInStep.Working
        thread(name = "xbox-sign-in", isDaemon = true) {
            val auth = XboxAuth(app)
            try {
                val prompt = auth.requestDeviceCode()
                // A cancel or a newer start during the code request discards this result and
                // leaves the step untouched.
                if (mine != attempt) return@thread
                _step.value = SignInStep.ShowCode(prompt)
                // poll until the user finishes signing in or a newer attempt supersedes this one
                val ok = auth.awaitSignIn(prompt) { mine != attempt }
                if (ok && mine == attempt) {
                    _gamertag.value = auth.gamertag ?: "your account"
                    _step.value = SignInStep.Idle
                }
            } catch (e: Exception) {
                // signed in but no gamertag recorded: roll the half-finished sign-in back
                if (auth.signedIn && _gamertag.value == null) auth.signOut()
                if (mine == attempt) {
                    EventLog.add("Xbox sign-in failed: ${e.message}")
                    // Auth errors pass their own message through; anything else becomes a network
                    // error that falls back to the exception class name when there is no message.
                    val msg = if (e is XboxAuthException) {
                        e.message ?: ""
                    } else {
                        "Network error: ${e.message ?: e.javaClass.simpleName}"
                    }
                    _step.value = SignInStep.Failed(msg)
                }
            }
        }
    }

    // bump the attempt counter so in-flight polls exit, then reset to idle
    fun cancel() {
        attempt++
        _step.value = SignInStep.Idle
    }

    //Forget the Xbox account and reset the sign-in state.
    fun signOut(context: Context) {
        cancel()
        XboxAuth(context).signOut()
        _gamertag.value = null
        EventLog.add("Signed out of Xbox Live")
    }
}
