/*
 * Covers teacher-side authoring through AppViewModel: creating, renaming, hiding and deleting
 * lessons, uploading materials, and generating reviewers and slide decks. Most tests sign in as
 * the teacher and use open to reach The Water Cycle (lesson 1) under Science. Each then issues one
 * action and awaits the state built from the server's reply. Validation and limit failures come
 * back as the server's error text, and the screen stays on the form that sent the request.
 */
package com.solletec.companion

import com.solletec.companion.net.Lesson
import com.solletec.companion.platform.AppPaths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

// Each sentence has "volcano" and a longer key word, so every generated question keeps it.
private val TEXT = ("A volcano erupts extremely hot material. Ash from a volcano travels enormous distances. " +
    "Every volcano sits above underground chambers.").toByteArray()

class AuthoringTest : AppTest() {
    // This account's user has canAuthor set, as visibilityAndCanAuthor checks.
    private fun teacher() = signedIn("teacher@example.com")

    private fun AppViewModel.sci() = state.value.subjects.first { it.name == "Science" }

    /** Opens Science, then The Water Cycle. */
    private fun AppViewModel.open(): Lesson {
        openSubject(sci())
        // Lessons load only after openSubject, so the list is awaited before looking up id 1;
        // first throws if that lesson is missing.
        val l = await { it.lessons.isNotEmpty() }.lessons.first { it.id == 1 }
        openLesson(l)
        await { it.reviewers.isNotEmpty() }
        return l
    }

    // Throws ClassCastException unless the current screen is LessonContent.
    private val AppState.lesson get() = (screen as Screen.LessonContent).lesson

    @Test
    fun createLesson() {
        val t = teacher()
        val s = t.sci()
        t.openSubject(s)
        t.await { it.lessons.isNotEmpty() }
        t.openLessonForm(s)
        val f = t.await { it.academicGradeLevels.isNotEmpty() && it.terms.isNotEmpty() }
        // A blank title is sent as it is and the server refuses it. The error goes to
        // lessonFormError rather than the general error, and the form stays open.
        t.createLesson(s, " ", null, null)
        val e = t.await { it.lessonFormError != null && !it.savingLessonForm }
        assertEquals("The title field is required.", e.lessonFormError)
        assertTrue(e.screen is Screen.LessonForm)
        assertNull(e.error)
        // Indexes 2 and 0 are picks from the loaded lists; the new lesson must report the names
        // that go with those ids.
        val g = f.academicGradeLevels[2]
        val term = f.terms[0]
        t.createLesson(s, "Rocks", g.id, term.id)
        val l = t.await { it.screen is Screen.Lessons && it.lessons.any { l -> l.title == "Rocks" } }
            .lessons.first { it.title == "Rocks" }
        assertEquals(g.name to term.name, l.gradeLevelName to l.termName)
    }

    @Test
    fun rename() {
        val t = teacher()
        val l = t.open()
        // The new title must appear both in the lesson list and on the open LessonContent screen.
        t.updateLessonTitle(l, "Rain")
        val s = t.await { it.lessons.any { l -> l.title == "Rain" } }
        assertEquals("Rain", s.lesson.title)
        // An empty title is refused, and the open lesson keeps the title it had before.
        t.updateLessonTitle(l, "")
        assertEquals("The title field is required.", t.await { it.error != null }.error)
        assertEquals("Rain", t.state.value.lesson.title)
    }

    @Test
    fun visibilityAndCanAuthor() {
        val t = teacher()
        // Deleting the prefs file drops the saved teacher session, so the next signedIn logs in as
        // the student.
        AppPaths.prefsFile.delete() // else the second view model starts with the teacher's session
        val st = signedIn()
        assertTrue(t.state.value.user!!.canAuthor)
        assertFalse(st.state.value.user!!.canAuthor)
        t.toggleLessonVisibility(t.open())
        t.await { it.lessons.first { l -> l.id == 1 }.isPrivate }
        st.openSubject(st.sci())
        // While lesson 1 is private the student sees no lessons in Science.
        assertTrue(st.await { !it.loading }.lessons.isEmpty())
        t.toggleLessonVisibility(t.state.value.lesson)
        t.await { !it.lessons.first { l -> l.id == 1 }.isPrivate }
        st.refresh()
        // Once the lesson is public again, the student can see lesson 1 but canEdit is false.
        assertFalse(st.await { it.lessons.isNotEmpty() }.lessons.single { it.id == 1 }.canEdit)
    }

