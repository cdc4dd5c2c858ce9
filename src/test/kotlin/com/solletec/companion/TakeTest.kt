/*
 * Tests taking a reviewer: starting it, answering and submitting, self-assessing the essay, and
 * reopening results from history. waterCycle is a top-level extension so OfflineTest can share it;
 * it opens lesson 1 and waits until its reviewers and decks are listed.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Opens the Water Cycle lesson; the state lists its reviewers and decks. */
fun AppTest.waterCycle(vm: AppViewModel): AppState {
    vm.openSubject(vm.state.value.subjects.first { it.name == "Science" })
    vm.openLesson(vm.await { it.lessons.isNotEmpty() }.lessons.first { it.id == 1 })
    return vm.await { it.reviewers.isNotEmpty() && it.slideDecks.isNotEmpty() }
}

class TakeTest : AppTest() {
    private fun AppViewModel.take(): Screen.Take {
        startReviewer(waterCycle(this).reviewers.first { it.id == 1 })
        return await { it.screen is Screen.Take }.screen as Screen.Take
    }

    /** Three right, one wrong, 104 blank, an essay: 3 of 10 until self-assessed. */
    private fun AppViewModel.taken(): Attempt {
        val r = take().reviewer
        // Answer 103 is padded with spaces, and the checks below still mark it correct.
        mapOf(101 to "Evaporation", 102 to "False", 103 to " precipitation ", 105 to "Condensation", 106 to "Rain fills rivers.")
            .forEach { (q, a) -> setAnswer(q, a) }
        submit(r)
        return (await { it.screen is Screen.Result }.screen as Screen.Result).attempt
    }

    @Test fun start() {
        val vm = signedIn()
        // An answer left over from before must be cleared when the reviewer starts.
        vm.setAnswer(101, "stale")
        assertEquals((101..106).toList(), vm.take().reviewer.questions.map { it.id })
        assertTrue(vm.state.value.answers.isEmpty())
    }

    @Test fun submit() {
        val vm = signedIn()
        val a = vm.taken()
        // 30 is 3 out of 10 as a whole percent, and isCorrect is null only for the essay.
        assertEquals(listOf(3, 10, 30), listOf(a.score, a.total, a.percentage))
        assertEquals(listOf(true, false, true, false, true, null), a.answers.map { it.isCorrect })
        val s = vm.state.value
        assertTrue(s.stack.none { it is Screen.Take })
        assertEquals(a, s.attempts.first())
    }

    @Test fun selfAssess() {
        val vm = signedIn()
        val a = vm.taken()
        // Marking the essay correct lifts the score from 3 to 8, so the essay counts for 5 of the
        // 10 points.
        vm.selfAssess(a.answers.last().id, true)
        val s = vm.await { (it.screen as? Screen.Result)?.attempt?.score == 8 }
        assertEquals(8, s.attempts.single { it.id == a.id }.score)
    }

    @Test fun history() {
        val vm = signedIn()
        val a = vm.taken()
        runBlocking { vm.api.selfAssess(a.answers.last().id, true) }
        // Reopening the shown result replaces it with the server's copy.
        vm.openAttempt(a)
        // Four entries (Home, Lessons, LessonContent, Result) show that the Result was replaced in
        // place, not pushed again.
        assertEquals(4, vm.await { (it.screen as? Screen.Result)?.attempt?.score == 8 }.stack.size)
        vm.goHome()
        vm.openHistory()
        val h = vm.await { it.screen == Screen.History && it.attempts.firstOrNull()?.score == 8 }
        vm.openAttempt(h.attempts.single())
        val s = vm.await { it.screen is Screen.Result }
        // Opened from History, the Result sits on top of Home and History.
        assertEquals(listOf(Screen.Home, Screen.History, Screen.Result(h.attempts.single())), s.stack)
    }
}
