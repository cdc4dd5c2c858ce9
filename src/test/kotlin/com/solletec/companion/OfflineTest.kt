/*
 * Tests saving reviewers and slide decks for offline use and taking a saved reviewer while the
 * server is down. It also tests the queue of pending attempts that syncPending sends once the
 * server is back. Inside a test the server is stopped and restarted to switch the app between
 * offline and online, and a window focus gain makes the app notice the change.
 */
package com.solletec.companion

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OfflineTest : AppTest() {
    /** Signed in, with the Water Cycle's reviewer and deck saved offline. */
    private fun saved(): AppViewModel = signedIn().apply {
        val s = waterCycle(this)
        downloadReviewer(s.reviewers.first())
        downloadDeck(s.slideDecks.first())
        await { it.downloads.isNotEmpty() && it.deckDownloads.isNotEmpty() }
    }

    /** Stops the server, or starts it again (same data, new port), then refocuses the window. */
    private fun AppViewModel.online(up: Boolean) {
        // The new baseUrl goes into companion.serverUrl before the focus gain, so the app reaches
        // the restarted server.
        if (up) System.setProperty("companion.serverUrl", server.start().baseUrl) else server.stop()
        onWindowFocusChanged(true)
        await { it.online == up }
    }

    @Test fun save() {
        val s = saved().await { it.downloadingReviewerId == null && it.downloadingDeckId == null }
        val d = s.downloads.single()
        val k = s.deckDownloads.single()
        assertEquals(listOf(1, "The Water Cycle", "Science", 6), listOf(d.reviewerId, d.lessonTitle, d.subjectName, d.questionCount))
        assertEquals(listOf(1, "The Water Cycle", "Science", 3), listOf(k.deckId, k.lessonTitle, k.subjectName, k.slideCount))
    }

    @Test fun offlineQueueThenSync() {
        val vm = saved()
        vm.online(false)
        vm.openOffline()
        vm.openDownload(vm.state.value.downloads.single())
        val take = vm.await { it.screen is Screen.Take }.screen as Screen.Take
        vm.setAnswer(101, "Evaporation")
        vm.submit(take.reviewer)
        // While offline, submit queues the attempt and shows Offline with a queuedNotice instead
        // of a result.
        val s = vm.await { it.queuedNotice != null }
        assertEquals(1, s.pending.single().reviewerId)
        assertEquals(Screen.Offline, s.screen)
        vm.openDeckDownload(s.deckDownloads.single())
        assertEquals(3, (vm.await { it.screen is Screen.Slides }.screen as Screen.Slides).deck.slides.size)
        // Once online again the queue is sent: pending empties and the attempt shows up in
        // attempts.
        vm.online(true)
        assertEquals(1, vm.await { it.pending.isEmpty() && it.attempts.isNotEmpty() }.attempts.single().reviewerId)
    }

    /** A 4xx drops the attempt with a message; no server or a 401 keeps the queue. */
    @Test fun syncRules() {
        val vm = signedIn()
        val uid = vm.state.value.user!!.id
        // Reviewer 999 does not exist on the server but reviewer 1 does, so one queued attempt is
        // refused and the other is accepted.
        vm.offline.queue(999, "Ghost", mapOf(101 to "x"), uid)
        vm.offline.queue(1, "Water", mapOf(101 to "Evaporation"), uid)
        // The real token is kept so it can be restored after the revoked one has been tried.
        val token = vm.session.token
        fun sync(done: (AppState) -> Boolean = { true }): AppState {
            vm.syncPending()
            return vm.await { !it.syncing && done(it) }
        }
        server.stop()
        assertEquals(2, sync().pending.size)
        System.setProperty("companion.serverUrl", server.start().baseUrl)
        vm.session.token = "revoked"
        assertEquals(2, sync().pending.size)
        vm.session.token = token
        val s = sync { it.attempts.isNotEmpty() }
        assertTrue(s.pending.isEmpty())
        // The message quotes the title that was passed to queue.
        assertEquals("\"Ghost\" could not be submitted: Reviewer not found.", s.error)
        assertEquals(1, s.attempts.single().reviewerId)
    }

    @Test fun remove() {
        val vm = saved()
        // removeDownload takes the reviewer from the lesson's list, not the saved download entry.
        vm.removeDownload(vm.state.value.reviewers.first())
        vm.removeDeckDownload(vm.state.value.deckDownloads.single())
        vm.await { it.downloads.isEmpty() && it.deckDownloads.isEmpty() }
    }
}
