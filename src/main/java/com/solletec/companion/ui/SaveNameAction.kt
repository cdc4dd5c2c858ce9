package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

/** Trims the typed name and hands it to [onSaveName]. */
internal class SaveNameAction(
    private val onSaveName: (String) -> Unit,
    private val nameState: MutableState<String>,
) : () -> Unit {
    /**
     * Surrounding whitespace is dropped, so a blank name arrives empty.
     */
    override operator fun invoke() { onSaveName(nameState.value.trim()) }
}
