/*
 * Shares one process-wide RelayState: readers collect the read-only flow, and writers pass a
 * transform.
 */
package com.evvoza.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object RelayStatus {

    private val mutableState = MutableStateFlow(RelayState())
    val state = mutableState.asStateFlow()

    fun update(transform: RelayState.() -> RelayState) {
        // update may rerun the transform when writes race, so the transform should have no side
        // effects.
        mutableState.update { it.transform() }
    }
}
