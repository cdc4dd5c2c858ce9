/*
 * Tests profile edits (name, password and avatar), the privacy link, the emailed answer-key code,
 * and saving reviewer PDFs and deck PPTX files. When the test machine can't open a browser or a
 * file, the app reports this as an error message. The tests read that message to confirm the
 * action got that far.
 */
package com.solletec.companion

import com.solletec.companion.ui.cropToSquareJpeg
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URL
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProfileTest : AppTest() {
    /** Opens lesson 1 (Science) with its reviewer and deck listed. */
    private fun AppViewModel.lesson1(): AppState {
        openSubject(state.value.subjects.first { it.name == "Science" })
        openLesson(await { s -> s.lessons.any { it.id == 1 } }.lessons.first { it.id == 1 })
        return await { !it.loading && it.reviewers.isNotEmpty() && it.slideDecks.isNotEmpty() }
    }

    @Test
    fun name() {
        val vm = signedIn()
        vm.updateProfileName("Sam S")
        vm.await { it.user?.name == "Sam S" }
        // A new view model reads the changed name from the saved session.
        assertEquals("Sam S", AppViewModel().state.value.user?.name)
        // A blank name is refused, and the name changed just before is kept.
        vm.updateProfileName(" ")
        assertEquals("The name field is required.", vm.await { it.error != null }.error)
        assertEquals("Sam S", vm.state.value.user?.name)
    }

    @Test
    fun password() {
        val vm = signedIn()
        // Clears the last error first, so each call returns only the error from its own change, or
        // null when the change succeeds.
        fun change(c: String, n: String, k: String) = vm.run { clearError(); changePassword(c, n, k); await { !it.loading }.error }
        assertEquals("The current password is incorrect.", change("nope", "newpass", "newpass"))
        assertEquals("The password confirmation does not match.", change("password", "newpass", "other"))
        assertNull(change("password", "newpass", "newpass"))
        // The old password no longer works and leaves the app on Login; the new one reaches Home.
        vm.login("student@example.com", "password")
        assertEquals(Screen.Login, vm.await { it.error != null }.screen)
        vm.login("student@example.com", "newpass")
        vm.await { it.screen == Screen.Home }
    }

    @Test
    fun avatar() {
        // A 60 by 40 PNG. cropToSquareJpeg turns it into a 40 by 40 JPEG, the length of the
        // shorter side.
        val png = File(home, "a.png").apply { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB), "png", this) }
        val jpeg = cropToSquareJpeg(png)!!
        val img = ImageIO.read(jpeg.inputStream())
        assertEquals(40 to 40, img.width to img.height)
        val vm = signedIn()
        vm.uploadAvatar(jpeg)
        // The image served at avatarUrl has exactly the bytes that were uploaded.
        assertContentEquals(jpeg, URL(vm.await { it.user?.avatarUrl != null }.user!!.avatarUrl).readBytes())
        vm.removeAvatar()
        vm.await { it.user?.avatarUrl == null && !it.loading }
    }

    @Test
    fun privacy() {
        val vm = signedIn()
        vm.openPrivacyPolicy()
        assertEquals("This machine can't open a web browser. Visit ${server.baseUrl}/privacy instead.", vm.await { it.error != null }.error)
    }

    @Test
    fun answerKey() {
        val vm = signedIn("teacher@example.com")
        val s = vm.lesson1()
        val out = ByteArrayOutputStream()
        val old = System.out
        // The verification code appears on standard output as the email followed by six digits.
        // System.out is captured while the code is requested and restored in finally, even if
        // await fails.
        System.setOut(PrintStream(out, true))
        val key = try {
            vm.openAnswerKey((s.screen as Screen.LessonContent).lesson, s.reviewers[0])
            vm.await { it.answerKeyState?.step == AnswerKeyStep.EnterCode }.answerKeyState!!
        } finally {
            System.setOut(old)
        }
        assertEquals("teacher@example.com", key.email)
        vm.updateAnswerKeyCode("x")
        vm.verifyAnswerKeyCode()
        val wrong = vm.await { it.answerKeyState?.error != null }.answerKeyState!!
        // A wrong code keeps the EnterCode step and sets an error.
        assertEquals("The code is invalid or has expired." to AnswerKeyStep.EnterCode, wrong.error to wrong.step)
        vm.updateAnswerKeyCode(Regex("teacher@example.com: (\\d{6})").find(out.toString())!!.groupValues[1])
        vm.verifyAnswerKeyCode()
        // The right code opens the key with one entry for each of the reviewer's six questions.
        assertEquals(6, vm.await { it.answerKeyState?.step == AnswerKeyStep.Content }.answerKeyState!!.entries.size)
    }

    @Test
    fun documents() {
        val vm = signedIn()
        val s = vm.lesson1()
        // Saved files go to Downloads/Reviewer under the temporary home that AppTest sets.
        val dir = File(home, "Downloads/Reviewer")
        val msg = "The file was saved to $dir, but this machine can't open it automatically."
        vm.viewReviewerPdf(s.reviewers[0])
        assertEquals(msg, vm.await { !it.loading && it.error != null }.error)
        // %PDF and PK are the standard first bytes of a PDF and of a ZIP-based PPTX file.
        assertTrue(String(File(dir, "The Water Cycle Reviewer.pdf").readBytes()).startsWith("%PDF"))
        vm.clearError()
        vm.downloadDeckPptx(s.slideDecks[0])
        assertEquals(msg, vm.await { !it.loading && it.error != null }.error)
        assertTrue(String(File(dir, "The Water Cycle Slides.pptx").readBytes()).startsWith("PK"))
    }
}
