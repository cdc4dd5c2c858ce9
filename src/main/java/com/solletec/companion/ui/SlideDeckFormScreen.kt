/*
 * Collects the inputs for a new slide deck (chosen upload ids, a grade level, a slide count and an
 * optional engine flag) and passes them to onCreate when the button is pressed.
 * SlideDeckFormScreen keeps every value in remembered local state. The helper composables below
 * hold no state and report each change through a callback, which the screen writes back. When
 * limits is present, it sets the starting slide count, shows the allowed range and decides whether
 * the engine switch appears. While creating is true, the button is disabled and shows a spinner.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.GenerationLimits
import com.solletec.companion.net.UploadedFileSummary

/**
 * Form for building a new slide deck from uploaded materials.
 *
 *  - The submit button label is static; only a spinner is shown while creating.
 *  - The Comprehensive-engine toggle is hidden, not disabled, when the limits
 *    don't allow it.
 */
@Composable
fun SlideDeckFormScreen(
    files: List<UploadedFileSummary>,
    limits: GenerationLimits?,
    creating: Boolean,
    onCreate: (
        uploadIds: List<Int>,
        slideCount: Int,
        gradeLevel: Int,
        useComprehensive: Boolean,
    ) -> Unit,
    modifier: Modifier = Modifier,
) {
    var selectedFiles by remember { mutableStateOf(setOf<Int>()) }
    // The count starts at limits.minSlides but never below 3. For example, minSlides 1 gives 3,
    // minSlides 5 gives 5, and null limits give 3. remember has no key, so limits arriving or
    // changing later does not reset it.
    var slideCount by remember { mutableStateOf((limits?.minSlides ?: 3).coerceAtLeast(3)) }
    // Defaults to grade 5, one of the six grades GradeLevelPicker offers.
    var gradeLevel by remember { mutableStateOf(5) }
    var comprehensive by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        GenerationFormHeader("New slides", limits)

        Spacer(Modifier.height(16.dp))

        // The callback receives the whole new set of ids, which replaces the old one.
        MaterialsPicker(files, selectedFiles, "No materials uploaded yet — slides can still be built from the lesson's notes.") {
            selectedFiles = it
        }

        Spacer(Modifier.height(16.dp))
        GradeLevelPicker(gradeLevel) { gradeLevel = it }

        Spacer(Modifier.height(16.dp))
        SectionLabel("How many slides")
        OutlinedTextField(
            value = slideCount.toString(),
            onValueChange = { it.toIntOrNull()?.let { n -> slideCount = n } },
            modifier = Modifier.width(96.dp),
            singleLine = true,
        )
        if (limits != null) {
            Text(
                "Between ${limits.minSlides} and ${limits.maxSlides}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Shown only when canUseComprehensive is exactly true. Null limits or false omit the row
        // entirely.
        if (limits?.canUseComprehensive == true) SwitchRow("Comprehensive engine", comprehensive) { comprehensive = it }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { onCreate(selectedFiles.toList(), slideCount, gradeLevel, comprehensive) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !creating,
        ) {
            if (creating) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
            Text("Build slides")
        }
    }
}

/** A generation form's title and, when limits are known, the generations left today. */
@Composable
internal fun GenerationFormHeader(title: String, limits: GenerationLimits?) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    if (limits != null) {
        Spacer(Modifier.height(4.dp))
        // A null dailyRemaining reads as unlimited. A value of 1 gives "1 generation left today",
        // and 0 gives "0 generations left today".
        Text(
            text = limits.dailyRemaining?.let { "$it generation${if (it == 1) "" else "s"} left today" }
                ?: "Unlimited generations",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The Materials checkboxes over [files]; [emptyText] shows instead while none is uploaded. */
@Composable
internal fun MaterialsPicker(
    files: List<UploadedFileSummary>,
    selectedFiles: Set<Int>,
    emptyText: String,
    onChange: (Set<Int>) -> Unit,
) {
    SectionLabel("Materials")
    // With no files, only emptyText appears and no checkbox is composed.
    if (files.isEmpty()) {
        Text(
            emptyText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        files.forEach { f ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = f.id in selectedFiles,
                    onCheckedChange = { selected ->
                        onChange(if (selected) selectedFiles + f.id else selectedFiles - f.id)
                    },
                )
                Text(f.title, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The Grade level chips. */
@Composable
internal fun GradeLevelPicker(gradeLevel: Int, onPick: (Int) -> Unit) {
    SectionLabel("Grade level")
    // One chip per grade from 1 to 6. A chip shows as selected when it equals gradeLevel, and
    // clicking it reports that grade.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        (1..6).forEach { g ->
            FilterChipLike(
                text = g.toString(),
                selected = gradeLevel == g,
                onClick = { onPick(g) },
            )
            // The gap follows every chip, including the last.
            Spacer(Modifier.width(8.dp))
        }
    }
}

/** A labelled switch, spaced as in the forms. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The top gap belongs to the row itself, so callers place SwitchRow directly after the
    // previous element without their own spacer.
    Spacer(Modifier.height(16.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes the label take all the spare width, pushing the switch to the row's end.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
