/*
 * Writes each new text of the current field into the given state, replacing the old value whole.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

/** Mirrors the current-password field into state. */
internal class CurrentPasswordListener(
    private val currentPasswordState: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(it: String) { currentPasswordState.value = it }
}
