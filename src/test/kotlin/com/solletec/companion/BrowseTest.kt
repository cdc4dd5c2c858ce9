/*
 * Tests browsing from Home into subjects and lessons, pinning lessons, loading subject icons and
 * following a lesson's link to its subject. Actions are started either by view model methods or by
 * callable wrappers such as OpenSubject, OpenLesson and ToggleLessonPin, which are built around
 * the view model and then invoked.
 */
package com.solletec.companion

import com.solletec.companion.net.IconCache
import com.solletec.companion.net.ImageLoader
import com.solletec.companion.net.Subject
import com.solletec.companion.ui.OpenSubjectAction
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class BrowseTest : AppTest() {
    @Test fun openSubject() {
        // The student sees only lesson 1 in Science, while the teacher also sees lesson 2, so the
        // list depends on who is signed in.
        for ((email, ids) in listOf("student@example.com" to listOf(1), "teacher@example.com" to listOf(1, 2))) {
            val vm = signedIn(email)
            val sub = vm.state.value.subjects.first { it.name == "Science" }
            OpenSubject(vm)(sub)
            val s = vm.await { !it.loading && it.lessons.isNotEmpty() }
            assertEquals(Screen.Lessons(sub), s.screen)
            assertEquals(ids, s.lessons.map { it.id })
        }
    }

    @Test fun openLesson() {
        val vm = signedIn()
        val l = runBlocking { vm.api.lessons(1) }.single()
        OpenLesson(vm)(l)
        var s = vm.await { !it.loading && it.reviewers.isNotEmpty() }
        assertEquals(Screen.LessonContent(l), s.screen)
        assertEquals(listOf("The Water Cycle Reviewer"), s.reviewers.map { it.title })
        assertEquals(listOf(3), s.slideDecks.map { it.slideCount })
        // Pins the lesson on the server directly; refreshLesson then reloads it, so isPinned turns
        // true and there is still one reviewer.
        runBlocking { vm.api.pin(1, true) }
        vm.refreshLesson(l)
        s = vm.await { (it.screen as Screen.LessonContent).lesson.isPinned }
        assertEquals(1, s.reviewers.size)
    }

    @Test fun pin() {
        val vm = signedIn("teacher@example.com")
        vm.openLesson(runBlocking { vm.api.lessons(1) }.first())
        vm.await { !it.loading && it.reviewers.isNotEmpty() }
        ToggleLessonPin(vm, vm.state.value.screen)()
        vm.await { it.pinnedLessons.size == 1 }
        vm.toggleLessonPin(runBlocking { vm.api.lessons(2) }.single())
        // Lesson 3 is the only lesson in subject 2, and the list comes back as lesson 3, then
        // lesson 1.
        assertEquals(listOf(3, 1), vm.await { it.pinnedLessons.size == 2 }.pinnedLessons.map { it.id })
        runBlocking { vm.api.pin(2, true) }
        // openPinned reloads the list, which picks up lesson 2 after it was pinned on the server.
        vm.openPinned()
        assertEquals(listOf(3, 2, 1), vm.await { it.pinnedLessons.size == 3 }.pinnedLessons.map { it.id })
        vm.back()
        // back returns to lesson 1's content, so this toggle unpins lesson 1.
        ToggleLessonPin(vm, vm.state.value.screen)()
        val s = vm.await { it.pinnedLessons.size == 2 }
        assertFalse((s.screen as Screen.LessonContent).lesson.isPinned)
        // Lesson 1 stays off the pinned list after going back Home.
        vm.goHome()
        assertEquals(listOf(3, 2), vm.state.value.pinnedLessons.map { it.id })
    }

    @Test fun icon() {
        val vm = signedIn()
        // The icon URL is given another host, and rebasing it onto the session's baseUrl must
        // still give an address that loads.
        val url = vm.state.value.subjects.first().iconUrl!!.replace("127.0.0.1", "study.example")
        val icon = runBlocking { IconCache.load(ImageLoader.rebase(url, vm.session.baseUrl)!!) }!!
        // The icon is a still image, reported as a single frame lasting 100.
        assertFalse(icon.isAnimated)
        assertEquals(listOf(100), icon.durations)
    }

    @Test fun openSubjectAction() {
        val vm = signedIn()
        val l = runBlocking { vm.api.lessons(2) }.single().copy(subjectName = null)
        // With no subjectId the action does nothing, so Home stays the only screen.
        OpenSubjectAction(l.copy(subjectId = null), vm::openSubject)()
        assertEquals(listOf(Screen.Home), vm.state.value.stack)
        OpenSubjectAction(l, vm::openSubject)()
        val s = vm.await { !it.loading && it.lessons.isNotEmpty() }
        // With only subjectId 2 to go on, the screen holds a Subject built from that id with an
        // empty name, because subjectName was set to null.
        assertEquals(Screen.Lessons(Subject(2, "", null, null, null)), s.screen)
        assertEquals(listOf(3), s.lessons.map { it.id })
    }
}
