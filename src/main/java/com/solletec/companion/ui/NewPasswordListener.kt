package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

/** Mirrors the new-password field into state. */
internal class NewPasswordListener(
    private val newPasswordState: MutableState<String>,
) : (String) -> Unit {
    /**
     * Kept untrimmed, unlike the name, so spaces count as characters.
     */
    override operator fun invoke(it: String) { newPasswordState.value = it }
}
