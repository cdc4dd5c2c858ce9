/*
 * Holds the entire view state as one immutable value: a back stack of screens, loaded data lists,
 * in-flight flags, offline download and sync state, update prompt state and Lessons tab form
 * state. Changes are made by copying it with new field values. The getters derive the current
 * screen, whether back navigation is possible, whether to show the update prompt, and subjects
 * ordered by recent study.
 */
package com.solletec.companion

import com.solletec.companion.net.AcademicGradeLevel
import com.solletec.companion.net.AppUpdate
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.GenerationLimits
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.MaterialsResponse
import com.solletec.companion.net.PendingAttempt
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.SlideDeckSummary
import com.solletec.companion.net.Subject
import com.solletec.companion.net.Term
import com.solletec.companion.net.User

/** Immutable view state. */
data class AppState(
    val stack: List<Screen> = listOf(Screen.Login),
    val user: User? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val subjects: List<Subject> = emptyList(),
    val lessons: List<Lesson> = emptyList(),
    val reviewers: List<ReviewerSummary> = emptyList(),
    val slideDecks: List<SlideDeckSummary> = emptyList(),
    val attempts: List<Attempt> = emptyList(),
    val pinnedLessons: List<Lesson> = emptyList(),
    val schoolName: String? = null,
    // reviewer-taking state
    val answers: Map<Int, String> = emptyMap(),
    val submitting: Boolean = false,
    // offline / download state
    val online: Boolean = true,
    val downloads: List<Download> = emptyList(),
    val deckDownloads: List<DeckDownload> = emptyList(),
    val pending: List<PendingAttempt> = emptyList(),
    val downloadingReviewerId: Int? = null,
    val downloadingDeckId: Int? = null,
    val syncing: Boolean = false,
    val queuedNotice: String? = null,
    val update: AppUpdate? = null,
    /** versionCode of an update the user dismissed. */
    val dismissedUpdateVersion: Int = 0,
    val updateInstallRefused: Boolean = false,
    val downloadProgress: Float? = null,
    // Lessons tab
    val materials: MaterialsResponse? = null,
    val generationLimits: GenerationLimits? = null,
    val academicGradeLevels: List<AcademicGradeLevel> = emptyList(),
    val terms: List<Term> = emptyList(),
    val savingLessonForm: Boolean = false,
    val lessonFormError: String? = null,
    val pendingDeleteConfirmation: Lesson? = null,
    val creatingReviewerOrDeck: Boolean = false,
    val answerKeyState: AnswerKeyState? = null,
    /** A document download is in flight. */
    val downloadingDocument: Boolean = false,
) {
    /**
     * An available update prompts unless its version was dismissed; a mandatory one always prompts
     * unless its install was refused.
     */
    val showUpdatePrompt: Boolean get() = update != null &&
        (if (updateInstallRefused) update.versionCode != dismissedUpdateVersion
         else update.mandatory || update.versionCode != dismissedUpdateVersion)

    // last() throws on an empty list, so the stack must always hold at least one entry; the
    // default starts with Login.
    val screen: Screen get() = stack.last()
    // Checking this before removing the top entry keeps at least one screen on the stack, which
    // screen needs.
    val canGoBack: Boolean get() = stack.size > 1

    /** Subjects ordered by their first appearance in the attempts, then the rest. */
    val recentSubjects: List<Subject>
        get() {
            // distinct keeps the first occurrence, so the earliest position in attempts sets each
            // name's rank; attempts without a subject name are skipped.
            val lastStudied = attempts.mapNotNull { it.subjectName }.distinct()
            // Unmatched subjects get Int.MAX_VALUE, and the stable sort keeps them in their
            // original order. For example, attempts Math, Science, Math with subjects English,
            // Science, Math give Math, Science, English. Matching is by name, so subjects sharing
            // a name get the same rank.
            return subjects.sortedBy { s -> lastStudied.indexOf(s.name).let { if (it >= 0) it else Int.MAX_VALUE } }
        }
}
