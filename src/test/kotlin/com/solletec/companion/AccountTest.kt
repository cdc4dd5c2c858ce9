/*
 * Exercises sign-in, refusal, sign-out, navigation and connectivity through AppViewModel against
 * the StudyServer that AppTest starts for each test. Each test drives the view model through its
 * public actions and then blocks in await until the published AppState reaches the expected shape.
 * That way assertions read a settled state rather than one caught mid-load. Some tests change
 * server data directly through vm.api, behind the view model, and then call refresh to see that
 * the change is picked up.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Subject
import kotlinx.coroutines.runBlocking
import stubs.StudyServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class AccountTest : AppTest() {
    val school = "Riverside Elementary School"

    @Test fun signIn() {
        val s = signedIn().state.value
        assertEquals("Sam Student", s.user?.name)
        assertEquals(school, s.schoolName)
        assertEquals(listOf("Science", "Mathematics", "English"), s.recentSubjects.map { it.name })
        assertEquals(listOf(0, 0, 0, 0), listOf(s.pinnedLessons.size, s.attempts.size, s.downloads.size, s.pending.size))
    }

    @Test fun refused() {
        // Each pair is a password and the server's error text. The empty password gets the
        // required-field message rather than the credentials one.
        for ((pw, msg) in listOf("x" to "These credentials do not match our records.", "" to "The password field is required.")) {
            val vm = AppViewModel()
            vm.login("student@example.com", pw)
            val s = vm.await { it.error != null && !it.loading }
            assertEquals(msg, s.error)
            // A refused login leaves Login as the only screen on the stack and no signed-in
            // session.
            assertEquals(listOf(Screen.Login), s.stack)
            assertFalse(vm.session.isSignedIn)
            vm.clearError()
            assertNull(vm.state.value.error)
        }
    }

    @Test fun staySignedIn() {
        signedIn()
        // A new view model reaches Home without calling login, because the session saved by
        // signedIn is loaded again; it shows the same user and school.
        val s = AppViewModel().await { !it.loading && it.subjects.isNotEmpty() }
        assertEquals(listOf(Screen.Home), s.stack)
        assertEquals("Sam Student", s.user?.name)
        assertEquals(school, s.schoolName)
    }

    @Test fun signOut() {
        val vm = signedIn()
        vm.downloadReviewer(runBlocking { vm.api.lessonContent(1) }.reviewers.single())
        vm.await { it.downloads.size == 1 }
        // other loads the saved session instead of logging in, so its logout ends the same server
        // session that vm still uses.
        val other = AppViewModel()
        other.await { !it.loading && it.subjects.isNotEmpty() }
        other.logout()
        other.await { it.screen == Screen.Login }
        assertNull(other.session.token)
        // vm still holds the token that logout revoked
        vm.refresh()
        val s = vm.await { it.screen == Screen.Login && it.error != null }
        assertEquals("Unauthenticated.", s.error)
        assertNull(s.user)
        assertNull(vm.session.cachedUser)
        // Saved downloads survive the forced sign-out, both in the state and in vm.offline.
        assertEquals(1, s.downloads.size)
        assertEquals(1, vm.offline.downloads().size)
    }

    @Test fun navigate() {
        val vm = signedIn()
        vm.openProfile()
        vm.openOffline()
        // back pops Offline and lands on Profile; after goHome, back still leaves Home as the only
        // entry.
        vm.back()
        assertEquals(Screen.Profile, vm.state.value.screen)
        vm.goHome()
        vm.back()
        assertEquals(listOf(Screen.Home), vm.state.value.stack)
        runBlocking { vm.api.pin(3, true) }
        vm.refresh()
        assertEquals(listOf(3), vm.await { it.pinnedLessons.isNotEmpty() }.pinnedLessons.map { it.id })
    }

    @Test fun connectivity() {
        val vm = signedIn()
        // The port is taken from baseUrl so that the restarted server answers at the address the
        // app already has.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        // Each focus gain makes the view model recheck the server: first it awaits online false
        // with the server down, then true after the restart.
        vm.onWindowFocusChanged(true)
        vm.await { !it.online }
        server = StudyServer(port = port).start()
        vm.onWindowFocusChanged(true)
        vm.await { it.online }
    }

    @Test fun recentSubjects() {
        fun a(name: String?) = Attempt(0, 0, null, null, name, 0, 0, 0, null, emptyList())
        fun s(name: String) = Subject(0, name, null, null, null)
        // Science and Math have attempts and come before Art, which has none; the attempt with a
        // null name matches no subject.
        val st = AppState(subjects = listOf(s("Art"), s("Science"), s("Math")), attempts = listOf(a(null), a("Math"), a("Science"), a("Math")))
        assertEquals(listOf("Math", "Science", "Art"), st.recentSubjects.map { it.name })
    }
}
