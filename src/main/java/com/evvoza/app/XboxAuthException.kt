/*
 * An IOException that also records whether the user must sign in again.
 */
package com.evvoza.app

import java.io.IOException

class XboxAuthException(message: String, val signInAgain: Boolean = false) : IOException(message)
