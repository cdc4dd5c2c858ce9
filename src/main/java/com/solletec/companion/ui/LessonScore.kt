/*
 * Groups a lesson's attempt count, average and best score with bestAttempt.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Attempt

internal data class LessonScore(
    val lessonTitle: String,
    val subjectName: String?,
    val attemptsCount: Int,
    val average: Int,
    val best: Int,
    val bestAttempt: Attempt
)
