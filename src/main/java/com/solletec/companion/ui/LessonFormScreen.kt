package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.AcademicGradeLevel
import com.solletec.companion.net.Term

/**
 * Form for a new lesson in [subjectName]: a title and an optional grade level and term (both
 * start at None). Save passes (trimmed title, grade level id, term id) to [onSubmit]; a blank
 * title is left for the server to refuse, and its message shows as [error].
 */
@Composable
fun LessonFormScreen(
    subjectName: String,
    allowedGradeLevels: List<AcademicGradeLevel>,
    availableTerms: List<Term>,
    saving: Boolean,
    error: String?,
    onSubmit: (String, Int?, Int?) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var gradeLevelId by remember { mutableStateOf<Int?>(null) }
    var termId by remember { mutableStateOf<Int?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("New lesson in $subjectName", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(16.dp))
        SectionLabel("Grade level")
        ChoiceRow("None", gradeLevelId == null) { gradeLevelId = null }
        allowedGradeLevels.forEach { g -> ChoiceRow(g.name, gradeLevelId == g.id) { gradeLevelId = g.id } }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Term")
        ChoiceRow("None", termId == null) { termId = null }
        availableTerms.forEach { t ->
            ChoiceRow(if (t.isCurrent) "${t.name} (current)" else t.name, termId == t.id) { termId = t.id }
        }

        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(24.dp))
        Button(onClick = { onSubmit(title.trim(), gradeLevelId, termId) }, enabled = !saving) {
            if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("Save")
        }
    }
}

/** One option of a single choice: a radio button and its [text]; the whole row is clickable. */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
