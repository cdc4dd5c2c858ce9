/*
 * A no-argument callback that passes the score's bestAttempt to onOpenAttempt.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Attempt

internal class OpenBestAttemptAction(
    private val score: LessonScore,
    private val onOpenAttempt: (Attempt) -> Unit
) : () -> Unit {
    override fun invoke() = onOpenAttempt(score.bestAttempt)
}
