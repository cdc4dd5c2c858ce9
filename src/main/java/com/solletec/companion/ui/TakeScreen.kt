/*
 * Renders a reviewer as an answer sheet and reports each answer up to the caller. Questions are
 * grouped into sections once per reviewer and numbered in one run across sections. Current answers
 * arrive as a map from question id to text, and every choice or keystroke goes out through
 * onAnswer with that id. The screen keeps no answer state, so the caller must feed the updated map
 * back before a selection or typed text appears. Diagrams are rendered from SVG with Skia into a
 * bitmap cached per SVG string.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Question
import com.solletec.companion.net.ReviewerDetail
import org.jetbrains.skia.Color
import org.jetbrains.skia.Data
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM

/**
 * Takes a reviewer: its questions grouped by type into numbered [Section]s, in position order.
 * Questions with choices are answered with radio buttons, the others by typing.
 */
@Composable
fun TakeScreen(
    reviewer: ReviewerDetail,
    answers: Map<Int, String>,
    submitting: Boolean,
    onAnswer: (Int, String) -> Unit,
    onSubmit: () -> Unit,
) {
    // groupBy keeps the order in which each type first appears, so sections follow the first
    // position of their type.
    val sections = remember(reviewer) {
        reviewer.questions.sortedBy { it.position }.groupBy { it.type }.values.mapIndexed { i, qs ->
            Section(romanNumeral(i + 1), qs.first().typeLabel, qs.first().instructions, qs)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(reviewer.title, style = MaterialTheme.typography.titleLarge)
        // Reset to 0 on every composition and advanced once per question, so numbers run 1, 2, 3…
        // in display order. In the example above, the true-false question is number 4.
        var number = 0
        sections.forEach { section ->
            Spacer(Modifier.height(16.dp))
            Text(
                "${section.numeral}. ${section.label}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            if (section.instructions.isNotBlank()) {
                Text(section.instructions, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            section.questions.forEach { q ->
                number++
                Spacer(Modifier.height(12.dp))
                // A question with no entry in the map gets null, which selects no choice and shows
                // an empty field.
                QuestionItem(number, q, answers[q.id], onAnswer)
            }
        }
        Spacer(Modifier.height(24.dp))
        // Off while submitting, so the same attempt can't be sent twice.
        Button(onClick = onSubmit, enabled = !submitting, modifier = Modifier.fillMaxWidth()) {
            if (submitting) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Submit")
        }
    }
}

/** One numbered question with its diagram and its answer input. */
@Composable
private fun QuestionItem(number: Int, q: Question, answer: String?, onAnswer: (Int, String) -> Unit) {
    Row {
        Text("$number.", modifier = Modifier.width(32.dp), style = MaterialTheme.typography.bodyLarge)
        Column(Modifier.weight(1f)) {
            QuestionText(q.questionText, q.preformatted)
            q.diagramSvg?.let { DiagramImage(it) }
            if (q.choices.isNotEmpty()) {
                // The row and the radio button both send the choice text itself. A choice counts
                // as selected when its text equals the stored answer, so two choices with
                // identical text would both show as selected.
                q.choices.forEach { choice ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onAnswer(q.id, choice) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = answer == choice, onClick = { onAnswer(q.id, choice) })
                        Text(choice, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            } else {
                // Answers that are not auto-graded (essays) get room for several lines.
                OutlinedTextField(
                    value = answer ?: "",
                    onValueChange = { onAnswer(q.id, it) },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    label = { Text("Your answer") },
                    singleLine = q.autoGradable,
                    minLines = if (q.autoGradable) 1 else 4,
                )
            }
        }
    }
}

/** Question text; preformatted text is monospaced and keeps its line breaks. */
@Composable
internal fun QuestionText(text: String, preformatted: Boolean) {
    if (preformatted) {
        Text(text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
    } else {
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** An SVG diagram drawn at a fixed size; one that can't be decoded is left out. */
@Composable
private fun DiagramImage(svg: String) {
    // remember(svg) renders each distinct SVG string once. A null result returns before the Image,
    // so an undecodable diagram takes up no space.
    val bitmap = remember(svg) { renderSvg(svg) } ?: return
    // The bitmap is 320×200 pixels while the box is 320×200 dp, so the screen density scales it.
    Image(bitmap, contentDescription = "Diagram", modifier = Modifier.padding(vertical = 8.dp).size(320.dp, 200.dp))
}

/** Renders [svg] on a white 320×200 raster, or null when Skia can't read it. */
private fun renderSvg(svg: String): ImageBitmap? = try {
    // Kotlin's toByteArray encodes the string as UTF-8 by default.
    val dom = SVGDOM(Data.makeFromBytes(svg.toByteArray()))
    val surface = Surface.makeRasterN32Premul(320, 200)
    // The container size is set before rendering so the SVG is laid out to the 320×200 surface.
    // Clearing to white gives the diagram an opaque background.
    dom.setContainerSize(320f, 200f)
    surface.canvas.clear(Color.WHITE)
    dom.render(surface.canvas)
    surface.makeImageSnapshot().toComposeImageBitmap()
} catch (e: Exception) {
    // Any Skia exception gives null, and DiagramImage then draws nothing.
    null
}

/** 1 → I, 4 → IV, 9 → IX. */
private fun romanNumeral(n: Int): String {
    // Greedy: the largest value that fits is taken repeatedly, so 14 takes X (rest 4) then IV,
    // giving XIV.
    val values = listOf(10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I")
    var rest = n
    return buildString {
        values.forEach { (v, s) -> while (rest >= v) { append(s); rest -= v } }
    }
}
