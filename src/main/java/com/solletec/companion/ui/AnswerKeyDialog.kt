/*
 * Renders a three-step dialog driven entirely by an AnswerKeyState. While a code is being
 * requested it shows a spinner and any error, then a code-entry form, then the revealed answer
 * list. It keeps no state of its own: every edit, resend, verify and dismiss goes to the caller's
 * callbacks, which must update the state for the dialog to move between steps. The confirm and
 * dismiss buttons are chosen from the same step value as the body, so the three slots always
 * agree.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletec.companion.AnswerKeyState
import com.solletec.companion.AnswerKeyStep
import com.solletec.companion.net.AnswerKeyEntry

/**
 * The answer-key verification + reveal dialog.
 */
@Composable
fun AnswerKeyDialog(
    state: AnswerKeyState,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit,
    onVerify: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("See Answers") },
        text = {
            when (state.step) {
                AnswerKeyStep.RequestingCode -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The spinner appears only while busy, so if the state is not busy and has no
                    // error, this step shows an empty body.
                    if (state.busy) CircularProgressIndicator(
                        modifier = Modifier.padding(vertical = 16.dp))
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                AnswerKeyStep.EnterCode -> Column {
                    Text(
                        if (state.email != null)
                            "We sent a code to ${state.email}. Enter it below."
                        else "Enter the code we sent you.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The field displays state.code, so typed text appears only after the
                    // onCodeChange handler writes it back into the state.
                    OutlinedTextField(
                        value = state.code,
                        onValueChange = onCodeChange,
                        label = { Text("Verification code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                    // Resend is disabled while busy, so it cannot be fired again while a request
                    // is in flight.
                    TextButton(onClick = onResend, enabled = !state.busy) {
                        Text("Resend code")
                    }
                }
                AnswerKeyStep.Content -> AnswerKeyList(state.entries)
            }
        },
        confirmButton = {
            when (state.step) {
                // Verify needs a non-blank code and no pending request; for example, a code of "
                // " keeps it disabled.
                AnswerKeyStep.EnterCode -> TextButton(
                    onClick = onVerify,
                    enabled = !state.busy && state.code.isNotBlank(),
                ) { Text("Verify") }
                else -> TextButton(onClick = onDismiss) { Text("Close") }
            }
        },
        dismissButton = {
            if (state.step == AnswerKeyStep.EnterCode) {
                // Cancel is shown only on EnterCode. The other steps offer only Close in the
                // confirm slot, which also calls onDismiss.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}

@Composable
private fun AnswerKeyList(entries: List<AnswerKeyEntry>) {
    // With no entries, a message replaces the list and the function returns early.
    if (entries.isEmpty()) {
        Text(
            "This reviewer has no questions yet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // The list is capped at 420dp tall and scrolls past that, so a long key stays inside the
    // dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        entries.forEachIndexed { i, e ->
            Column(modifier = Modifier.padding(bottom = 12.dp)) {
                // Numbering counts from one using the list index, so the third entry reads "3. "
                // followed by its correct answer.
                Text(
                    "${i + 1}. ${e.correctAnswer}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Null or whitespace-only explanations are skipped, leaving only the numbered
                // answer line for that entry.
                if (!e.explanation.isNullOrBlank()) {
                    Text(
                        e.explanation,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontStyle = FontStyle.Italic,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
