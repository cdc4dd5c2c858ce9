/*
 * Shows one attempt's result as a scrolling list: a header with title, score and percentage, then
 * one card per answer. The header and the cards only read the Attempt they are given. Reloading
 * and self-assessment go up through onView and onSelfAssess, and new values appear only when the
 * caller supplies a new attempt. Each card picks its badge from isCorrect and offers the two
 * self-assessment buttons only while that value is null.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.AttemptAnswer

/**
 * A graded attempt: score, total and percentage, then each answer with its mark. An answer that
 * is not graded can be marked right or wrong by the student.
 */
@Composable
fun ResultScreen(attempt: Attempt, onView: (Attempt) -> Unit, onSelfAssess: (Int, Boolean) -> Unit) {
    // The list is lazy, so only the visible answer cards are composed. The header is the list's
    // first item and scrolls away with the answers.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(attempt.reviewerTitle ?: "Reviewer", style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        "${attempt.score} / ${attempt.total}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.displaySmall,
                    )
                    Spacer(Modifier.width(16.dp))
                    Text("${attempt.percentage}%", style = MaterialTheme.typography.headlineMedium)
                }
                // Passes back the attempt shown here, since the screen keeps no state of its own
                // to refresh.
                TextButton(onClick = { onView(attempt) }) { Text("Reload result") }
            }
        }
        // Answer ids are the item keys, so they must be unique within the attempt; Compose rejects
        // duplicate keys in a lazy list. The keys also let a card keep its place when the list
        // changes.
        items(attempt.answers, key = { it.id }) { a -> AnswerCard(a, onSelfAssess) }
    }
}

/** One answer: the question, the given and correct answers, the explanation and its mark. */
@Composable
private fun AnswerCard(a: AttemptAnswer, onSelfAssess: (Int, Boolean) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // A missing question text is drawn as an empty string rather than skipped, so the
                // badge still sits at the top right.
                Column(Modifier.weight(1f)) { QuestionText(a.questionText ?: "", a.preformatted) }
                Spacer(Modifier.width(8.dp))
                // Right, wrong and not graded each have their own colour pair.
                val (label, container, content) = when (a.isCorrect) {
                    true -> Triple("Right", colors.primaryContainer, colors.onPrimaryContainer)
                    false -> Triple("Wrong", colors.errorContainer, colors.onErrorContainer)
                    null -> Triple("Not graded", colors.secondaryContainer, colors.onSecondaryContainer)
                }
                Surface(shape = RoundedCornerShape(8.dp), color = container, contentColor = content) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // A null and a blank given answer both print "(blank)", so an unanswered question
            // reads the same as one answered with spaces.
            Text(
                "Your answer: ${a.givenAnswer?.takeIf { it.isNotBlank() } ?: "(blank)"}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The correct-answer and explanation lines are left out when null.
            a.correctAnswer?.let { Text("Correct answer: $it", style = MaterialTheme.typography.bodyMedium) }
            a.explanation?.let {
                Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (a.selfAssessed) {
                Text("self-assessed", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Only an answer with no grade gets the buttons; they disappear once the caller
            // supplies an attempt where isCorrect is true or false. Each button sends the answer
            // id and the chosen mark, e.g. (12, true) for Mark right on answer 12.
            if (a.isCorrect == null) {
                Spacer(Modifier.height(8.dp))
                Row {
                    OutlinedButton(onClick = { onSelfAssess(a.id, true) }) { Text("Mark right") }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { onSelfAssess(a.id, false) }) { Text("Mark wrong") }
                }
            }
        }
    }
}
