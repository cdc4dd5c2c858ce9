package com.solletec.companion.ui

import androidx.compose.runtime.Composable
import com.solletec.companion.net.Lesson

/** The user's pinned lessons, listed as [LessonsScreen] lists a subject's; a click opens the lesson. */
@Composable
fun PinnedScreen(lessons: List<Lesson>, onOpenLesson: (Lesson) -> Unit) =
    LessonsScreen(lessons, onOpenLesson, "No pinned lessons yet. Open a lesson and pin it to find it here.")
