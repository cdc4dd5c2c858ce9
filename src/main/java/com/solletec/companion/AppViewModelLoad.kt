package com.solletec.companion

import com.solletec.companion.net.ApiException

import kotlinx.coroutines.flow.update

/** Runs a loading action with shared error handling; clears loading on done. */
internal suspend fun AppViewModel.load(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: ApiException) {
        // A 401 ends the local session before the error is shown.
        if (e.status == 401) signOutLocally()
        _state.update { it.copy(error = e.message) }
    } finally {
        // Runs even when the block throws.
        _state.update { it.copy(loading = false) }
    }
}