    @Test
    fun deleteWithAttempts() {
        val t = teacher()
        // This submission gives lesson 1 an attempt, so deleting the lesson first asks for
        // confirmation.
        runBlocking { t.api.submit(1, mapOf(101 to "Evaporation")) }
        t.refresh()
        t.await { it.attempts.isNotEmpty() }
        val l = t.open()
        assertEquals(1, l.attemptCount)
        t.deleteLesson(l)
        // deleteLesson only records the lesson in pendingDeleteConfirmation; cancelPendingDeletion
        // clears it without deleting anything.
        assertEquals(l, t.state.value.pendingDeleteConfirmation)
        t.cancelPendingDeletion()
        assertNull(t.state.value.pendingDeleteConfirmation)
        t.deleteLesson(l)
        // Confirming with deleteAttempts true removes both the lesson and its attempts and returns
        // to the lesson list.
        t.confirmDeleteLesson(l, deleteAttempts = true)
        val s = t.await { it.screen is Screen.Lessons && it.attempts.isEmpty() }
        assertNull(s.pendingDeleteConfirmation)
        assertTrue(s.lessons.none { it.id == 1 })
    }

    @Test
    fun uploadMaterials() {
        val t = teacher()
        val l = t.open()
        t.uploadMaterials(l, listOf("notes.txt" to TEXT))
        val s = t.await { it.materials != null && it.lesson.fileCount == 1 }
        assertEquals("notes.txt", s.materials!!.uploadedFiles.single().title)
        assertEquals(1, s.lessons.first { it.id == 1 }.fileCount)
        // A disallowed extension is refused, and the error names the file.
        t.uploadMaterials(l, listOf("run.exe" to TEXT))
        assertTrue("run.exe is not an allowed file type" in t.await { it.error != null }.error!!)
        t.clearError()
        val max = runBlocking { t.api.generationLimits() }.maxFiles
        // Sending max more files on top of the one already uploaded goes over the limit and brings
        // up the at-most message.
        t.uploadMaterials(l, List(max) { "$it.txt" to TEXT })
        assertEquals("A lesson can have at most $max files.", t.await { it.error != null }.error)
    }

    @Test
    fun createReviewer() {
        val t = teacher()
        val l = t.open()
        runBlocking { t.api.uploadMaterials(1, listOf("v.txt" to TEXT)) }
        t.openReviewerForm(l)
        val f = t.await { it.materials != null && it.generationLimits != null }
        assertTrue(f.screen is Screen.ReviewerForm)
        val ids = f.materials!!.uploadedFiles.map { it.id }
        // Two multiple-choice questions plus one true-or-false question give the questionCount of
        // 3 checked below.
        t.createReviewer(l, ids, mapOf("multiple_choice" to 2, "true_false" to 1), 5, false, false)
        // The new reviewer is the one whose id is not 1, the id of the reviewer the lesson already
        // had.
        val r = t.await { it.screen is Screen.LessonContent && it.reviewers.size == 2 }.reviewers.first { it.id != 1 }
        assertEquals(3, r.questionCount)
        t.startReviewer(r)
        val q = (t.await { it.screen is Screen.Take }.screen as Screen.Take).reviewer.questions
        assertEquals(3, q.size)
        assertTrue(q.all { "volcano" in it.questionText }) // from the file, not the lesson's notes
    }

    @Test
    fun createSlideDeck() {
        val t = teacher()
        val l = t.open()
        t.openSlideDeckForm(l)
        t.await { it.generationLimits != null }
        // Four slides are requested with no files; the new deck is the one whose id is not 1.
        t.createSlideDeck(l, emptyList(), 4, 5, false)
        val s = t.await { it.screen is Screen.LessonContent && it.slideDecks.size == 2 }
        assertEquals(4, s.slideDecks.first { it.id != 1 }.slideCount)
    }

    @Test
    fun dailyLimit() {
        val t = teacher()
        val l = t.open()
        t.openSlideDeckForm(l)
        val left = t.await { it.generationLimits != null }.generationLimits!!.dailyRemaining!!
        // Uses up the rest of today's quota through the api directly, so the view model's next
        // request is the one refused.
        runBlocking { repeat(left) { t.api.createSlideDeck(1, emptyList(), 3, 5, false) } }
        t.createSlideDeck(l, emptyList(), 3, 5, false)
        val s = t.await { it.error != null && !it.creatingReviewerOrDeck }
        assertEquals("You have reached today's generation limit.", s.error)
        // A refused generation leaves the form open instead of going back to the lesson.
        assertTrue(s.screen is Screen.SlideDeckForm)
    }
}
