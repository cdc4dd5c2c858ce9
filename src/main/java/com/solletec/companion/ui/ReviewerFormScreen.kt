/*
 * Collects the inputs for a new reviewer and hands them to onSubmit in one call. Selected file
 * ids, per-type question counts, grade level and the two switch values all live in local
 * remembered state. The shared pickers and the header read this state and write it back through
 * the lambdas passed to them. GenerationLimits, when present, drives the question-range hint and
 * whether each switch is shown. With null limits neither switch appears and both values stay
 * false.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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

/** The question types a reviewer can ask for, as (key of the counts map, label). */
private val questionTypes = listOf(
    "multiple_choice" to "Multiple choice",
    "true_false" to "True or false",
    "identification" to "Identification",
    "essay" to "Essay",
)

/**
 * Form for generating a new reviewer from uploaded materials, in the layout of
 * [SlideDeckFormScreen]. onSubmit gets (file ids, counts per type above 0, grade level,
 * auto-generate, comprehensive engine).
 *
 *  - The Auto-generate and Comprehensive-engine switches are hidden, not disabled, when the
 *    limits don't allow them.
 */
@Composable
fun ReviewerFormScreen(
    materials: List<UploadedFileSummary>,
    limits: GenerationLimits?,
    busy: Boolean,
    onSubmit: (List<Int>, Map<String, Int>, Int, Boolean, Boolean) -> Unit,
) {
    var selectedFiles by remember { mutableStateOf(setOf<Int>()) }
    // Starts at five multiple-choice questions and none of the others. Example: counts of 5, 0, 3
    // and 0 are submitted as multiple_choice=5 and identification=3.
    var counts by remember {
        mutableStateOf(mapOf("multiple_choice" to 5, "true_false" to 0, "identification" to 0, "essay" to 0))
    }
    // Grade level starts at 5 until GradeLevelPicker reports another value.
    var gradeLevel by remember { mutableStateOf(5) }
    // On by default once the switch shows; stays false while it is hidden.
    var autoGenerate by remember(limits?.canAutoGenerate) { mutableStateOf(limits?.canAutoGenerate == true) }
    var comprehensive by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        GenerationFormHeader("New reviewer", limits)

        Spacer(Modifier.height(16.dp))

        MaterialsPicker(
            materials, selectedFiles, "No materials uploaded yet — the reviewer can still be built from the lesson's notes.",
        ) { selectedFiles = it }

        Spacer(Modifier.height(16.dp))
        GradeLevelPicker(gradeLevel) { gradeLevel = it }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Questions")
        // As for the slide count, only text that parses as an Int replaces a count.
        questionTypes.forEach { (key, label) ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // The field always shows counts[key], so text that fails to parse leaves it
                // unchanged. Erasing the only digit of 5 gives "", which is not an Int, so the
                // field still shows 5.
                OutlinedTextField(
                    value = (counts[key] ?: 0).toString(),
                    onValueChange = { it.toIntOrNull()?.let { n -> counts = counts + (key to n) } },
                    modifier = Modifier.width(96.dp),
                    singleLine = true,
                )
            }
        }
        // The hint appears only once limits are known; minQuestions and maxQuestions refer to the
        // total over all types.
        if (limits != null) {
            Text(
                "Between ${limits.minQuestions} and ${limits.maxQuestions} questions in all.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Each switch is composed only when its flag is exactly true, so null limits hide both.
        if (limits?.canAutoGenerate == true) SwitchRow("Auto-generate", autoGenerate) { autoGenerate = it }
        if (limits?.canUseComprehensive == true) SwitchRow("Comprehensive engine", comprehensive) { comprehensive = it }

        Spacer(Modifier.height(24.dp))
        // Types left at 0 are not sent.
        Button(
            onClick = {
                onSubmit(selectedFiles.toList(), counts.filterValues { it > 0 }, gradeLevel, autoGenerate, comprehensive)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            // While busy, the button is disabled and shows a spinner before its label. It
            // re-enables when the caller sets busy back to false.
            if (busy) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
            Text("Create reviewer")
        }
    }
}

