/*
 * Shows attempts as cards in a lazy column, or an empty-state message when there are none. Each
 * card shows the reviewer title, an optional lesson-and-subject line and the taken time, with the
 * score over the total and the percentage on the right. The order is exactly the order of the list
 * passed in. A tap hands the whole Attempt to onView.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Attempt

/** The user's attempts, newest first as the server sends them; a click opens one. */
@Composable
fun HistoryScreen(attempts: List<Attempt>, onView: (Attempt) -> Unit) {
    if (attempts.isEmpty()) {
        // The early return means the LazyColumn is never built for an empty list.
        EmptyState("No attempts yet. Take a reviewer and your results will show here.")
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // Keying by id keeps each card tied to its attempt when the list changes. Ids must be
        // unique, because a lazy list throws on duplicate keys.
        items(attempts, key = { it.id }) { attempt ->
            Card(
                onClick = { onView(attempt) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A null reviewer title falls back to the word Reviewer.
                        Text(attempt.reviewerTitle ?: "Reviewer", style = MaterialTheme.typography.titleMedium)
                        // Only non-null parts are joined. For example, lesson Fractions and
                        // subject Math give "Fractions · Math", and when both are null the line is
                        // left out.
                        listOfNotNull(attempt.lessonTitle, attempt.subjectName).takeIf { it.isNotEmpty() }?.let {
                            Text(
                                it.joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // takenAt is shown exactly as the attempt carries it, with no date
                        // formatting here.
                        attempt.takenAt?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Score and total are printed as given, for example 8/10. The percentage
                        // comes from the attempt and is not computed here.
                        Text("${attempt.score}/${attempt.total}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${attempt.percentage}%",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}
