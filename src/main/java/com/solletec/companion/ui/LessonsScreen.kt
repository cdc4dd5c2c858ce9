package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Lesson

/** The lessons of one subject, or [emptyText] when there are none; a click opens the lesson. */
@Composable
fun LessonsScreen(lessons: List<Lesson>, onOpenLesson: (Lesson) -> Unit, emptyText: String = "No lessons in this subject yet.") {
    if (lessons.isEmpty()) {
        EmptyState(emptyText)
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(lessons, key = { it.id }) { lesson -> LessonCard(lesson, OpenLessonAction(lesson, onOpenLesson)) }
    }
}

/**
 * One lesson as a card: icon, title, term and grade level, its counts (those the server sent),
 * and the pinned and private marks.
 */
@Composable
internal fun LessonCard(lesson: Lesson, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconImage(lesson.iconUrl, lesson.icon?.takeIf { it.isNotBlank() } ?: "📘")
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(lesson.title, style = MaterialTheme.typography.titleMedium)
                listOfNotNull(lesson.termName, lesson.gradeLevelName).takeIf { it.isNotEmpty() }?.let {
                    Text(
                        it.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    listOfNotNull(
                        lesson.reviewerCount?.let { countOf(it, "reviewer") },
                        lesson.slideDeckCount?.let { countOf(it, "slide deck") },
                        lesson.fileCount?.let { countOf(it, "file") },
                        countOf(lesson.attemptCount, "attempt"),
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (lesson.isPrivate) {
                Text(
                    "Private",
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (lesson.isPinned) Text("📌", modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/** "1 file", "3 files". */
internal fun countOf(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"
