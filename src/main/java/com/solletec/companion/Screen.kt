/*
 * Defines a closed set of destinations: those without data are data objects, and the rest are data
 * classes wrapping a network model, so two instances are equal when their wrapped values are
 * equal. Because the interface is sealed, a when over Screen can be exhaustive without an else
 * branch.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.ReviewerDetail
import com.solletec.companion.net.SlideDeck
import com.solletec.companion.net.Subject

/**
 * The app's navigation destinations.
 */
sealed interface Screen {
    // Auth
    data object Login : Screen

    data object Home : Screen

    data object Profile : Screen

    data object Pinned : Screen

    data object Offline : Screen

    // Browse
    data class Lessons(
        val subject: Subject,
    ) : Screen

    data class LessonContent(
        val lesson: Lesson,
    ) : Screen

    data class Slides(
        val deck: SlideDeck,
    ) : Screen

    // Quiz
    data class Take(
        val reviewer: ReviewerDetail,
    ) : Screen

    data class Result(
        val attempt: Attempt,
    ) : Screen

    // Quiz history
    data object History : Screen

    // Creator
    data class LessonForm(
        val subject: Subject,
    ) : Screen

    /**
     * Takes a lesson, while LessonForm above takes a subject.
     */
    data class ReviewerForm(
        val lesson: Lesson,
    ) : Screen

    data class SlideDeckForm(
        val lesson: Lesson,
    ) : Screen
}
