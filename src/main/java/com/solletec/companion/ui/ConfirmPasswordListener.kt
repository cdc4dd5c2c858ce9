/*
 * Writes each new text of the confirm field into the given state, replacing the old value whole.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

/** Mirrors the confirm-password field into state. */
internal class ConfirmPasswordListener(
    private val confirmPasswordState: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(it: String) { confirmPasswordState.value = it }
}
