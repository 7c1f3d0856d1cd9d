/*
 * Sign-in screen states: idle, working, showing a device code, or failed with a message.
 */
package com.evvoza.app

/** What the Xbox sign-in screen should show. */
sealed interface SignInStep {
    data object Idle : SignInStep
    data object Working : SignInStep
    data class ShowCode(val code: XboxAuth.DeviceCode) : SignInStep
    data class Failed(val message: String) : SignInStep
}
