package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

/** Mirrors the name field's text into state. */
internal class NameFieldListener(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores each keystroke untrimmed; trimming happens only on save.
     */
    override operator fun invoke(it: String) { nameState.value = it }
}
