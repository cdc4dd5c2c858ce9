/*
 * Stores each title it receives into the held state, replacing the previous value.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class RenameDialogTitleChange(
    private val titleState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(title: String) { titleState.value = title }
}
