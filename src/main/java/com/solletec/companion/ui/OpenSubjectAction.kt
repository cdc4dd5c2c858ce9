/*
 * Builds a Subject from the lesson's subject id and name for onOpenSubject; a lesson without
 * subjectId does nothing.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Lesson
import com.solletec.companion.net.Subject

internal class OpenSubjectAction(
    private val lesson: Lesson,
    private val onOpenSubject: (Subject) -> Unit
) : () -> Unit {
    override fun invoke() {
        lesson.subjectId?.let { onOpenSubject(Subject(it, lesson.subjectName.orEmpty(), null, null, null)) }
    }
}
