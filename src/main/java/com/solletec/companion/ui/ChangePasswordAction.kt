/*
 * Passes the three password states' values to the callback in current, new, confirm order, then
 * empties all three states.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

/**
 * Hands the three typed values to [onChangePassword] and then clears all
 * three fields.
 */
internal class ChangePasswordAction(
    private val onChangePassword: (String, String, String) -> Unit,
    private val currentPasswordState: MutableState<String>,
    private val newPasswordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        onChangePassword(
            currentPasswordState.value,
            newPasswordState.value,
            confirmPasswordState.value,
        )
        // Cleared only after the callback returns, so the callback reads the typed text; if it
        // throws, the fields keep their values.
        currentPasswordState.value = ""
        newPasswordState.value = ""
        confirmPasswordState.value = ""
    }
}
