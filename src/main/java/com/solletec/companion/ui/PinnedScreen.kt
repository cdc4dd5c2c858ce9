package com.solletec.companion.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Lesson

/** The user's pinned lessons, as [LessonCard]s; a click opens the lesson. */
@Composable
fun PinnedScreen(lessons: List<Lesson>, onOpenLesson: (Lesson) -> Unit) {
    if (lessons.isEmpty()) {
        EmptyState("No pinned lessons yet. Open a lesson and pin it to find it here.")
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(lessons, key = { it.id }) { lesson -> LessonCard(lesson, OpenLessonAction(lesson, onOpenLesson)) }
    }
}
