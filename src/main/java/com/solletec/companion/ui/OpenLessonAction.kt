/*
 * Binds a lesson to onOpenLesson as a no-argument callback that opens it.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Lesson

internal class OpenLessonAction(
    private val lesson: Lesson,
    private val onOpenLesson: (Lesson) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenLesson(lesson)
}
