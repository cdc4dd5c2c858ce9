/*
 * Shows a confirmation dialog for deleting a lesson and reports the choice through two callbacks.
 * onConfirm receives the attempts flag, and onDismiss covers Cancel, a tap outside the dialog and
 * back. The checkbox state is held only inside this composable, so it starts again at false
 * whenever the dialog re-enters composition.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Asks before deleting the lesson [title]. Where it has attempts, a checkbox (off by default)
 * chooses whether they go too; Delete passes that choice to [onConfirm].
 */
@Composable
fun DeleteLessonDialog(
    title: String,
    attemptCount: Int,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Stays false when attemptCount is 0, because the checkbox is then never shown. Confirming
    // such a lesson therefore always passes false.
    var deleteAttempts by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete lesson?") },
        text = {
            Column {
                Text("\"$title\" and its reviewers, slide decks and materials will be deleted.")
                // A negative attemptCount is treated the same as 0.
                if (attemptCount > 0) {
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = deleteAttempts, onCheckedChange = { deleteAttempts = it })
                        Text(
                            "Also delete its ${countOf(attemptCount, "attempt")}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(deleteAttempts) }) {
                // The error colour marks Delete as the destructive choice next to Cancel.
                Text("Delete", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
