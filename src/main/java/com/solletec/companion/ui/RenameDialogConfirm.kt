/*
 * Passes the held title, trimmed of surrounding whitespace, to the confirm callback when invoked.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class RenameDialogConfirm(
    private val onConfirm: (String) -> Unit,
    private val titleState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = onConfirm(titleState.value.trim())
}
